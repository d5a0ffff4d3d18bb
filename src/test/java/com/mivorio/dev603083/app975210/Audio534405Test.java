package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The audio page jobs on Audio534405. */
public class Audio534405Test extends AudioPageTest {

    public Audio534405Test() {
        super(Audio534405.class);
    }

    /**
     * This page's stream lookup goes through its helper Audio534405$16, which ends a failure with
     * its message (Audio534405$19) and keeps the failed URL, so the next lookup shows the track's
     * own title and description unfetched.
     */
    @Override
    @Test
    public void trackInfoWithoutStatusOrTagsShowsTheTracksOwnTitleAndDescription() {
        Activity activity = openListed();
        int stream = find(activity, AudioItem.TrackType.LIVE_STREAM, 0);
        item(activity, stream).uri = "http://127.0.0.1:1/stream";  // a stream host that does not answer
        select(activity, stream, 6);
        host.runUntil(() -> ShadowToast.shownToastCount() == 1, 10000);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        showInfo(activity, stream);
        assertEquals(item(activity, stream).title + "|" + item(activity, stream).description, infoRows());
        assertEquals(1, ShadowToast.shownToastCount());

        int untagged = find(activity, AudioItem.TrackType.REMOTE, 1);
        showInfo(activity, untagged);
        assertEquals(item(activity, untagged).title + "|" + item(activity, untagged).description, infoRows());
    }
}
