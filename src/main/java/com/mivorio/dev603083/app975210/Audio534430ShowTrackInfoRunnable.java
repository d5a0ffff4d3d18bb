/*
 * Runnable that fills an Audio534430's track-info fields from one item and then opens
 * TRACK_INFO_DIALOG; both the activity and the item are fixed when it is built.
 */
package com.mivorio.dev603083.app975210;

final class Audio534430ShowTrackInfoRunnable implements Runnable {
   final Audio534430 audio;
   final AudioItem item;

   Audio534430ShowTrackInfoRunnable(Audio534430 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same steps as the info callback, but artist, album and year are always cleared; only title
      // and description come from the item.
      this.audio.removeDialog(Audio534430.GET_TRACK_INFO_DIALOG);
      this.audio.stopBlinking();
      // updateRefreshVisibility runs here, before the fields are set; the info callback makes no
      // such call.
      this.audio.updateRefreshVisibility();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The playlist view is refreshed before the flag is set and the dialog is shown.
      this.audio.refreshPlaylistView();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio534430.TRACK_INFO_DIALOG);
   }
}
