/*
 * Posted when an Audio534430 lookup fails: it closes GET_TRACK_INFO_DIALOG and shows a long toast;
 * no track-info field changes.
 */
package com.mivorio.dev603083.app975210;

import android.widget.Toast;

final class Audio534430TrackInfoErrorRunnable implements Runnable {
   final Audio534430 audio;

   Audio534430TrackInfoErrorRunnable(Audio534430 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio534430.GET_TRACK_INFO_DIALOG);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
