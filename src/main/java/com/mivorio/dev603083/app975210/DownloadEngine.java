/*
 * Opens an HTTP connection with 30-second timeouts, rejects non-2xx answers and listed MIME types,
 * then streams the body into the part file while reporting progress. setTotalBytes is called once
 * before any onProgress call, and each onProgress call both reports the count and can stop the
 * download. Only after the last onProgress call declines to stop is the part file renamed to the
 * target. The finally block always disconnects, and on every other path it deletes the part file.
 */
package com.mivorio.dev603083.app975210;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a file over HTTP(S) for FileDownloader. The bytes go to a ".part" file beside the
 * target, which becomes the target only when the download is complete, so a failed or cancelled
 * download leaves nothing behind.
 */
public final class DownloadEngine {

    /**
     * Its methods are called on the thread that calls download, in order: setTotalBytes,
     * getProgressInterval, then onProgress repeatedly.
     */
    public interface ProgressCallback {
        /** How many bytes pass between two progress calls. */
        int getProgressInterval();

        /** Called with the bytes so far; returns true to stop the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadEngine() {
    }

    /**
     * Fetches fromUri into file. Throws an IOException when the server answers with an error
     * status or with one of the unacceptable MIME types; returns quietly when the callback stops it.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // The part file sits beside the target, so /x/a.mp3 is written first as /x/a.mp3.part and
        // renamed within the same directory.
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is folded on both sides, so "Text/HTML;
                // charset=UTF-8" matches a listed "text/html".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (type.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                    }
                }
            }
            // An unknown length comes back as -1 and is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            int interval = callback.getProgressInterval();
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // A report is made once at least interval bytes have arrived since the last
                    // one. With an interval of 65536 and full 8192-byte reads, every eighth read
                    // reports.
                    if (bytes - reported >= interval) {
                        reported = bytes;
                        if (callback.onProgress(bytes)) {
                            // Returning here leaves complete false, so the finally block removes
                            // the partial file.
                            return;
                        }
                    }
                }
            }
            // The final report carries the full count, so the callback sees the end and can still
            // stop before the target is replaced.
            if (callback.onProgress(bytes)) {
                return;
            }
            // Any existing target is deleted before the rename. If that delete or the rename
            // fails, an IOException is thrown and the part file is removed in the finally block.
            if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}
