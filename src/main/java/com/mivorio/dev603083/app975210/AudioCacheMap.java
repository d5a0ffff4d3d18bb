/*
 * Keeps the per-track records in one HashMap guarded by the object's own monitor. Reads hand out
 * copies or plain values rather than the stored items. Every setter creates the entry on first
 * touch, so setting any field of an unknown key adds that key. save and load round-trip the map as
 * a count followed by fixed-order records. merge folds a newer map in and deletes superseded files
 * outside the lock.
 */
package com.mivorio.dev603083.app975210;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries: track URI to CacheItem. Safe to use from several threads; the
 * listeners are called outside the map's lock.
 */
public class AudioCacheMap {

    public interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public FileRemovalListener removalListener;
    public StatusListener statusListener;

    /**
     * Guarded by this: every access goes through a synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /** The entry of a key, made when missing. Callers hold the lock. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        // Because a missing entry is created, any setter makes contains return true for that key
        // afterwards.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        // Only the write is locked. The listener runs after the monitor is released, so a slow
        // listener does not hold up other threads using the map.
        synchronized (this) {
            entry(key).state = state;
        }
        // The field is read once, so a listener cleared from another thread between the check and
        // the call is never dereferenced as null.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // A key with no entry reports NONE rather than null.
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** Whether the key has an entry whose copy was downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The path of a remote track's downloaded copy as the pages' shared cache file
     * ("audio_cache.dat") lists it, or null when it lists none.
     */
    static String getKeptCopy(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return cache != null && cache.isCached(uri) ? cache.getFilePath(uri) : null;
    }

    /** The path of the key's copy, "" if the key has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.fileName;
    }

    public synchronized void setFilePath(String key, String path) {
        entry(key).fileName = path;
    }

    /** Where a copy of the URI goes: its last path segment, prefixed by the URI's hash. */
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Covers URIs that end in a slash or have no path, where the last segment is null or
        // empty.
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The hex hash keeps different URIs with the same file name apart. Any character other
        // than a letter, digit, dot, underscore or dash becomes an underscore. For example, a last
        // segment of "a b.mp3" becomes the hash, then "_a_b.mp3".
        name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** The folder of the downloaded copies, in the app's folder on the external storage. */
    public String getDirectory() {
        // Needs no Context. Nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    /**
     * Takes in the entries of another, newer map: its entries replace these, but a downloaded copy
     * known here stays unless the other knows one too. A copy so replaced at another path is
     * deleted and the removal listener told.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. The two monitors are never held together, so two maps merging into each other
        // cannot deadlock.
        synchronized (other) {
            newer = new HashMap<>();
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                newer.put(e.getKey(), e.getValue().copy());
            }
        }
        Map<String, String> removed = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : newer.entrySet()) {
                CacheItem item = e.getValue();
                // Every newer entry replaces the old one. Only the downloaded flag and the path
                // can be carried back from the old item.
                CacheItem old = items.put(e.getKey(), item);
                if (old != null && old.downloaded) {
                    // Example: old is downloaded at /x and newer is not downloaded. The stored
                    // entry keeps newer's state and progress but is marked downloaded at /x.
                    if (!item.downloaded) {
                        item.downloaded = true;
                        item.fileName = old.fileName;
                    } else if (!old.fileName.equals(item.fileName) && new File(old.fileName).exists()) {
                        removed.put(e.getKey(), old.fileName);
                    }
                }
            }
        }
        // Deletion and listener calls run after the lock is released, so disk work does not block
        // other users of the map. success is false when delete fails.
        for (Map.Entry<String, String> e : removed.entrySet()) {
            boolean success = new File(e.getValue()).delete();
            FileRemovalListener listener = removalListener;
            if (listener != null) {
                listener.onFileRemoved(e.getKey(), e.getValue(), success);
            }
        }
    }

    /** A copy of the key's entry, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers get a copy, so changing it does not change the map.
        return item == null ? CacheItem.empty() : item.copy();
    }

    /** Writes the entries to a stream (AudioCacheSaver). */
    public synchronized void save(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Record layout: the entry count, then for each entry its key, downloaded flag, file name,
        // state name and progress. load reads the same order, so the two methods must change
        // together.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.fileName);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        // Flushes but does not close the stream; the caller owns it.
        data.flush();
    }

    /** Reads entries written by save (AudioCacheLoader); an unknown state is an IOException. */
    public synchronized void load(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Records are merged into what the map already holds. Keys missing from the file stay, and
        // listed keys are overwritten field by field.
        for (int n = data.readInt(); n > 0; n--) {
            CacheItem item = entry(data.readUTF());
            item.downloaded = data.readBoolean();
            item.fileName = data.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                // Wrapped so callers handle a single exception type. Entries read before the bad
                // record stay in the map.
                throw new IOException(e);
            }
            item.progress = data.readInt();
        }
    }
}
