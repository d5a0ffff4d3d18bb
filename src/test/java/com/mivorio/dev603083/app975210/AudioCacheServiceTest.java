/*
 * Runs AudioCacheService inside the test Host to check what a download does when the service's
 * current cache file changes while the download is under way. Each test starts from reset static
 * state, as a new process would, and binds the service with the shared cache file and then a
 * page's own file to preload. A local HTTP server sends half of a file and then holds back the
 * rest on a latch. This lets a test switch the file while the entry is DOWNLOADING and only then
 * let the download finish. Broadcasts are captured through local receivers registered for one
 * action each. tearDown releases the latch and stops the server.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev603083.app975210.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The cache service with its downloader, saver, loader and updater, as the pages use it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the package-qualified broadcast actions and extra names used below.
     */
    private static final String P = "com.mivorio.dev603083.app975210.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Count of one: the slow handler waits on it for the second half, and tearDown releases it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer slowServer;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        newProcess();
        StubServer.start();
        startService();
    }

    @After
    public void tearDown() {
        // Releases a handler still waiting so it does not hold its thread for up to ten seconds;
        // counting down an already released latch does nothing.
        release.countDown();
        if (slowServer != null) {
            slowServer.stop(0);
        }
    }

    /** What a new process starts with: no cache maps, no local receivers. */
    static void newProcess() throws Exception {
        // Static state is reset through reflection. The service's cacheMaps is set to null so no
        // map from an earlier test is reused. The support library's LocalBroadcastManager
        // singleton is cleared so receivers registered earlier stop getting broadcasts.
        // AudioPageTest calls this too.
        java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The service as a page binds it: the shared file, then the page's own. */
    private void startService() {
        host = new Host(AudioCacheService.class);
        cache = host.running(AudioCacheService.class);
        // The shared file is made current first, then the page's own file is preloaded; settle
        // gives the loading time to finish before a test starts.
        cache.setCurrentFile("audio_cache.dat");
        cache.preloadCache("Audio534401_cache.dat");
        host.settle(100);
    }

    private List<Intent> record(String action) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // An intent only matches a filter that has all of the intent's categories, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** A remote file whose second half is held back until release. */
    private String slowFile() throws Exception {
        // Port 0 takes any free port, which is read back below to build the URL; a backlog of 0
        // uses the system default.
        slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/slow.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // The declared length is 20000 bytes, but only the first 10000 are written and
            // flushed. The client sees the start of the body while the handler blocks on the
            // latch.
            exchange.sendResponseHeaders(200, 20000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10000]);
            out.flush();
            try {
                // If the latch is not released within ten seconds, the second half is written
                // anyway and the exchange closes.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        slowServer.start();
        return "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/slow.ogg";
    }

    private boolean hasState(String uri, CacheState state) {
        return cache.getItem(uri).state == state;
    }

    @Test
    public void aDownloadEndingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        // The download starts while audio_cache.dat is current. The file is switched to
        // other_cache.dat while the body is held back, and only then is the rest sent.
        String uri = slowFile();
        cache.queueDownload(uri);
        host.runUntil(() -> hasState(uri, CacheState.DOWNLOADING), 30000);
        String path = cache.getFilePath(uri);
        // The receiver is registered after DOWNLOADING is reached, so only the finished download
        // adds to the list.
        List<Intent> downloaded = record(P + "AudioCache.broadcast.DOWNLOADED");

        cache.setCurrentFile("other_cache.dat");
        host.settle(100);
        release.countDown();
        host.runUntil(() -> !downloaded.isEmpty(), 30000);

        // The current file no longer knows the URI, but the map of the file the download began in
        // records it as cached.
        assertFalse(cache.hasEntry(uri));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(uri));
        AudioCacheMap onDisk = new AudioCacheMap(null);
        // Reads the saved file straight from storage, so the entry must have been written there
        // and not only kept in memory.
        try (InputStream in = new FileInputStream(app.getFileStreamPath("audio_cache.dat"))) {
            onDisk.load(in);
        }
        assertTrue(onDisk.isCached(uri));
        assertEquals(path, onDisk.getFilePath(uri));
        assertEquals(CacheState.DOWNLOADED, onDisk.getStatus(uri));
        assertNotNull(downloaded.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aDownloadFailingAfterTheFileChangedGivesUpItsNotification() {
        // A missing file on the stub server makes the download fail. The current file is switched
        // before the failure, and the download notification must be gone once the error broadcast
        // arrives.
        List<Intent> failed = record(P + "FileDownloader.broadcast.ERROR");
        cache.queueDownload(StubServer.BASE + "/audio/missing.ogg");
        cache.setCurrentFile("other_cache.dat");
        host.runUntil(() -> !failed.isEmpty(), 30000);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }
}
