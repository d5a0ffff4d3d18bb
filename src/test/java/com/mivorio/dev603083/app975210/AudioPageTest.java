package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowMediaPlayer;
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

    final Class<? extends Activity> pageClass;
    final String page;
    Host host;
    final List<ActivityController<? extends Activity>> pages = new ArrayList<>();

    protected AudioPageTest(Class<? extends Activity> pageClass) {
        this.pageClass = pageClass;
        this.page = pageClass.getSimpleName();
    }

    @Before
    public void setUp() {
        StubServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new Host(AudioService.class, AudioCacheService.class);
    }

    @After
    public void closePages() {
        for (ActivityController<? extends Activity> controller : pages) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void listsItsExpandedFeedSavesItReloadsItWithinADayAndRefreshes() throws Exception {
        Activity activity = openListed();
        String first = item(activity, 0).title;
        assertEquals(first, rowTitle(activity, 0));
        assertEquals("Episode Two", item(activity, rows() - 1).title);
        File saved = new File(activity.getFilesDir(), page + "_playlist.json");
        close(0);

        // Opened again within a day, the page shows the saved file.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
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

        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinning(activity));
        Activity refreshing = activity;
        host.runUntil(() -> !spinning(refreshing), 10000);
        assertEquals(rows(), list(activity).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItWithWorkingControls() {
        Activity activity = openListed();
        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        tap(activity, remote);
        assertEquals(item(activity, remote).title, text(activity, R.id.track_title));
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertTrue(marked(activity, remote));
        host.advance(1000);
        assertEquals("0:01", text(activity, R.id.time_current));
        assertTrue(seekBar(activity).getProgress() >= 1000);

        click(activity, R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(activity, R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        shadowOf(seekBar(activity)).getOnSeekBarChangeListener().onProgressChanged(seekBar(activity), 2000, true);
        host.step();
        assertEquals("0:02", text(activity, R.id.time_current));
        assertEquals(2000, host.running(AudioService.class).getCurrentPosition());

        click(activity, R.id.next);
        assertEquals(item(activity, remote + 1).title, text(activity, R.id.track_title));
        assertTrue(marked(activity, remote + 1));
        click(activity, R.id.prev);
        assertEquals(item(activity, remote).title, text(activity, R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.step();
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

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
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tap(activity, last);
        host.advance(3100);
        assertEquals(item(activity, 0).title, text(activity, R.id.track_title));

        click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(activity, last);
        host.advance(3100);
        assertTrue(host.running(AudioService.class).isStopped());

        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(activity, last);
        AudioService service = host.running(AudioService.class);
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < rows(); i++) {
            played.add(service.getPlaylist().getCurrentIndex());
            click(activity, R.id.next);
        }
        assertEquals(rows(), played.size());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        close(0);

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
        assertEquals("Listening to " + bell.title + " " + bell.uri, sharedText(activity));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.step();
        int asset = find(activity, AudioItem.TrackType.ASSET, 0);
        tap(activity, asset);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + item(activity, asset).title, sharedText(activity));

        AudioItem other = item(activity, remote + 1);
        select(activity, remote + 1, 4);
        assertEquals("Listening to " + other.title + " " + other.uri, sharedText(activity));
    }

    @Test
    public void reopenedWhilePlayingAlsoFromTheNotificationItShowsTheTrack() {
        Activity activity = openListed();
        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        String title = item(activity, remote).title;
        tap(activity, remote);
        close(0);
        activity = openListed();
        assertEquals(title, text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        close(1);

        Notification notification = shadowOf(host.running(AudioService.class)).getLastForegroundNotification();
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        Activity reopened = open(intent);
        host.runUntil(() -> listed(reopened), 10000);
        host.advance(20);
        assertEquals(title, text(reopened, R.id.track_title));
        assertTrue(marked(reopened, remote));
    }

    @Test
    public void checkedMistakesGiveTheirMessages() {
        Activity activity = open(fromLauncher());
        click(activity, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.runUntil(() -> listed(activity), 10000);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        int remote = find(activity, AudioItem.TrackType.REMOTE, 1);
        AudioItem hum = item(activity, remote);
        ShadowMediaPlayer.addException(DataSource.toDataSource(hum.uri), new IOException("gone"));
        tap(activity, remote);
        assertEquals("Unable to play " + hum.title, text(activity, R.id.track_title));
    }

    // The page, as the launcher opens it.

    Intent fromLauncher() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(java.util.Arrays.asList(Activity000.PAGES).indexOf(page));
        return shadowOf(home).getNextStartedActivity();
    }

    Activity open(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(pageClass, intent).setup();
        pages.add(controller);
        return controller.get();
    }

    /** Opens the page from the launcher and waits until it lists its tracks and its manager saved them. */
    Activity openListed() {
        Activity activity = open(fromLauncher());
        host.runUntil(() -> listed(activity) && "SAVED".equals(activity.getSharedPreferences(
                "com.mivorio.dev603083.app975210." + page + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "")), 10000);
        host.advance(20);
        return activity;
    }

    void close(int index) {
        pages.get(index).pause().stop().destroy();
        host.step();
        try {
            Class<?> manager = Class.forName(pageClass.getName() + "_PlaylistManager");
            host.runUntil(() -> host.running(manager.asSubclass(android.app.Service.class)) == null, 5000);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many rows the page lists: its entries, each feed expanded into its episodes. */
    int rows() {
        Context context = RuntimeEnvironment.getApplication();
        String[] types = context.getResources().getStringArray(
                context.getResources().getIdentifier(page + "_track_types", "array", context.getPackageName()));
        int rows = 0;
        for (String type : types) {
            rows += "feed".equals(type) ? new File("stubs/server/files/feed/podcast").list().length : 1;
        }
        return rows;
    }

    boolean listed(Activity activity) {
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
            if (item(activity, i).type == type && nth-- == 0) {
                return i;
            }
        }
        throw new AssertionError("no track of kind " + type);
    }

    View row(Activity activity, int position) {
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
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                activity.onContextItemSelected(entry);
                host.step();
                return true;
            }
        }
        return false;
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
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Whether the refresh action shows its progress view. */
    static boolean spinning(Activity activity) {
        return hasSpinner(activity.getWindow().getDecorView());
    }

    private static boolean hasSpinner(View view) {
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
