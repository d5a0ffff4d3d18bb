/*
 * Writes a published cache map to private storage on an IntentService worker, running in the
 * foreground while it does so. If AudioCacheService holds no map under the requested name, the
 * result is ERROR and the disk is not touched. AudioCacheUpdater also uses the static save helper,
 * and its class-wide lock lets only one write run at a time, whichever service starts it.
 */
package com.mivorio.dev603083.app975210;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService published under the FILENAME extra to the app's
 * private file of that name, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so a missing map and a failed write end with the same reply.
        String result = "com.mivorio.dev603083.app975210.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "com.mivorio.dev603083.app975210.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent send = new Intent(result);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra("com.mivorio.dev603083.app975210.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(send);
    }

    /**
     * Writes a map to the private file, one writer at a time and through a temporary file, so a
     * reader finds either the old or the new content.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // The temporary file sits in the same private folder, so the rename stays on one file
        // system.
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            map.save(out);
        }
        // A successful rename swaps in the whole new content in one step. On failure the temporary
        // file is removed and the old file is left as it was.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            temp.delete();
            throw new IOException("Unable to write " + filename);
        }
    }

    /** The notification of the cache's foreground services while they write. */
    static Notification notification(Context context) {
        // An ongoing notification with a sync icon and no timestamp, on the audio_cache channel.
        // This method does not create that channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
