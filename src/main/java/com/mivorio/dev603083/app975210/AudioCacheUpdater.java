/*
 * Marks one track as downloaded in a named cache file and writes the file back, working in the
 * foreground on an IntentService worker. It prefers the map AudioCacheService holds under that
 * name, so a loaded map and its file stay in step. Otherwise it reads the file, or starts an empty
 * map when the file is missing. The write goes through AudioCacheSaver.save, which runs one write
 * at a time.
 */
package com.mivorio.dev603083.app975210;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use (SET_DOWNLOADED: KEY
 * downloaded at PATH, in AUDIO_CACHE_FILENAME) and saves that file, then broadcasts SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action does nothing and sends no broadcast.
        if (!"com.mivorio.dev603083.app975210.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.KEY");
        Intent send = new Intent("com.mivorio.dev603083.app975210.AudioCacheUpdater.broadcast.ERROR");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply copies every request extra, so a receiver learns which key, path and file the
        // result is about.
        send.putExtras(intent);
        // The map in memory if that file is still known, else the file's content.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) {
                File file = getFileStreamPath(filename);
                // A missing file starts an empty map, so the first finished download creates the
                // file.
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            }
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev603083.app975210.extra.PATH"));
            map.setDownloaded(key, true);
            // All three fields are set on the same map before the single save. setStatus also
            // notifies that map's statusListener, if it has one.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            send.setAction("com.mivorio.dev603083.app975210.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(send);
    }
}
