/*
 * Declares what a bound client can do with the audio cache, keyed by track URI: read an entry's
 * copy, path and status, start, queue and cancel downloads, delete copies, and pick or preload a
 * cache file.
 */
package com.mivorio.dev603083.app975210;

import android.app.PendingIntent;

/**
 * What a bound client asks of the audio cache (AudioCacheService).
 */
public interface AudioCacheApi {

    void updateProgress(String uri, int progress);

    void updateStatus(String uri, CacheItem.CacheState status);

    void setDownloaded(String uri, boolean downloaded);

    boolean startDownload(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    void preloadCache(String filename);

    void setCurrentFile(String filename);

    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCached(String uri);

    CacheItem getItem(String uri);

    boolean hasEntry(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);
}
