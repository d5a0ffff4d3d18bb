/*
 * Tests the track info classes under Robolectric. Each task gets a Result as its callback, and the
 * test polls a fresh Host until Result.done is set, with a 30000 limit. The status-page parser is
 * checked directly on sample pages. Stream error codes are checked against a port expected to
 * refuse connections and against a local HttpServer. Tag tasks read tags through Robolectric's
 * metadata retriever shadow.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The track info classes: the stream status task and its page parser, the tag tasks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** What a task called back with. */
    static final class Result implements LiveStreamInfoCallback, AudioInfoCallback {
        /**
         * Every callback sets this, and the tests poll it; the other fields keep whatever the
         * callback that came delivered.
         */
        boolean done;
        ShoutcastInfo info;
        AudioInfoMetadata metadata;
        String url;
        /**
         * This stays 0 unless onError is called.
         */
        int code;

        @Override
        public void onComplete(ShoutcastInfo info) {
            this.info = info;
            done = true;
        }

        @Override
        public void onError(String url, int code) {
            this.url = url;
            this.code = code;
            done = true;
        }

        @Override
        public void onComplete(AudioInfoMetadata metadata) {
            this.metadata = metadata;
            done = true;
        }
    }

    /**
     * Runs the status task on the url and returns only once a callback has set done or the wait
     * has ended.
     */
    private static Result stream(String url) {
        Result result = new Result();
        new LiveStreamInfoTask(result).execute(url);
        new Host().runUntil(() -> result.done, 30000);
        return result;
    }

    @Test
    public void statusPageRules() {
        // The six leading fields map to current, online, peak, max, unique and bitrate. The title
        // takes everything after the sixth comma, so its own commas survive.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,5,32,2,128,Tom, Dick, and Harry - Live</body></html>");
        assertEquals("Tom, Dick, and Harry - Live", info.getSongTitle());
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);

        // A bare line with no HTML still parses; nothing after the last comma gives an empty
        // title, not null.
        ShoutcastInfo offline = ShoutcastInfo.parse("0,0,5,32,0,0,\n");
        assertEquals(0, offline.online);
        assertEquals("", offline.getSongTitle());

        // Null comes back for a page with no status line, a field that is not a number ("five"),
        // or only six fields with no title.
        assertNull(ShoutcastInfo.parse("<html><body>Please sign in to continue.</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>3,1,five,32,2,128,Song</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>3,1,5,32,2,128</body></html>"));
    }

    @Test
    public void streamTaskErrorCodes() throws Exception {
        // Port 1 is expected to refuse the connection, which the task reports as -1 with the url
        // unchanged.
        Result refused = stream("http://127.0.0.1:1/stream");
        assertEquals(-1, refused.code);
        assertEquals("http://127.0.0.1:1/stream", refused.url);

        // A host that answers the status page with a sign-in page, then with an HTTP error.
        int[] status = {200};
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        host.createContext("/", exchange -> {
            byte[] body = "<html><body>Please sign in.</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        try {
            // The handler answers every path with the same page, so the returned url must be the
            // one given, even with its ";stream.mp3" path.
            String url = "http://127.0.0.1:" + host.getAddress().getPort() + "/live;stream.mp3";
            Result notStatus = stream(url);
            // A 200 answer that is not a status line gives -3, and a 404 gives -4.
            assertEquals(-3, notStatus.code);
            assertEquals(url, notStatus.url);
            status[0] = 404;
            assertEquals(-4, stream(url).code);
        } finally {
            // The server stops in finally, so its port is freed even when an assertion fails.
            host.stop(0);
        }
    }

    @Test
    public void tagTasksTakeTheYearFromTheDateWhenThereIsNoYear() throws Exception {
        // The host reads an asset's tags at its offset in the package.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio534401/morning_chime.ogg");
        // Every descriptor maps to "package@" plus its offset, so tags registered under that key
        // are found when the task passes the descriptor.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "package@" + offset);
        String asset = "package@" + fd.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        // No year tag is set, so "2019" must come from the date "2019-05-04"; the missing artist
        // must come back as "", not null.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "2019-05-04");
        Result result = new Result();
        new AssetInfoTask(result).execute(fd);
        new Host().runUntil(() -> result.done, 30000);
        assertEquals("Chime", result.metadata.title);
        assertEquals("", result.metadata.artist);
        assertEquals("2019", result.metadata.year);
    }

    @Test
    public void tagTasksGiveNullForAnUnreadableFile() {
        String broken = StubServer.BASE + "/audio/missing.ogg";
        // The key matches the data source the task sets for this url, so reading it throws
        // IllegalArgumentException. The test only checks that the metadata stays null once a
        // callback has come.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        Result error = new Result();
        new FileInfoTask(error).execute(broken);
        new Host().runUntil(() -> error.done, 30000);
        assertNull(error.metadata);
    }
}
