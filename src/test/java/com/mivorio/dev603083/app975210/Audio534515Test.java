package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The audio page jobs on Audio534515. */
public class Audio534515Test extends AudioPageTest {

    public Audio534515Test() {
        super(Audio534515.class);
    }

    /**
     * This page's stream lookup goes through $16, whose error path (the issue's) keeps the stream
     * whose status can't be had in lastBadStreamUrl and ends with $19's message; the next lookup
     * shows the track's own title and description without asking again.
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
