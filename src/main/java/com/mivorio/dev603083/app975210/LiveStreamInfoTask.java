/*
 * Runs in the background. It builds the status URL, fetches it with 15-second timeouts, reads the
 * whole body and parses it with ShoutcastInfo.parse. The url and errorCode fields carry the
 * lookup's state from doInBackground to onPostExecute on the main thread, which uses them to
 * choose between onComplete and onError.
 */
package com.mivorio.dev603083.app975210;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast v1 server, executed with the stream's URL:
 * the status page is /7.html on the stream's scheme, host and port.
 */
public class LiveStreamInfoTask extends AudioInfoTask<String, ShoutcastInfo> {

    private static final int TIMEOUT_MILLIS = 15000;

    private final LiveStreamInfoCallback callback;
    private String url;
    /**
     * Stays 0 on success. Set to -1, -3 or -4 before each null result.
     */
    private int errorCode;

    public LiveStreamInfoTask(LiveStreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Only scheme, host and port are kept, so a stream on port 8000 at path /stream gives
            // port 8000 at /7.html. A URL with no port keeps -1, which means the scheme's default
            // port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 serves the status line to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 gives -4.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -4;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The loop stops on -1 and also on a zero-length read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8. A null parse means the page had no status line, which
            // gives -3.
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                errorCode = -3;
            }
            return info;
        } catch (IOException e) {
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null info always comes with a set errorCode, because every null return above sets one
        // first.
        if (info != null) {
            callback.onComplete(info);
        } else {
            callback.onError(url, errorCode);
        }
    }
}
