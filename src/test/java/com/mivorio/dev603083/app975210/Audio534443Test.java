package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The audio page jobs on Audio534443. */
public class Audio534443Test extends AudioPageTest {

    public Audio534443Test() {
        super(Audio534443.class);
    }

    /**
     * This page's tag listener, TrackInfoCallback, titles the dialog with the track's own title and
     * takes artist, album and year from the tags; the lookup leaves Refresh idle.
     */
    @Override
    @Test
    public void trackInfoOnAnAssetAndARemoteFileShowsTheirTags() throws IOException {
        Activity activity = openListed();
        int asset = find(activity, AudioItem.TrackType.ASSET, 0);
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        tag("asset@" + activity.getAssets().openFd(page + "/" + item(activity, asset).uri).getStartOffset(), "Chime", "Mivorio Tones", "", "2019");
        showInfo(activity, asset);
        assertEquals(item(activity, asset).title + "|Mivorio Tones|2019|" + item(activity, asset).description, infoRows());
        assertFalse(spinning(activity));

        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        tag(item(activity, remote).uri, "Bell", "", "Harbour Sounds", "2021");
        showInfo(activity, remote);
        assertEquals(item(activity, remote).title + "|Harbour Sounds|2021|" + item(activity, remote).description, infoRows());
    }

    /**
     * This page's stream lookup ends a failure with its message (TrackInfoErrorRunnable) and keeps
     * the failed URL, so the next lookup shows the track's own title and description unfetched.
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
