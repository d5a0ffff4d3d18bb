/*
 * Completion handler for a track info lookup. It removes dialog 3, stops the time blink, and fills
 * the audio's fields from the item's title and description plus the metadata's artist, album and
 * year, or empty strings when the metadata is null. It clears the shoutcast field, refreshes the
 * list and shows dialog 2.
 */
package com.mivorio.dev603083.app975210;

final class TrackInfoCallback implements AudioInfoCallback
{
    final private Audio534443 audio;
    final private AudioItem item;

    TrackInfoCallback(Audio534443 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onComplete(AudioInfoMetadata info)
    {
        audio.removeDialog(3);
        audio.stopTimeBlink();
        audio.trackInfoTitle = item.title;
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
