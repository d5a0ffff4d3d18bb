/*
 * Receives the tags read for one Audio534430 item, copies them with the item's own title and
 * description into the activity's fields, refreshes the playlist view and opens TRACK_INFO_DIALOG
 * after closing GET_TRACK_INFO_DIALOG.
 */
package com.mivorio.dev603083.app975210;

final class Audio534430TrackInfoCallback implements AudioInfoCallback {
   final Audio534430 audio;
   final AudioItem item;

   Audio534430TrackInfoCallback(Audio534430 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onComplete(AudioInfoMetadata info) {
      this.audio.removeDialog(Audio534430.GET_TRACK_INFO_DIALOG);
      this.audio.stopBlinking();
      // The title always comes from the item, never from the tags.
      this.audio.trackInfoTitle = this.item.title;
      // A null info clears artist, album and year, so no values from an earlier track remain.
      if (info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Always cleared on this path, whatever info holds.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.refreshPlaylistView();
      // The flag and all track-info fields are set before showDialog(TRACK_INFO_DIALOG) is called.
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio534430.TRACK_INFO_DIALOG);
   }
}
