package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

/** The jobs of the page Audio534401, opened from the launcher with the stub server serving its remote tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio534401Test {

    private static final String BELL = "http://127.0.0.1:8765/audio/harbour_bell.ogg";
    private Host host;
    private final List<ActivityController<Audio534401>> pages = new ArrayList<>();

    @Before
    public void setUp() {
        StubServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new Host(AudioService.class, AudioCacheService.class);
    }

    @After
    public void closePages() {
        for (ActivityController<Audio534401> page : pages) {
            if (!page.get().isDestroyed()) {
                page.pause().stop().destroy();
            }
        }
    }

    @Test
    public void listsItsExpandedFeedSavesItReloadsItWithinADayAndRefreshes() throws Exception {
        Audio534401 page = openListed();
        assertEquals("Morning chime", rowTitle(page, 0));
        assertEquals("Episode Two", ((PlaylistAdapter) list(page).getAdapter()).getItem(6).title);
        File saved = new File(page.getFilesDir(), "Audio534401_playlist.json");
        close(0);

        // Opened again within a day, the page shows the saved file.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved chime");
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        page = openListed();
        assertEquals("Saved chime", rowTitle(page, 0));
        close(1);

        // A day later it expands the feed again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        page = openListed();
        assertEquals("Morning chime", rowTitle(page, 0));

        shadowOf(page).clickMenuItem(R.id.refresh);
        assertTrue(spinning(page));
        Audio534401 refreshing = page;
        host.runUntil(() -> !spinning(refreshing), 10000);
        assertEquals(7, list(page).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItWithWorkingControls() {
        Audio534401 page = openListed();
        tap(page, 2);
        assertEquals("Harbour bell", text(page, R.id.track_title));
        assertEquals("0:03", text(page, R.id.time_total));
        assertEquals("0:00", text(page, R.id.time_current));
        assertTrue(marked(page, 2));
        host.advance(1000);
        assertEquals("0:01", text(page, R.id.time_current));
        assertTrue(seekBar(page).getProgress() >= 1000);

        click(page, R.id.pause);
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        host.advance(500);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.time_current).getVisibility());
        click(page, R.id.play);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        shadowOf(seekBar(page)).getOnSeekBarChangeListener().onProgressChanged(seekBar(page), 2000, true);
        host.step();
        assertEquals("0:02", text(page, R.id.time_current));
        assertEquals(2000, host.running(AudioService.class).getCurrentPosition());

        click(page, R.id.next);
        assertEquals("Low hum", text(page, R.id.track_title));
        assertTrue(marked(page, 3));
        click(page, R.id.prev);
        assertEquals("Harbour bell", text(page, R.id.track_title));

        shadowOf(page).clickMenuItem(R.id.stop);
        host.step();
        assertEquals("", text(page, R.id.track_title));
        assertEquals("0:00", text(page, R.id.time_current));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());

        tap(page, 6);
        list(page).scrollToPosition(0);
        host.advance(20);
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        host.advance(20);
        assertEquals(6, ((LinearLayoutManager) list(page).getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void shuffleAndRepeatChangeWhatFollowsAndAreKept() {
        Audio534401 page = openListed();
        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
        tap(page, 6);
        host.advance(3100);
        assertEquals("Morning chime", text(page, R.id.track_title));

        click(page, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(page, 6);
        host.advance(3100);
        assertTrue(host.running(AudioService.class).isStopped());

        click(page, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(page, 6);
        AudioService service = host.running(AudioService.class);
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            played.add(service.getPlaylist().getCurrentIndex());
            click(page, R.id.next);
        }
        assertEquals(7, played.size());
        click(page, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        close(0);

        page = openListed();
        tap(page, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareSendsListeningToWithTheUrlWhereShareable() {
        Audio534401 page = openListed();
        tap(page, 2);
        shadowOf(page).clickMenuItem(R.id.share);
        assertEquals("Listening to Harbour bell " + BELL, sharedText(page));
        click(page, R.id.next);
        shadowOf(page).clickMenuItem(R.id.stop);
        host.step();
        tap(page, 0);
        shadowOf(page).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning chime", sharedText(page));

        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(page, 3).createContextMenu(menu);
        assertEquals("Low hum", menu.getHeaderTitle().toString());
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                page.onContextItemSelected(menu.getItem(i));
            }
        }
        assertEquals("Listening to Low hum http://127.0.0.1:8765/audio/low_hum.ogg", sharedText(page));
    }

    @Test
    public void reopenedWhilePlayingAlsoFromTheNotificationItShowsTheTrack() {
        Audio534401 page = openListed();
        tap(page, 2);
        close(0);
        page = openListed();
        assertEquals("Harbour bell", text(page, R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        close(1);

        Notification notification = shadowOf(host.running(AudioService.class)).getLastForegroundNotification();
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        page = open(intent);
        Audio534401 reopened = page;
        host.runUntil(() -> list(reopened).getAdapter() != null && list(reopened).getAdapter().getItemCount() == 7, 10000);
        host.advance(20);
        assertEquals("Harbour bell", text(page, R.id.track_title));
        assertTrue(marked(page, 2));
    }

    @Test
    public void checkedMistakesGiveTheirMessages() throws IOException {
        Audio534401 page = open(fromLauncher());
        click(page, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.runUntil(() -> list(page).getAdapter() != null && list(page).getAdapter().getItemCount() == 7, 10000);
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/audio/low_hum.ogg"), new IOException("gone"));
        tap(page, 3);
        assertEquals("Unable to play Low hum", text(page, R.id.track_title));
    }

    private Intent fromLauncher() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(0);
        return shadowOf(home).getNextStartedActivity();
    }

    private Audio534401 open(Intent intent) {
        ActivityController<Audio534401> controller = Robolectric.buildActivity(Audio534401.class, intent).setup();
        pages.add(controller);
        return controller.get();
    }

    /** Opens the page from the launcher and waits until it lists its tracks and its manager saved them. */
    private Audio534401 openListed() {
        Audio534401 page = open(fromLauncher());
        host.runUntil(() -> list(page).getAdapter() != null && list(page).getAdapter().getItemCount() == 7
                && Audio534401_PlaylistManager.getStatus(page) == PlaylistStatus.SAVED, 10000);
        host.advance(20);
        return page;
    }

    private void close(int index) {
        pages.get(index).pause().stop().destroy();
        host.step();
        host.runUntil(() -> host.running(Audio534401_PlaylistManager.class) == null, 5000);
    }

    private static RecyclerView list(Audio534401 page) {
        return (RecyclerView) page.findViewById(R.id.recycler);
    }

    private View row(Audio534401 page, int position) {
        list(page).scrollToPosition(position);
        host.advance(20);
        return list(page).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(Audio534401 page, int position) {
        return ((TextView) row(page, position).findViewById(R.id.row_title)).getText().toString();
    }

    private boolean marked(Audio534401 page, int position) {
        return row(page, position).findViewById(R.id.row_marker).getVisibility() == View.VISIBLE;
    }

    private void tap(Audio534401 page, int position) {
        row(page, position).performClick();
        host.step();
    }

    private void click(Audio534401 page, int id) {
        page.findViewById(id).performClick();
        host.step();
    }

    private static String text(Audio534401 page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static SeekBar seekBar(Audio534401 page) {
        return (SeekBar) page.findViewById(R.id.seekbar);
    }

    private static String sharedText(Audio534401 page) {
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Whether the refresh action shows its progress view. */
    private static boolean spinning(Audio534401 page) {
        return hasSpinner(page.getWindow().getDecorView());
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
