/*
 * A callback with one method, which receives a cache key and the CacheState just set for it.
 */
package com.mivorio.dev603083.app975210;

/**
 * Told of every status set in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
