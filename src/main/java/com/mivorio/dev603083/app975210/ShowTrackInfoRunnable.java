/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast cleared. It first removes dialog 3, stops the time blink and starts
 * the refresh animation, then shows dialog 2.
 */
package com.mivorio.dev603083.app975210;

final class ShowTrackInfoRunnable implements Runnable
{
    final private Audio534443 audio;
    final private AudioItem item;

    ShowTrackInfoRunnable(Audio534443 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopTimeBlink();
        audio.startRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
