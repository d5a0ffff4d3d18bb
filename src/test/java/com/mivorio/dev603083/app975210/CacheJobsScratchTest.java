package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Scratch: issue 7's page jobs, to move into AudioPageTest. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsScratchTest {

    private Host host;
    private final List<ActivityController<Audio534401>> pages = new ArrayList<>();
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        AudioCacheServiceTest.newProcess();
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

    // ---- the seven jobs ----

    @Test
    public void downloadKeepsACopyThatPlays() {
        Audio534401 page = openListed();
        int track = remote(page);
        download(page, track);
        assertEquals(R.id.audio_download_notification, shadowOf(host.running(AudioCacheService.class)).getLastForegroundNotificationId());
        assertFalse(menu(page, track).contains(page.getString(R.string.audio_context_menu_download)));
        tap(page, track);
        assertEquals(DataSource.toDataSource(copy(page, track)), played.get(played.size() - 1));
    }

    @Test
    public void downloadAndPlayLoadsThePagesListAndPlaysTheCopy() {
        Audio534401 page = openListed();
        int track = remote(page);
        AudioItem item = slow(item(page, track));
        choose(page, track, R.string.audio_context_menu_download_play);
        close(0);
        page.stopService(new Intent(page, AudioService.class));
        host.step();
        assertNull(host.running(AudioService.class));
        host.runUntil(() -> host.running(AudioService.class) != null && host.running(AudioService.class).isPlaying(), 10000);
        assertEquals(item.title, host.running(AudioService.class).getNowPlayingText());
        assertEquals(DataSource.toDataSource(cached(item).fileName), played.get(played.size() - 1));
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        Audio534401 page = openListed();
        int track = remote(page);
        AudioItem item = slow(item(page, track));
        choose(page, track, R.string.audio_context_menu_download);
        host.runUntil(() -> cached(item).state == CacheItem.CacheState.DOWNLOADING, 10000);
        choose(page, track, R.string.audio_context_menu_cancel_download);
        assertEquals(page.getString(R.string.audio_cache_state_cancelled), cacheState(page, track));
        File part = new File(copy(page, track) + ".part");
        host.runUntil(() -> !part.exists(), 10000);
        host.settle(300);
        assertEquals(page.getString(R.string.audio_cache_state_cancelled), cacheState(page, track));
        assertFalse(new File(copy(page, track)).exists());
    }

    @Test
    public void deleteRemovesTheCopy() {
        Audio534401 page = openListed();
        int track = remote(page);
        download(page, track);
        File file = new File(copy(page, track));
        choose(page, track, R.string.audio_context_menu_delete);
        host.runUntil(() -> cacheState(page, track).isEmpty(), 10000);
        assertFalse(file.exists());
        assertTrue(menu(page, track).contains(page.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void resetProgressSetsTheSavedPositionBackToTheStart() {
        Audio534401 page = openListed();
        int track = remote(page);
        tap(page, track);
        host.advance(2000);
        choose(page, track, R.string.audio_context_menu_restart);
        assertTrue(host.running(AudioService.class).getCurrentPosition() < 1000);

        int other = track == 0 ? 1 : 0;
        AudioCacheService.getCache("audio_cache.dat").setProgress(item(page, other).uri, 2000);
        choose(page, other, R.string.audio_context_menu_restart);
        assertEquals(0, cached(item(page, other)).progress);
    }

    @Test
    public void afterTheProcessStartsAgainItsCopiesAreKnown() throws Exception {
        Audio534401 page = openListed();
        int track = remote(page);
        download(page, track);
        String path = copy(page, track);
        close(0);
        RuntimeEnvironment.getApplication().stopService(new Intent(page, AudioCacheService.class));
        host.step();

        AudioCacheServiceTest.newProcess();
        host = new Host(AudioService.class, AudioCacheService.class);
        Audio534401 again = openListed();
        host.runUntil(() -> page.getString(R.string.audio_cache_state_downloaded).equals(cacheState(again, track)), 10000);
        tap(again, track);
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
    }

    @Test
    public void aDownloadAnsweredWithHtmlOrAnErrorStatusEndsInError() {
        Audio534401 page = openListed();
        int track = remote(page);
        String failed = page.getString(R.string.audio_cache_state_error);
        for (String path : new String[]{"/html", "/audio/missing.ogg"}) {
            item(page, track).uri = StubServer.BASE + path;
            choose(page, track, R.string.audio_context_menu_download);
            host.runUntil(() -> cached(item(page, track)).state == CacheItem.CacheState.ERROR, 10000);
            assertEquals(failed, cacheState(page, track));
        }
        assertTrue(menu(page, track).contains(page.getString(R.string.audio_context_menu_download)));
    }

    // ---- helpers for these jobs ----

    /** The first remote file of the page's own playlist. */
    private int remote(Audio534401 page) {
        for (int i = 0; i < list(page).getAdapter().getItemCount(); i++) {
            if (item(page, i).type == AudioItem.TrackType.REMOTE) {
                return i;
            }
        }
        throw new AssertionError("no remote track");
    }

    /** Points the track at the stub server's slow host, for a download that lasts a few seconds. */
    private static AudioItem slow(AudioItem item) {
        item.uri = StubServer.BASE + "/slow/" + Uri.parse(item.uri).getLastPathSegment();
        return item;
    }

    private AudioItem item(Audio534401 page, int position) {
        return ((PlaylistAdapter) list(page).getAdapter()).getItem(position);
    }

    private static CacheItem cached(AudioItem item) {
        return AudioCacheService.getCache("audio_cache.dat").getItem(item.uri);
    }

    private String copy(Audio534401 page, int position) {
        return cached(item(page, position)).fileName;
    }

    private void download(Audio534401 page, int track) {
        choose(page, track, R.string.audio_context_menu_download);
        host.runUntil(() -> page.getString(R.string.audio_cache_state_downloaded).equals(cacheState(page, track)), 10000);
    }

    /** The row's cache state as shown, "" when hidden. */
    private String cacheState(Audio534401 page, int position) {
        TextView view = (TextView) row(page, position).findViewById(R.id.row_cache_state);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private ContextMenuBuilder contextMenu(Audio534401 page, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(page, position).createContextMenu(menu);
        return menu;
    }

    private List<String> menu(Audio534401 page, int position) {
        ContextMenuBuilder menu = contextMenu(page, position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Chooses the row menu's entry; it must be offered. */
    private void choose(Audio534401 page, int position, int title) {
        ContextMenuBuilder menu = contextMenu(page, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getTitle().toString().equals(page.getString(title))) {
                page.onContextItemSelected(entry);
                host.step();
                return;
            }
        }
        throw new AssertionError("not offered: " + page.getString(title) + " in " + menu(page, position));
    }

    // ---- copies of Audio534401Test's helpers (the base will have them) ----

    private Intent fromLauncher() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(0);
        return shadowOf(home).getNextStartedActivity();
    }

    private Audio534401 openListed() {
        ActivityController<Audio534401> controller = Robolectric.buildActivity(Audio534401.class, fromLauncher()).setup();
        pages.add(controller);
        Audio534401 page = controller.get();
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

    private void tap(Audio534401 page, int position) {
        row(page, position).performClick();
        host.step();
    }
}
