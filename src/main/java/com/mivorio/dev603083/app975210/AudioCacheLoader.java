/*
 * Runs on an IntentService worker thread, which handles one load request at a time in the order
 * they arrive. The map is published before the broadcast goes out, so a receiver of LOADED can
 * fetch it from AudioCacheService by the echoed name. The broadcast itself never carries the map.
 */
package com.mivorio.dev603083.app975210;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file named by the FILENAME extra into a map, publishes it with
 * AudioCacheService.putCache under that name and then broadcasts LOADED (FILE_NOT_FOUND, ERROR),
 * echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FILENAME");
        // The reply is built before the file is touched, so every outcome carries the same
        // FILENAME and MERGE_AND_DELETE extras. A request without MERGE_AND_DELETE echoes false.
        Intent send = new Intent();
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra("com.mivorio.dev603083.app975210.extra.FILENAME", filename);
        send.putExtra("com.mivorio.dev603083.app975210.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev603083.app975210.extra.MERGE_AND_DELETE", false));
        // getFileStreamPath resolves the name inside the app's private files folder.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            send.setAction("com.mivorio.dev603083.app975210.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                AudioCacheService.putCache(filename, read(file));
                send.setAction("com.mivorio.dev603083.app975210.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException e) {
                e.printStackTrace();
                send.setAction("com.mivorio.dev603083.app975210.AudioCacheLoader.broadcast.ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(send);
    }

    /** A map of the entries that a cache file holds. */
    static AudioCacheMap read(File file) throws IOException {
        // A fresh map with no removal listener, so it holds only what load reads from this file.
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = new FileInputStream(file)) {
            map.load(in);
        }
        return map;
    }
}
