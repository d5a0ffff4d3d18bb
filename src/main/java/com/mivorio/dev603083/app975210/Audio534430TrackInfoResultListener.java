/*
 * Links a live-stream status lookup to Audio534430 for one item: a result goes straight to
 * showTrackInfo, and any error posts the error runnable on the activity's handler.
 */
package com.mivorio.dev603083.app975210;

final class Audio534430TrackInfoResultListener implements LiveStreamInfoCallback {
   final Audio534430 audio;
   final AudioItem item;

   Audio534430TrackInfoResultListener(Audio534430 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onComplete(ShoutcastInfo info) {
      // Passes the loaded data on together with the item this listener was created for.
      this.audio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String url, int code) {
      // Codes 0 and -4 are ignored, -1 and -3 keep the URL in failedUrl, and -2 or any
      // other code does nothing. Every code then reports the failure: the posted runnable runs
      // after this returns.
      this.audio.handler.post(new Audio534430TrackInfoErrorRunnable(this.audio));
      switch(code) {
      case 0:
         return;
      case -3:
      case -1:
         this.audio.failedUrl = url;
         return;
      case -4:
         return;
      case -2:
      default:
      }
   }
}
