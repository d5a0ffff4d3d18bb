/*
 * Runs the same jobs on whichever audio page a concrete subclass passes in: playing, shuffle and
 * repeat, sharing, cache downloads, track info and setting sounds. Each page is opened by clicking
 * its row in the Activity000 list. The tests then wait until the page's adapter holds as many rows
 * as its track types predict and its playlist manager reports SAVED. After that they drive taps,
 * clicks, options menu items and context menu groups, and check views, toasts, dialogs,
 * notifications, AudioService and the shared cache map. The Host runs the two services and moves
 * the clock. ShadowMediaPlayer gives every track 3000 ms and records each data source it plays.
 * Every page controller opened is kept and destroyed after the test.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs that every audio page shares, run on the page that a subclass names: it is opened from
 * the launcher, with the stub server serving its remote tracks. Tracks are found by their kind in
 * the page's own playlist.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioPageTest {

    /**
     * The page class is what open builds; its simple name, kept in page, forms the playlist file
     * name, the preferences name, the track types array name and the asset folder.
     */
    final Class<? extends Activity> pageClass;
    final String page;
    /**
     * Whether the page's stream lookup goes through its helper that ends a failure with the
     * unable_to_get_track_info message and keeps the failed URL (the pages' TrackInfoResultListener
     * and TrackInfoErrorRunnable).
     */
    boolean failedLookupSaysSo;
    /** Whether the page's tag listener titles a file's info with the track's own title, not the tag's. */
    boolean infoTitledByTrack;
    /**
     * Not final: a test that simulates a process restart replaces it with a new Host.
     */
    Host host;
    /**
     * Controllers in the order pages were opened; close and recreate pick them by that index.
     */
    final List<ActivityController<? extends Activity>> pages = new ArrayList<>();
    /**
     * Every data source handed to the media player, in order; the last element is what played most
     * recently.
     */
    final List<DataSource> played = new ArrayList<>();

    protected AudioPageTest(Class<? extends Activity> pageClass) {
        this.pageClass = pageClass;
        this.page = pageClass.getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Every source reports a 3000 ms duration and no preparation delay. That is why the total
        // time shows 0:03 and why advancing 3100 ms runs a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        // Static state is reset before the Host starts the services, so they begin with no cache
        // maps and no receivers.
        AudioCacheServiceTest.newProcess();
        host = new Host(AudioService.class, AudioCacheService.class);
    }

    @After
    public void closePages() {
        for (ActivityController<? extends Activity> controller : pages) {
            // Pages a test already closed are skipped; the rest go through pause, stop and
            // destroy.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void listsItsExpandedFeedSavesItReloadsItWithinADayAndRefreshes() throws Exception {
        Activity activity = openListed();
        // The adapter's first title must also be what the first row's view shows.
        String first = item(activity, 0).title;
        assertEquals(first, rowTitle(activity, 0));
        assertEquals("Episode Two", item(activity, rows() - 1).title);
        // The page saves its list as the page name plus "_playlist.json" in its files directory.
        File saved = new File(activity.getFilesDir(), page + "_playlist.json");
        close(0);

        // Opened again within a day, the page shows the saved file.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Changes the first title in the saved file, so a page that reloads from the file can be
        // told apart from one that expands the feed again.
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved title");
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        activity = openListed();
        assertEquals("Saved title", rowTitle(activity, 0));
        close(1);

        // A day later it expands the feed again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        activity = openListed();
        assertEquals(first, rowTitle(activity, 0));

        // Refresh shows a progress view; the test waits until no progress view is shown and then
        // expects the same row count.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinning(activity));
        Activity refreshing = activity;
        host.runUntil(() -> !spinning(refreshing), 30000);
        assertEquals(rows(), list(activity).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItWithWorkingControls() {
        Activity activity = openListed();
        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        tap(activity, remote);
        assertEquals(item(activity, remote).title, text(activity, R.id.track_title));
        // The stubbed 3000 ms duration shows as 0:03.
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertTrue(marked(activity, remote));
        // After one second of clock time, the current time and the seek bar must have moved to at
        // least 1000 ms.
        host.advance(1000);
        assertEquals("0:01", text(activity, R.id.time_current));
        assertTrue(seekBar(activity).getProgress() >= 1000);

        click(activity, R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500.
        host.advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(activity, R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Calls the seek bar's listener directly with fromUser true, as a drag to 2000 ms would.
        // The step lets the service seek before its position is read.
        shadowOf(seekBar(activity)).getOnSeekBarChangeListener().onProgressChanged(seekBar(activity), 2000, true);
        host.step();
        assertEquals("0:02", text(activity, R.id.time_current));
        assertEquals(2000, host.running(AudioService.class).getCurrentPosition());

        click(activity, R.id.next);
        assertEquals(item(activity, remote + 1).title, text(activity, R.id.track_title));
        assertTrue(marked(activity, remote + 1));
        click(activity, R.id.prev);
        assertEquals(item(activity, remote).title, text(activity, R.id.track_title));

        // Stop clears the title and the current time and brings back the play button.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.step();
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // After the last row is tapped and the list is scrolled to the top, going to the current
        // track must scroll back until the last row is the last one visible.
        tap(activity, rows() - 1);
        list(activity).scrollToPosition(0);
        host.advance(20);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.advance(20);
        assertEquals(rows() - 1, ((LinearLayoutManager) list(activity).getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void shuffleAndRepeatChangeWhatFollowsAndAreKept() {
        Activity activity = openListed();
        int last = rows() - 1;
        // With repeat all, ending the last track after 3100 ms wraps around to the first row.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tap(activity, last);
        host.advance(3100);
        assertEquals(item(activity, 0).title, text(activity, R.id.track_title));

        // The repeat indicator moves repeat from all to off here, and on its next click to the
        // current song.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(activity, last);
        host.advance(3100);
        // With repeat off, the end of the last track leaves the service stopped and the playlist's
        // state Stopped.
        assertTrue(host.running(AudioService.class).isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, host.running(AudioService.class).getPlaylist().playbackState);

        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(activity, last);
        AudioService service = host.running(AudioService.class);
        // The current index is taken before each of rows() next clicks; a set of rows() distinct
        // indices means shuffle visited every track once in that pass.
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < rows(); i++) {
            played.add(service.getPlaylist().getCurrentIndex());
            click(activity, R.id.next);
        }
        assertEquals(rows(), played.size());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        close(0);

        // Reopening the page and tapping a row keeps both modes, read here from the service
        // instance taken earlier.
        activity = openListed();
        tap(activity, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareSendsListeningToWithTheUrlWhereShareable() {
        Activity activity = openListed();
        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        AudioItem bell = item(activity, remote);
        tap(activity, remote);
        shadowOf(activity).clickMenuItem(R.id.share);
        // A remote track is shared with its URL after the title.
        assertEquals("Listening to " + bell.title + " " + bell.uri, sharedText(activity));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.step();
        int asset = find(activity, AudioItem.TrackType.ASSET, 0);
        tap(activity, asset);
        shadowOf(activity).clickMenuItem(R.id.share);
        // An asset track is shared with its title alone.
        assertEquals("Listening to " + item(activity, asset).title, sharedText(activity));

        AudioItem other = item(activity, remote + 1);
        // Context menu group 4 shares the chosen row's track, even though it is not the one
        // playing.
        select(activity, remote + 1, 4);
        assertEquals("Listening to " + other.title + " " + other.uri, sharedText(activity));
    }

    @Test
    public void reopenedWhilePlayingAlsoFromTheNotificationItShowsTheTrack() {
        Activity activity = openListed();
        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        String title = item(activity, remote).title;
        tap(activity, remote);
        // The page is closed while the track plays; the reopened page must show that track with
        // the pause button visible.
        close(0);
        activity = openListed();
        assertEquals(title, text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        close(1);

        // The content intent of the service's last foreground notification marks itself as opened
        // from the notification; a page opened with it must show the track and mark its row.
        Notification notification = shadowOf(host.running(AudioService.class)).getLastForegroundNotification();
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        Activity reopened = open(intent);
        host.runUntil(() -> listed(reopened), 30000);
        host.advance(20);
        assertEquals(title, text(reopened, R.id.track_title));
        assertTrue(marked(reopened, remote));
    }

    @Test
    public void checkedMistakesGiveTheirMessages() {
        // The page is opened without waiting for its list, so next finds no playlist. Once listed,
        // going to the current track fails because nothing has played.
        Activity activity = open(fromLauncher());
        click(activity, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.runUntil(() -> listed(activity), 30000);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        int remote = find(activity, AudioItem.TrackType.REMOTE, 1);
        AudioItem hum = item(activity, remote);
        // The second remote track's source throws on play, and the title view shows the failure
        // instead of the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(hum.uri), new IOException("gone"));
        tap(activity, remote);
        assertEquals("Unable to play " + hum.title, text(activity, R.id.track_title));
    }

    // Issue 7's cache jobs, chosen from a row's menu: 11 download and play, 12 download, 13
    // cancel, 18 reset progress, 19 delete.

    @Test
    public void downloadKeepsACopyThatPlays() {
        Activity activity = openListed();
        int track = find(activity, AudioItem.TrackType.REMOTE, 0);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Keeps the download notification as it stands at each progress broadcast, so the last
        // progress shown can be checked after the notification is gone.
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.mivorio.dev603083.app975210.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        // Without storage nothing is downloaded and no notification shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The menu still offers the download, but with storage removed nothing starts and no
        // notification appears.
        assertTrue(select(activity, track, 12));
        host.step();
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download(activity, track);
        // The cache service must have gone to the foreground with the download notification's id.
        assertEquals(R.id.audio_download_notification, shadowOf(host.running(AudioCacheService.class)).getLastForegroundNotificationId());
        File copy = new File(cached(item(activity, track)).fileName);
        // The copy must have the same length as the stub server's file with the same last path
        // segment, and it must lie in external storage.
        assertEquals(new File("stubs/server/files/audio", Uri.parse(item(activity, track).uri).getLastPathSegment()).length(), copy.length());
        assertTrue(copy.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        Notification last = shown.get(shown.size() - 1);
        // The last progress shown has both progress and maximum equal to the file length, with the
        // copy's file name as its text.
        assertEquals(copy.length(), last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(copy.length(), last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(copy.getName(), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull("the notification goes with the last download", shadowOf(manager).getNotification(R.id.audio_download_notification));
        // Once the copy exists, the row's menu no longer offers a download.
        assertFalse(select(activity, track, 12));
        tap(activity, track);
        // Playing the track uses the copy's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cached(item(activity, track)).fileName), played.get(played.size() - 1));
    }

    @Test
    public void downloadAndPlayLoadsThePagesListAndPlaysTheCopy() {
        Activity activity = openListed();
        int track = find(activity, AudioItem.TrackType.REMOTE, 0);
        // The slow host makes the download outlast closing the page and stopping the player
        // service.
        AudioItem item = slow(item(activity, track));
        assertTrue(select(activity, track, 11));
        // With the page closed and AudioService stopped, the finished download must start the
        // service again and play the cached copy.
        close(0);
        activity.stopService(new Intent(activity, AudioService.class));
        host.step();
        assertNull(host.running(AudioService.class));
        host.runUntil(() -> host.running(AudioService.class) != null && host.running(AudioService.class).isPlaying(), 10000);
        assertEquals(item.title, host.running(AudioService.class).getNowPlayingText());
        assertEquals(DataSource.toDataSource(cached(item).fileName), played.get(played.size() - 1));

        // While another list plays and this page's saved list is gone, the open page expands its
        // list again, and the service plays the chosen track from the expanded list.
        Activity again = openListed();
        // The page's saved list is deleted and the service is given a list under Audio534516's
        // class name as its id. Download and play must then rebuild this page's list.
        assertTrue(new File(again.getFilesDir(), page + "_playlist.json").delete());
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(again);
        other.id = Audio534516.class.getName();
        host.running(AudioService.class).setPlaylist(other.build());
        int second = find(again, AudioItem.TrackType.REMOTE, 1);
        AudioItem next = item(again, second);
        assertTrue(select(again, second, 11));
        host.runUntil(() -> next.title.equals(host.running(AudioService.class).getNowPlayingText()), 10000);
        // The list the service now plays has this page's full row count.
        assertEquals(rows(), host.running(AudioService.class).getPlaylist().size());
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        Activity activity = openListed();
        int track = find(activity, AudioItem.TrackType.REMOTE, 0);
        int waiting = find(activity, AudioItem.TrackType.REMOTE, 1);
        AudioItem item = slow(item(activity, track));
        AudioItem other = slow(item(activity, waiting));
        assertTrue(select(activity, track, 12));
        // The first download must be under way before the second is queued behind it.
        host.runUntil(() -> cached(item).state == CacheItem.CacheState.DOWNLOADING, 10000);
        String cancelled = activity.getString(R.string.audio_cache_state_cancelled);
        // One waiting behind it is cancelled at once, and can be downloaded again.
        assertTrue(select(activity, waiting, 12));
        assertTrue(select(activity, waiting, 13));
        assertEquals(cancelled, cacheState(activity, waiting));
        assertTrue(select(activity, waiting, 12));
        // Cancelling the one under way leaves the waiting one to be downloaded and kept.
        assertTrue(select(activity, track, 13));
        assertEquals(cancelled, cacheState(activity, track));
        String downloaded = activity.getString(R.string.audio_cache_state_downloaded);
        // Once the waiting track shows downloaded, settle gives any late work from the cancelled
        // download time to run. The cancelled entry must keep its state, with neither the file nor
        // its .part file left.
        host.runUntil(() -> downloaded.equals(cacheState(activity, waiting)), 20000);
        host.settle(300);
        assertEquals(cancelled, cacheState(activity, track));
        assertFalse(new File(cached(item).fileName).exists());
        assertFalse(new File(cached(item).fileName + ".part").exists());
        assertFalse(cached(item).downloaded);
        assertTrue(new File(cached(other).fileName).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cached(other).state);
    }

    @Test
    public void deleteRemovesTheCopy() {
        Activity activity = openListed();
        int track = find(activity, AudioItem.TrackType.REMOTE, 0);
        download(activity, track);
        File file = new File(cached(item(activity, track)).fileName);
        assertTrue(select(activity, track, 19));
        // The row shows no cache state once the entry is deleted, and the delete entry leaves the
        // menu.
        host.runUntil(() -> cacheState(activity, track).isEmpty(), 10000);
        assertFalse(file.exists());
        assertFalse(select(activity, track, 19));
    }

    @Test
    public void resetProgressSetsTheSavedPositionBackToTheStart() {
        Activity activity = openListed();
        int track = find(activity, AudioItem.TrackType.REMOTE, 0);
        tap(activity, track);
        host.advance(2000);
        // Reset, chosen while the track has played about 2000 ms, must bring the player's position
        // back under 1000 ms.
        assertTrue(select(activity, track, 18));
        host.advance(20);
        assertTrue(host.running(AudioService.class).getCurrentPosition() < 1000);

        AudioItem other = item(activity, track + 1);
        // A track with no saved progress offers no reset. Once progress is stored in the shared
        // map it does, and reset sets that progress to 0.
        assertFalse(select(activity, track + 1, 18));
        AudioCacheService.getCache("audio_cache.dat").setProgress(other.uri, 2000);
        assertTrue(select(activity, track + 1, 18));
        assertEquals(0, cached(other).progress);
    }

    @Test
    public void afterTheProcessStartsAgainItsCopiesAreKnown() throws Exception {
        Activity activity = openListed();
        int track = find(activity, AudioItem.TrackType.REMOTE, 0);
        download(activity, track);
        String path = cached(item(activity, track)).fileName;
        close(0);
        // The cache service is stopped, static state reset and a new Host made, as if the process
        // had started again. The copy's state and path must come back from the saved cache file.
        activity.stopService(new Intent(activity, AudioCacheService.class));
        host.step();

        AudioCacheServiceTest.newProcess();
        host = new Host(AudioService.class, AudioCacheService.class);
        Activity again = openListed();
        String downloaded = again.getString(R.string.audio_cache_state_downloaded);
        host.runUntil(() -> downloaded.equals(cacheState(again, track)), 10000);
        tap(again, track);
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
    }

    @Test
    public void aDownloadAnsweredWithHtmlOrAnErrorStatusEndsInError() {
        Activity activity = openListed();
        int track = find(activity, AudioItem.TrackType.REMOTE, 0);
        AudioItem item = item(activity, track);
        // One path answers with an HTML page and the other with an error status. Each, set in
        // place on the row's item, must end in ERROR with no file left.
        for (String path : new String[]{"/html", "/audio/missing.ogg"}) {
            item.uri = StubServer.BASE + path;
            assertTrue(select(activity, track, 12));
            host.runUntil(() -> cached(item).state == CacheItem.CacheState.ERROR, 10000);
            assertEquals(activity.getString(R.string.audio_cache_state_error), cacheState(activity, track));
            assertFalse(new File(cached(item).fileName).exists());
        }
    }

    // Issue 8: track info (context menu group 6).

    @Test
    public void trackInfoOnALiveStreamShowsItsSongAndStatus() throws IOException {
        Activity activity = openListed();
        int stream = find(activity, AudioItem.TrackType.LIVE_STREAM, 0);
        showInfo(activity, stream);
        // The dialog's title is the track's title, a blank line, then the song title that
        // StubServer reads from the stream file.
        String song = StubServer.title(new File("stubs/server/files/stream.ogg"));
        assertEquals(item(activity, stream).title + "\n\n" + song, info(R.id.title_text));
        // The expected bitrate comes from the stream file's bytes. Listener counts may be any
        // digits, but the maximum must be the stub server's.
        int kbps = StubServer.bitrate(Files.readAllBytes(new File("stubs/server/files/stream.ogg").toPath()));
        assertTrue(info(R.id.shoutcast_text), info(R.id.shoutcast_text).matches("Stream is online\nListeners: \\d+ \\(\\d+ unique\\)\n"
                + "Peak listeners: \\d+\nMax listeners: " + StubServer.MAX_LISTENERS + "\nBitrate: " + kbps + " kbps"));
        // A live stream shows no artist, album or year rows.
        assertFalse(shown(R.id.artist_text) || shown(R.id.album_text) || shown(R.id.year_text));
    }

    @Test
    public void trackInfoOnAnAssetAndARemoteFileShowsTheirTags() throws IOException {
        Activity activity = openListed();
        int asset = find(activity, AudioItem.TrackType.ASSET, 0);
        // Asset file descriptors become "asset@" plus their offset, so metadata can be registered
        // for the asset before it is read.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // The album tag is empty, and the asserts below expect an empty album to hide its heading
        // and row.
        tag("asset@" + activity.getAssets().openFd(page + "/" + item(activity, asset).uri).getStartOffset(), "Chime", "Mivorio Tones", "", "2019");
        showInfo(activity, asset);
        assertEquals((infoTitledByTrack ? item(activity, asset).title : "Chime") + "|Mivorio Tones|2019|"
                + item(activity, asset).description, infoRows());
        assertFalse(shown(R.id.album_heading) || shown(R.id.album_text) || shown(R.id.shoutcast_text));
        assertFalse(spinning(activity));

        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        // For the remote file the artist is empty and the album is set, so the artist row drops
        // out instead.
        tag(item(activity, remote).uri, "Bell", "", "Harbour Sounds", "2021");
        showInfo(activity, remote);
        assertEquals((infoTitledByTrack ? item(activity, remote).title : "Bell") + "|Harbour Sounds|2021|"
                + item(activity, remote).description, infoRows());
    }

    @Test
    public void cancellingTrackInfoStopsItsLookupAndRotatingKeepsIt() {
        Activity activity = openListed();
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);  // a lookup runs when the test runs it
        select(activity, find(activity, AudioItem.TrackType.REMOTE, 0), 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The progress dialog is cancelled before its lookup runs. Running the lookup afterwards
        // must show no new dialog, so the latest dialog is still the cancelled one.
        progress.cancel();
        host.step();
        lookups.forEach(Runnable::run);
        host.settle(300);
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());

        int stream = find(activity, AudioItem.TrackType.LIVE_STREAM, 0);
        String title = item(activity, stream).title;
        select(activity, stream, 6);
        // Recreating the page must restore the progress dialog, owned by the new activity. The
        // held lookup then ends in the info dialog for the stream.
        activity = pages.get(0).recreate().get();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof ProgressDialog && restored.isShowing() && restored.getOwnerActivity() == activity);
        lookups.forEach(Runnable::run);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000);
        assertTrue(info(R.id.title_text).startsWith(title + "\n\n"));

        // An asset's lookup restarts before the restored page has its playlist again.
        Activity rotated = activity;
        host.runUntil(() -> listed(rotated), 30000);
        int asset = find(activity, AudioItem.TrackType.ASSET, 0);
        select(activity, asset, 6);
        pages.get(0).recreate();
        lookups.forEach(Runnable::run);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000);
    }

    @Test
    public void trackInfoWithoutStatusOrTagsShowsTheTracksOwnTitleAndDescription() {
        Activity activity = openListed();
        int stream = find(activity, AudioItem.TrackType.LIVE_STREAM, 0);
        item(activity, stream).uri = "http://127.0.0.1:1/stream";  // a stream host that does not answer
        if (failedLookupSaysSo) {
            // The failure is said once; the URL is kept, so the next lookup shows the track unfetched.
            select(activity, stream, 6);
            // Waits for the single toast, since the lookup fails on a host that does not answer.
            host.runUntil(() -> ShadowToast.shownToastCount() == 1, 30000);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
        showInfo(activity, stream);
        assertEquals(item(activity, stream).title + "|" + item(activity, stream).description, infoRows());
        assertFalse(shown(R.id.shoutcast_text));
        // The second lookup adds no toast, so the count stays at what the first lookup left.
        assertEquals(failedLookupSaysSo ? 1 : 0, ShadowToast.shownToastCount());

        // No metadata is registered for the second remote track, so only its title and description
        // show.
        int untagged = find(activity, AudioItem.TrackType.REMOTE, 1);
        showInfo(activity, untagged);
        assertEquals(item(activity, untagged).title + "|" + item(activity, untagged).description, infoRows());
    }

    /** Chooses Track info on a row and waits for the info dialog. */
    void showInfo(Activity activity, int position) {
        select(activity, position, 6);  // shows the progress dialog first
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 30000);
    }

    /**
     * Registers title, artist, album and year for a source, as ShadowMediaMetadataRetriever will
     * report them to the page.
     */
    static void tag(String source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Text of a view in the latest dialog; its cast fails if the id is not a TextView.
     */
    static String info(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    static boolean shown(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The info dialog's title, artist, album, year, stream and description rows that show, joined by "|". */
    static String infoRows() {
        StringBuilder rows = new StringBuilder(info(R.id.title_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            // Hidden rows add nothing, so an empty field leaves no empty "||" part.
            rows.append(shown(id) ? "|" + info(id) : "");
        }
        return rows.toString();
    }

    // Issue 9: a track as ringtone, notification or alarm sound (context menu groups 1 to 3).

    @Test
    public void eachSoundEntryMakesAnAssetTheDefaultSoundOfItsType() throws IOException {
        Activity activity = openListed();
        allowSettingSounds(activity);
        int asset = find(activity, AudioItem.TrackType.ASSET, 0);
        String name = item(activity, asset).uri;
        byte[] audio = activity.getAssets().open(page + "/" + name).readAllBytes();
        // All three arrays are indexed by group minus one: group 1 is the ringtone, 2 the
        // notification sound and 3 the alarm.
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        ContentResolver resolver = activity.getContentResolver();
        for (int group = 1; group <= 3; group++) {
            String setting = settings[group - 1];
            // String.valueOf turns a missing setting into "null", so the comparison also works
            // before any sound was set.
            String before = String.valueOf(Settings.System.getString(resolver, setting));
            assertTrue(select(activity, asset, group));
            host.runUntil(() -> !before.equals(String.valueOf(Settings.System.getString(resolver, setting))), 30000);
            // The setting holds a content URI; its row gives the copy's file path and the flag for
            // the sound's kind.
            try (Cursor row = resolver.query(Uri.parse(Settings.System.getString(resolver, setting)), null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(folders[group - 1], copy.getParentFile().getName());
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(kinds[group - 1])));
                // The copy's name must start with the asset's name without its extension, and hold
                // the asset's exact bytes.
                assertTrue(copy.getName(), copy.getName().startsWith(name.substring(0, name.lastIndexOf('.'))));
                assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void settingASoundAsksForEachPermissionThenGoesOnWithTheSameTrack() {
        Activity activity = openListed();
        // With the write-settings op errored, choosing the notification sound first asks for leave
        // to change system settings.
        writeSettings(activity, AppOpsManager.MODE_ERRORED);
        int asset = find(activity, AudioItem.TrackType.ASSET, 0);
        assertTrue(select(activity, asset, 2));
        assertEquals("Setting the sound needs permission to change system settings. Allow it?", info(android.R.id.message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // The positive button opens the system screen for managing write settings, for this
        // package, for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        // Coming back with the op allowed asks next for storage permission, and no service may
        // start yet.
        writeSettings(activity, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

        // Granting storage starts SetRingtoneService with the same track and the notification
        // type.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        AudioItem track = start.getParcelableExtra("com.mivorio.dev603083.app975210.SetRingtoneService.AUDIO_ITEM");
        assertEquals(item(activity, asset).uri, track.uri);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void aStreamMissingStorageOrNoTelephonyGiveTheirReasonAndStartNoService() {
        Activity activity = openListed();
        allowSettingSounds(activity);
        // A live stream cannot be set as alarm, and says so in a toast.
        assertTrue(select(activity, find(activity, AudioItem.TrackType.LIVE_STREAM, 0), 3));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        int asset = find(activity, AudioItem.TrackType.ASSET, 0);
        // With storage removed, the notification sound cannot be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(select(activity, asset, 2));
        assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without telephony the ringtone entry, group 1, is missing from the menu, and none of the
        // three cases starts a service.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(select(activity, asset, 1));
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    /** Whether the app may write system settings: the mode of that app op. */
    static void writeSettings(Activity activity, int mode) {
        // The mode applies to this app's uid and package, as the page checks it.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    static void allowSettingSounds(Activity activity) {
        writeSettings(activity, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // The page, as the launcher opens it.

    Intent fromLauncher() {
        // Clicks the row at this page's index in Activity000.PAGES and returns the intent that
        // click started.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(java.util.Arrays.asList(Activity000.PAGES).indexOf(page));
        return shadowOf(home).getNextStartedActivity();
    }

    Activity open(Intent intent) {
        // setup takes the page through create, start and resume before the test uses it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(pageClass, intent).setup();
        pages.add(controller);
        return controller.get();
    }

    /** Opens the page from the launcher and waits until it lists its tracks and its manager saved them. */
    Activity openListed() {
        Activity activity = open(fromLauncher());
        // Both conditions are needed: the full row count, and the manager's STATUS of SAVED in the
        // page's own preferences file. The extra 20 ms lets the list lay out its rows.
        host.runUntil(() -> listed(activity) && "SAVED".equals(activity.getSharedPreferences(
                "com.mivorio.dev603083.app975210." + page + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "")), 30000);
        host.advance(20);
        return activity;
    }

    void close(int index) {
        pages.get(index).pause().stop().destroy();
        host.step();
        try {
            // The manager service is named after the page class plus "_PlaylistManager"; closing
            // waits until it has stopped running.
            Class<?> manager = Class.forName(pageClass.getName() + "_PlaylistManager");
            host.runUntil(() -> host.running(manager.asSubclass(android.app.Service.class)) == null, 30000);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many rows the page lists: its entries, each feed expanded into its episodes. */
    int rows() {
        Context context = RuntimeEnvironment.getApplication();
        // Reads the page's track types array. A "feed" entry counts as the number of episode files
        // in the stub feed folder, and any other entry as one row. For example, types {asset,
        // feed, remote} with two episode files give 4 rows.
        String[] types = context.getResources().getStringArray(
                context.getResources().getIdentifier(page + "_track_types", "array", context.getPackageName()));
        int rows = 0;
        for (String type : types) {
            rows += "feed".equals(type) ? new File("stubs/server/files/feed/podcast").list().length : 1;
        }
        return rows;
    }

    boolean listed(Activity activity) {
        // False until the adapter is set, then true once its count matches rows().
        return list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == rows();
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    static AudioItem item(Activity activity, int position) {
        return ((PlaylistAdapter) list(activity).getAdapter()).getItem(position);
    }

    /** The position of the page's nth track of the given kind. */
    static int find(Activity activity, AudioItem.TrackType type, int nth) {
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            // The post-decrement counts down only on matching kinds, so nth 0 returns the first
            // match and nth 1 the second.
            if (item(activity, i).type == type && nth-- == 0) {
                return i;
            }
        }
        throw new AssertionError("no track of kind " + type);
    }

    View row(Activity activity, int position) {
        // Scrolling and then 20 ms of clock time let the list bind a view holder at that position
        // before it is read.
        list(activity).scrollToPosition(position);
        host.advance(20);
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    boolean marked(Activity activity, int position) {
        return row(activity, position).findViewById(R.id.row_marker).getVisibility() == View.VISIBLE;
    }

    void tap(Activity activity, int position) {
        row(activity, position).performClick();
        host.step();
    }

    /** Chooses the entry of the given group in a row's context menu; false when the menu lacks it. */
    boolean select(Activity activity, int position, int group) {
        // Builds the row's context menu as a long press would, and chooses the first entry in the
        // given group.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                activity.onContextItemSelected(entry);
                return true;
            }
        }
        return false;
    }

    /** The track's entry in the cache file that the pages share. */
    static CacheItem cached(AudioItem item) {
        // Reads from the map of the shared file, which hands out a copy, so the result does not
        // follow later changes.
        return AudioCacheService.getCache("audio_cache.dat").getItem(item.uri);
    }

    /** A row's cache state as it shows it, "" when it shows none. */
    String cacheState(Activity activity, int position) {
        TextView view = (TextView) row(activity, position).findViewById(R.id.row_cache_state);
        // A hidden state view counts as "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    void download(Activity activity, int track) {
        assertTrue(select(activity, track, 12));
        String downloaded = activity.getString(R.string.audio_cache_state_downloaded);
        // Waits up to ten seconds for the row to show the downloaded state.
        host.runUntil(() -> downloaded.equals(cacheState(activity, track)), 10000);
    }

    /** Points the track at the stub server's slow host, for a download that lasts a few seconds. */
    static AudioItem slow(AudioItem item) {
        // The item is changed in place and returned, keeping only the last path segment of its old
        // URI.
        item.uri = StubServer.BASE + "/slow/" + Uri.parse(item.uri).getLastPathSegment();
        return item;
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.step();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SeekBar seekBar(Activity activity) {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    static String sharedText(Activity activity) {
        // The next started activity must be a send intent; its text extra is returned.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Whether the refresh action shows its progress view. */
    static boolean spinning(Activity activity) {
        return hasSpinner(activity.getWindow().getDecorView());
    }

    private static boolean hasSpinner(View view) {
        // SeekBar is a ProgressBar too, so it is left out to keep the player's seek bar from
        // counting. The search goes depth first through every child.
        if (view instanceof ProgressBar && !(view instanceof SeekBar) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasSpinner(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
