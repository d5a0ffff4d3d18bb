package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The audio page jobs on Audio534443, and its own track info rules. */
public class Audio534443Test extends AudioPageTest {

    public Audio534443Test() {
        super(Audio534443.class);
    }

    /** A file's tags reach the dialog (its inline listener dropped them), and Refresh stays idle. */
    @Test
    public void fileTrackInfoShowsTheTagsAndLeavesRefreshIdle() {
        Audio534443 activity = (Audio534443) openListed();
        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        ShadowMediaMetadataRetriever.addMetadata(item(activity, remote).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        select(activity, remote, 6);
        host.runUntil(() -> activity.showingTrackInfo, 10000);
        assertEquals("Harbour Band", dialogText(R.id.artist_text));
        assertFalse(spinning(activity));
    }

    /** A stream whose status can't be had gives a message, and its URL is not fetched again. */
    @Test
    public void failedStreamLookupToastsAndIsNotRepeated() {
        Audio534443 activity = (Audio534443) openListed();
        AudioItem stream = item(activity, find(activity, AudioItem.TrackType.LIVE_STREAM, 0));
        stream.uri = "http://127.0.0.1:1/stream";
        select(activity, find(activity, AudioItem.TrackType.LIVE_STREAM, 0), 6);
        host.runUntil(() -> ShadowToast.shownToastCount() == 1, 10000);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        select(activity, find(activity, AudioItem.TrackType.LIVE_STREAM, 0), 6);
        host.runUntil(() -> activity.showingTrackInfo, 10000);
        assertEquals(stream.title, dialogText(R.id.title_text));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
