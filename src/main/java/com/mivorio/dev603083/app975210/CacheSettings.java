/*
 * Reads the external storage state to decide whether kept copies count and whether new downloads
 * may start.
 */
package com.mivorio.dev603083.app975210;

import android.os.Environment;

/**
 * Whether the storage that holds the downloaded copies can be used.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The storage can be read: kept copies count, and the cache takes downloads and deletes. */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        // Read-only media count as enabled here, so isCacheEnabled can be true while canDownload
        // is false.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** The storage can be written, so queued downloads may be started again. */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
