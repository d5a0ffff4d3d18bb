/*
 * Tests Playlist's navigation rules, comparisons, saving and loading, and feed expansion, plus the
 * max-age check of Audio534401_PlaylistManager. Most lists come from tracks(n), which gives asset
 * items t0.ogg, t1.ogg and so on in folder Page. The age test runs the manager service through
 * Host, and the expander test fetches a feed from StubServer.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.mivorio.dev603083.app975210.Playlist.AdvanceReason;
import com.mivorio.dev603083.app975210.Playlist.RepeatMode;
import com.mivorio.dev603083.app975210.Playlist.ShuffleMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist's rules: what follows a track, comparisons, saving and loading, expanding a feed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Served by StubServer, which the expander test starts before using it.
     */
    private static final String FEED = "http://127.0.0.1:8765/feed/podcast.xml";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every list built here has the same folder, name and tracks for a given count, which the
     * comparison test relies on.
     */
    static Playlist tracks(int count) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem("t" + i + ".ogg", "Track " + i, "", AudioItem.TrackType.ASSET));
        }
        return new Playlist("Page", "Page/list", Playlist.PlaylistSource.AUTOMATIC, items);
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        Playlist list = tracks(3);
        // A fresh list answers 0, the first track, to next.
        assertEquals(0, list.next(AdvanceReason.MANUAL));
        list.setCurrentIndex(2);
        // With no repeat, the last track has no successor for either reason, so next gives -1.
        assertEquals(-1, list.next(AdvanceReason.COMPLETED));
        assertEquals(-1, list.next(AdvanceReason.MANUAL));
        list.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track after completion. ALL_TRACKS wraps to 0, and since
        // next moved the list there, previous wraps back to 2.
        assertEquals(2, list.next(AdvanceReason.COMPLETED));
        list.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(0, list.next(AdvanceReason.COMPLETED));
        assertEquals(2, list.previous());

        list.repeatMode = RepeatMode.ONE_TRACK;
        list.setCurrentIndex(0);
        // Under ONE_TRACK, previous at index 0 stays at 0, and a manual next ignores the repeat
        // and gives 1.
        assertEquals(0, list.previous());
        assertEquals(1, list.next(AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        // From index 3 of six, the five other tracks each come exactly once, then -1 since repeat
        // is off. In SEQUENTIAL mode, next from 3 is 4.
        Playlist list = tracks(6);
        list.setCurrentIndex(3);
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(3);
        for (int i = 0; i < 5; i++) {
            assertTrue(played.add(list.next(AdvanceReason.COMPLETED)));
        }
        assertEquals(-1, list.next(AdvanceReason.COMPLETED));

        list.shuffleMode = ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(3);
        assertEquals(4, list.next(AdvanceReason.MANUAL));
    }

    @Test
    public void comparesListsByPageTracksAndInstance() {
        Playlist a = tracks(3);
        Playlist b = tracks(3);
        assertTrue(a.matches(b));
        assertFalse(a.matches(null));
        assertFalse(a.matches(new Playlist("Other", "Page/list", Playlist.PlaylistSource.AUTOMATIC, new ArrayList<AudioItem>())));
        // hasSameOrder holds for the instance itself but not for b, even though b has the same
        // tracks.
        assertTrue(a.hasSameOrder(a));
        assertFalse(a.hasSameOrder(b));

        // isEqualTo keeps its answer until clearCache. b's moved index is ignored until the cache
        // is cleared, and then the lists differ.
        Playlist.clearCache();
        assertTrue(a.isEqualTo(b));
        b.setCurrentIndex(1);
        assertTrue(a.isEqualTo(b));
        Playlist.clearCache();
        assertFalse(a.isEqualTo(b));
        assertFalse(tracks(2).isEqualTo(a));
    }

    @Test
    public void loaderSavesAndLoadsTheListWithItsTimestamp() throws Exception {
        Playlist list = tracks(3);
        list.setCurrentIndex(1);
        list.image = "cover.png";
        long before = System.currentTimeMillis();
        // Saved under the app's files directory, the place where bad.json is written below. The
        // loaded timestamp must not predate the save.
        new Playlist.PlaylistLoader(list).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.getPlaylist(context);
        // The cache is cleared so that isEqualTo compares the loaded list afresh.
        Playlist.clearCache();
        assertTrue(loaded.isEqualTo(list));
        assertEquals("cover.png", loaded.image);
        assertEquals("Page", loaded.folder);

        // A missing file throws FileNotFoundException. A truncated JSON file throws IOException
        // and marks the loader as failed.
        try {
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void managerLoadsASavedListOnlyWithinItsMaxAge() throws Exception {
        // A Host with no bindable services; the manager is started and stopped through it.
        Host host = new Host();
        new Playlist.PlaylistLoader(tracks(2)).save(context, "age.json");
        // A file saved just now is FRESH within a one-day max age of 86400000 ms.
        assertEquals(PlaylistStatus.FRESH, load(host, 86400000L));

        File file = new File(context.getFilesDir(), "age.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the timestamp to one day and one minute ago. A one-day max age then finds the
        // file STALE, while a max age of 0 still gives FRESH.
        json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(PlaylistStatus.STALE, load(host, 86400000L));
        assertEquals(PlaylistStatus.FRESH, load(host, 0L));
    }

    private PlaylistStatus load(Host host, long maxAge) {
        context.startService(Audio534401_PlaylistManager.createLoadIntent(context, "age.json")
                .putExtra(Audio534401_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
        // step() delivers the start intent, then runUntil waits until Host no longer runs the
        // manager before the stored status is read.
        host.step();
        host.runUntil(() -> host.running(Audio534401_PlaylistManager.class) == null, 30000);
        return Audio534401_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void expanderReplacesAFeedByItsEpisodesWithItsMetadata() {
        StubServer.start();
        // Holds with the track-types array as first argument and not with the titles array.
        assertTrue(Playlist.isExpandable(context, R.array.Audio534401_track_types, R.array.Audio534401_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio534401_track_titles, R.array.Audio534401_track_files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Page", "Page/list");
        expander.copyright = "(c) Page";
        // Parallel arrays per track. The size of 3 means the feed entry became two episodes, while
        // item 0 stays the asset.
        Playlist list = expander.expand(new String[]{"a.ogg", FEED}, new String[]{"A", "Feed"},
                new String[]{"", ""}, new String[]{"asset", "feed"}).build();
        assertEquals(3, list.size());
        assertEquals(AudioItem.TrackType.ASSET, list.getItem(0).type);
        AudioItem episode = list.getItem(1);
        assertEquals("http://127.0.0.1:8765/feed/podcast/episode_one.ogg", episode.uri);
        assertEquals(AudioItem.TrackType.REMOTE, episode.type);
        assertEquals("podcast", list.album);
        assertEquals("Episodes of podcast", list.description);
        assertEquals("http://127.0.0.1:8765/feed/podcast.png", list.image);
        assertEquals("(c) Page", list.copyright);
        assertEquals("Page", list.folder);

        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Page", "Page/list");
        // A feed that cannot be fetched, or a cancelled expander, makes build() return null.
        assertNull(missing.expand(new String[]{"http://127.0.0.1:8765/nothing.xml"}, new String[]{"X"},
                new String[]{""}, new String[]{"feed"}).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Page", "Page/list");
        cancelled.cancel();
        assertNull(cancelled.expand(new String[]{FEED}, new String[]{"X"}, new String[]{""}, new String[]{"feed"}).build());
        assertTrue(cancelled.isCancelled());
    }
}
