/*
 * Robolectric tests that open Audio534516 the way a user does, by clicking its entry in the
 * launcher list. A local stub server serves the remote tracks, and the fake media player reports a
 * 3000 ms duration for every source. Each test drives the page through Host, which runs queued
 * work until a condition holds or time passes. Results are read back from RecyclerView rows,
 * dialogs, toasts and the saved playlist file. Every opened page is recorded so that the @After
 * step can destroy any still alive. close also waits for the playlist manager service to stop, so
 * a later open starts from the saved state.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the page Audio534516, opened from the launcher with the stub server serving its remote tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio534516Test {

    /**
     * Created fresh for each test in setUp.
     */
    private Host host;
    /**
     * Controllers of every page opened in the current test, in opening order. close(index) and
     * closePages both use them.
     */
    private final List<ActivityController<Audio534516>> pages = new ArrayList<>();

    @Before
    public void setUp() {
        StubServer.start();
        // Every data source reports a 3000 ms duration and no preparation delay, so playback
        // starts without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new Host(AudioService.class);
    }

    @After
    public void closePages() {
        for (ActivityController<Audio534516> page : pages) {
            // Skips pages that a test already destroyed through close.
            if (!page.get().isDestroyed()) {
                page.pause().stop().destroy();
            }
        }
    }

    @Test
    public void listsItsPlaylistExpandedAndSavedThenTheSavedOneAtAnyAge() throws Exception {
        Audio534516 page = open(7);
        // Waits for the expand-then-save cycle to finish before the saved file is read.
        host.runUntil(() -> Audio534516_PlaylistManager.readStatus(page) == PlaylistStatus.SAVED, 30000);
        assertEquals("Night bell", rowTitle(page, 0));
        assertEquals("Episode Two", ((PlaylistAdapter) list(page).getAdapter()).getItem(6).title);
        // Closing first waits until the manager service stops, so nothing rewrites the file while
        // the test edits it.
        close(0);

        File saved = new File(page.getFilesDir(), "Audio534516_playlist.json");
        // Reads the file the page saved, changes the first title, and backdates its timestamp.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved bell");
        // 30 days in milliseconds is 30*24*3600*1000 = 2,592,000,000, which overflows an int. The
        // L on the last factor makes that step long.
        json.put("timestamp", System.currentTimeMillis() - 30 * 24 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio534516 reopened = open(7);
        // The edited title shows that the reopened page listed the month-old saved file instead of
        // rebuilding the list.
        assertEquals("Saved bell", rowTitle(reopened, 0));
        // A saved list read back is reported FRESH despite its age.
        assertEquals(PlaylistStatus.FRESH, Audio534516_PlaylistManager.readStatus(reopened));
    }

    @Test
    public void tappingARowPlaysThatTrackThroughTheAudioService() {
        Audio534516 page = open(7);
        // Position 2 is a remote track served by the stub server.
        tap(page, 2);
        // The tap started the audio service through Host, which returns the running instance.
        AudioService service = host.running(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("http://127.0.0.1:8765/audio/harbour_bell.ogg", service.getCurrentItem().uri);
        // The row marker follows the playing track.
        assertTrue(marked(page, 2));

        tap(page, 0);
        assertTrue(service.isPlaying());
        // Tapping position 0 switches playback to that track, and its marker moves off position 2.
        assertEquals("Night bell", service.getNowPlayingText());
        assertFalse(marked(page, 2));

        // Reopened with its saved list gone, the page expands it again and marks the playing track.
        close(0);
        // Deleting the file forces the reopened page to rebuild the list. The marker check shows
        // that the page still finds the track playing in the service.
        assertTrue(new File(page.getFilesDir(), "Audio534516_playlist.json").delete());
        assertTrue(marked(open(7), 0));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAFilesTags() throws Exception {
        // The asset's start offset inside the package identifies its file descriptor in the
        // metadata shadow.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio534516/night_bell.ogg");
        // The metadata shadow keys file-descriptor sources by a string. This transform makes that
        // key "package@" plus the offset, so the metadata added below reaches the page's
        // retriever.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "package@" + offset);
        String asset = "package@" + fd.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Audio534516 page = open(7);

        // Position 4 is a live stream, whose info comes from its status page.
        trackInfo(page, 4);
        // The orientation is locked while the lookup runs and unlocked once the dialog is shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, page.getRequestedOrientation());
        Dialog dialog = shownInfo(page);
        String sep = System.getProperty("line.separator");
        // The title block is built with the platform line separator, so the expected text is built
        // the same way.
        assertEquals("Night stream" + sep + sep + "Night Drive", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        // The listener count can vary, so only the prefix and the stub's fixed maximum are
        // checked.
        assertTrue(status, status.startsWith("Stream is online" + sep + "Listeners: "));
        assertTrue(status, status.contains("Max listeners: " + StubServer.MAX_LISTENERS));
        // A stream has no file tags, so the artist row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.getRequestedOrientation());
        // A new page is opened for the second dialog, because the host does not prepare a dialog
        // shown again.
        close(0);

        page = open(7);
        trackInfo(page, 0);
        dialog = shownInfo(page);
        // For an asset file, the dialog shows the tags registered above, hides the album for which
        // none was set, and shows the playlist's description.
        assertEquals("Night bell", text(dialog, R.id.title_text));
        assertEquals("Mivorio Tones", text(dialog, R.id.artist_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A soft bell for the night", text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedLookupToastsAndItsStreamIsNotAskedAgainAStalledOneToastsInTime() throws Exception {
        // This socket never accepts, but its backlog of one lets a client connect, so a lookup
        // against it waits with no reply.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Saves a two-stream playlist under the page's file name before the page opens, so the
            // page lists these two tracks. Port 1 on localhost normally refuses connections, so
            // that lookup fails at once.
            new Playlist.PlaylistLoader(new Playlist(Audio534516.class.getName(), "Audio534516/playlist_975210_603083_534516",
                    Playlist.PlaylistSource.EXPANDED, Arrays.asList(
                    new AudioItem("http://127.0.0.1:1/stream", "Dead stream", "", AudioItem.TrackType.LIVE_STREAM),
                    new AudioItem("http://127.0.0.1:" + stalled.getLocalPort() + "/stream", "Stalled stream", "",
                            AudioItem.TrackType.LIVE_STREAM))))
                    .save(RuntimeEnvironment.getApplication(), "Audio534516_playlist.json");
            Audio534516 page = open(2);

            trackInfo(page, 0);
            host.runUntil(() -> ShadowToast.getLatestToast() != null, 30000);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // A failed lookup leaves no dialog 3 open and unlocks the orientation.
            assertNull(shadowOf(page).getDialogById(3));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.getRequestedOrientation());

            // The second request for the dead stream shows the dialog without the status section,
            // and no new toast is awaited.
            trackInfo(page, 0);
            Dialog dialog = shownInfo(page);
            assertEquals("Dead stream", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

            // Clears the earlier toast so the check below sees only one raised by the stalled
            // lookup.
            ShadowToast.reset();
            trackInfo(page, 1);
            // At 29 s dialog 3 is still shown. One more second reaches 30 s, when the toast
            // appears and the dialog closes.
            host.advance(29000);
            assertNotNull(shadowOf(page).getDialogById(3));
            host.advance(1000);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(page).getDialogById(3));

            // Frees the cancelled lookup's thread, which tasks run on one at a time.
            stalled.setSoTimeout(2000);
            try {
                // Accepting and closing the connection ends the stalled read on that single task
                // thread.
                stalled.accept().close();
            } catch (SocketTimeoutException e) {
                // It had not connected yet.
            }
        }
    }

    /** Opens the page from the launcher and waits until it lists that many tracks. */
    private Audio534516 open(int tracks) {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        // Position 5 of the launcher list opens this page.
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(5);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // setup runs create, start and resume with the launcher's intent.
        ActivityController<Audio534516> controller = Robolectric.buildActivity(Audio534516.class, intent).setup();
        pages.add(controller);
        Audio534516 page = controller.get();
        // Waits until the list holds exactly that many rows, then lets 20 ms more of scheduled
        // work run.
        host.runUntil(() -> list(page).getAdapter() != null && list(page).getAdapter().getItemCount() == tracks, 30000);
        host.advance(20);
        return page;
    }

    private void close(int index) {
        pages.get(index).pause().stop().destroy();
        // One step runs the work posted by destroy before waiting for the playlist manager service
        // to stop.
        host.step();
        host.runUntil(() -> host.running(Audio534516_PlaylistManager.class) == null, 30000);
    }

    private static RecyclerView list(Audio534516 page) {
        return (RecyclerView) page.findViewById(R.id.recycler);
    }

    private View row(Audio534516 page, int position) {
        // Scrolls and advances first, because findViewHolderForAdapterPosition returns null for a
        // row that has not been laid out.
        list(page).scrollToPosition(position);
        host.advance(20);
        return list(page).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(Audio534516 page, int position) {
        return ((TextView) row(page, position).findViewById(R.id.row_title)).getText().toString();
    }

    private boolean marked(Audio534516 page, int position) {
        return row(page, position).findViewById(R.id.row_marker).getVisibility() == View.VISIBLE;
    }

    private void tap(Audio534516 page, int position) {
        row(page, position).performClick();
        // Runs the work that the click posted.
        host.step();
    }

    /** Chooses Track info in the row's context menu. */
    private void trackInfo(Audio534516 page, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(page, position).createContextMenu(menu);
        // Exactly one entry is expected in the context menu.
        assertEquals(1, menu.size());
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        // Calls the page's handler directly, as choosing the entry would.
        page.onContextItemSelected(menu.getItem(0));
    }

    /**
     * Waits for the track info dialog and returns it. (The host shows a page's dialog again without
     * preparing it, so each page here shows it once.)
     */
    private Dialog shownInfo(Audio534516 page) {
        // Dialog 2 is the track info dialog, and it must be showing.
        host.runUntil(() -> shadowOf(page).getDialogById(2) != null && shadowOf(page).getDialogById(2).isShowing(), 30000);
        // Dialog 3 must be gone once the info is shown.
        assertNull(shadowOf(page).getDialogById(3));
        return shadowOf(page).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
