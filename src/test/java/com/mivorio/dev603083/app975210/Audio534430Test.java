package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The audio page jobs on Audio534430, and the rules of its own track info flow. */
public class Audio534430Test extends AudioPageTest {

    public Audio534430Test() {
        super(Audio534430.class);
    }

    /**
     * As the base test, but the page's "go to current track" only says there is none: its own code
     * (as in Audio534405, Audio534443 and Audio534515) does nothing else there.
     */
    @Test
    @Override
    public void tappingARowPlaysItWithWorkingControls() {
        Activity activity = openListed();
        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        tap(activity, remote);
        assertEquals(item(activity, remote).title, text(activity, R.id.track_title));
        assertEquals("0:03", text(activity, R.id.time_total));
        assertTrue(marked(activity, remote));
        host.advance(1000);
        assertEquals("0:01", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(activity, R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        shadowOf(seekBar(activity)).getOnSeekBarChangeListener().onProgressChanged(seekBar(activity), 2000, true);
        host.step();
        assertEquals(2000, host.running(AudioService.class).getCurrentPosition());

        click(activity, R.id.next);
        assertEquals(item(activity, remote + 1).title, text(activity, R.id.track_title));
        assertTrue(marked(activity, remote + 1));
        click(activity, R.id.prev);
        assertEquals(item(activity, remote).title, text(activity, R.id.track_title));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.step();
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** A file's tags reach the dialog (the inline path blanked them), and Refresh stays idle. */
    @Test
    public void fileTrackInfoShowsItsTags() {
        Activity activity = openListed();
        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        String uri = item(activity, remote).uri;
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        select(activity, remote, 6);
        host.runUntil(() -> ((Audio534430) activity).showingTrackInfo, 10000);
        assertEquals("Harbour Band", dialogText(R.id.artist_text));
        assertEquals("Bells", dialogText(R.id.album_text));
        assertEquals("2021", dialogText(R.id.year_text));
        assertFalse(spinning(activity));
    }

    /** A failed stream lookup says so and keeps the URL, so the next lookup shows the item at once. */
    @Test
    public void failedStreamLookupIsReportedAndNotRepeated() {
        Activity activity = openListed();
        int stream = find(activity, AudioItem.TrackType.LIVE_STREAM, 0);
        AudioItem live = item(activity, stream);
        live.uri = "http://127.0.0.1:1/stream";
        select(activity, stream, 6);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(((Audio534430) activity).showingTrackInfo);

        ShadowToast.reset();
        select(activity, stream, 6);
        host.runUntil(() -> ((Audio534430) activity).showingTrackInfo, 5000);
        assertEquals(live.title, dialogText(R.id.title_text));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
