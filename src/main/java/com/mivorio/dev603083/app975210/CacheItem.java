/*
 * Holds one track's cache record: whether a local copy exists, where it is, its cache or playback
 * state, and the saved position. copy() gives a separate record with the same four values.
 */
package com.mivorio.dev603083.app975210;

/**
 * What the audio cache knows of one track, keyed by its URI in an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Whether a downloaded copy is kept at fileName. */
    public boolean downloaded;
    /** The full path of the local copy, "" if none was made. */
    public String fileName = "";
    /**
     * A new record starts at NONE, with no copy and a progress of 0.
     */
    public CacheState state = CacheState.NONE;
    /** The saved playback position in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so changes to the copy's fields leave this record as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
