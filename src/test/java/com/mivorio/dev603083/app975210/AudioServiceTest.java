/*
 * Drives AudioService under Robolectric through start intents and checks what it broadcasts and
 * which playlist it keeps. setUp makes every media source report a fixed duration, starts the
 * service through Host, and records each error or track-change broadcast in order. Each test then
 * sends play intents and moves the service forward with host.step or host.runUntil before checking
 * its state.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The audio service's rules: what plays after a track, the playlist it keeps current, what it says is missing. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, in the order the service sends them;
     * saysWhatIsMissingAndPlaysAListOnceLoaded reads the first one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source reports a 3000 ms duration and no preparation delay, so preparing
        // finishes without any real stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new Host(AudioService.class);
        service = host.running(AudioService.class);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        // Every category an intent carries must appear in the filter, so adding the default one
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A page's list of remote tracks t0, t1, … in the given order. */
    private static Playlist remote(String id, int... tracks) {
        List<AudioItem> items = new ArrayList<>();
        for (int t : tracks) {
            // Track n is titled Tn, so getNowPlayingText shows which index was played.
            items.add(new AudioItem("http://127.0.0.1:8765/audio/t" + t + ".ogg", "T" + t, "", AudioItem.TrackType.REMOTE));
        }
        return new Playlist(id, id + "/list", Playlist.PlaylistSource.AUTOMATIC, items);
    }

    private Intent play(int index) {
        return new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    @Test
    public void takesTheNewerCopyOfItsListKeepingTheTrack() {
        service.setPlaylist(remote("Page", 0, 1, 2));
        context.startService(play(1));
        host.step();
        // Same id as the running list but reordered: t1, the track playing, now sits at index 2.
        Playlist expanded = remote("Page", 2, 0, 1);
        AudioService.onPlaylistExpanded(expanded);
        // A list under another id that arrives after the expanded one must not replace the current
        // playlist.
        AudioService.onPlaylistLoaded(remote("Other", 1));
        host.step();
        assertSame(expanded, service.getPlaylist());
        // The current index follows the playing track to its new position instead of staying at 1.
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, expanded.playbackState);
    }

    @Test
    public void saysWhatIsMissingAndPlaysAListOnceLoaded() throws Exception {
        context.startService(play(0));
        host.step();
        // With no playlist set, a play request only yields this error broadcast.
        assertEquals("No playlist", broadcasts.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        new Playlist.PlaylistLoader(remote("Page", 0, 1)).save(context, "page.json");
        Intent load = Audio534401_PlaylistManager.createLoadIntent(context, "page.json");
        // The play intent names the list by id and carries a PendingIntent that loads page.json,
        // so the service can obtain the list before it plays index 1.
        context.startService(play(1).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Page")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE)));
        // Loading and preparing take several steps, so the service is stepped until it plays, with
        // 30000 as the limit.
        host.runUntil(() -> service.isPlaying(), 30000);
        assertEquals("T1", service.getNowPlayingText());
    }
}
