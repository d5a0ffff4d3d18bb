/*
 * Keeps an in-memory map of cached audio items keyed by download URI, tied to one named cache
 * file, and coordinates separate downloader, loader, saver and updater services through local
 * broadcasts. Callers reach it through the binder or through start intents, and startDownload
 * sends a request to FileDownloader while keeping the service in the foreground. Each result
 * broadcast updates the item status, which stamps lastChangeTime and is re-broadcast under this
 * service's own actions. Shared counters and names tie the flows together: activeDownloads and
 * pendingDownloads track downloads in flight, and currentFileName, loadingFileName, savingFileName
 * and queuedFileName gate loads and saves. When the last download ends, the map is saved if it
 * changed since the last acknowledged save, and the foreground notification is removed.
 */
package com.mivorio.dev603083.app975210;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The same instance serves bound clients through the binder returned by onBind and started callers
 * through the actions in onStartCommand. Both paths end in the AudioCacheApi methods below.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles FileDownloader broadcasts. An event counts as this service's when its
     * AUDIO_CACHE_FILENAME extra equals currentFileName or its URI is already a key in the current
     * map. Events for other cache files are handed to AudioCacheUpdater so they are recorded in
     * their own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean decrement;
            String action = intent.getAction();
            boolean currentOk = false;
            String accessFileName = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.AUDIO_CACHE_FILENAME");
            // A null or different file-name extra leaves currentOk false. A download started
            // before setCurrentFile switched files still carries the old name.
            if (accessFileName != null && accessFileName.equals(currentFileName)) {
                currentOk = true;
            }
            // The URI may already be pending from startDownload. Because the set ignores
            // duplicates, adding it again changes nothing, and activeDownloads is not touched
            // here.
            if ("com.mivorio.dev603083.app975210.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentOk || cache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.TO_PATH");
                        // setStatus fires statusListener, which stamps lastChangeTime and sends
                        // STATUS_CHANGE before the DOWNLOADING re-broadcast below.
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        addPending(key);
                        Intent send = new Intent();
                        send.setAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.DOWNLOADING");
                        send.addCategory(Intent.CATEGORY_DEFAULT);
                        send.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", key);
                        send.putExtra("com.mivorio.dev603083.app975210.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(send);
                    }
                }
            }
            if ("com.mivorio.dev603083.app975210.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentOk || cache.contains(key)) {
                        String localPath = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.TO_PATH");
                        // Both updates go through the map. The status change stamps
                        // lastChangeTime, so the saveIfChanged call below writes the new state.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, so a failed autoplay never blocks
                        // the bookkeeping that follows.
                        if (intent.getBooleanExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // The decision is read before the key is removed from pendingDownloads.
                        // Removing it first would make isPending false and leave activeDownloads
                        // too high, which would keep the service in the foreground.
                        if (currentOk || isPending(key)) {
                            decrement = true;
                        } else {
                            decrement = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when it empties. isPending and addPending both
                            // accept a null set.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, localPath);
                        if (decrement) {
                            // The counter is clamped at zero. When it reaches zero the map is
                            // saved if it changed, and stopForeground(true) removes the download
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This block also runs when the key was found in the current map under a
                    // different file name, so such an event updates both the in-memory map and its
                    // own file.
                    if (!currentOk) {
                        // The download belongs to another cache file, so record it there.
                        String path = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.TO_PATH");
                        // The forwarding needs a non-empty file name, key and path. Otherwise the
                        // event is dropped.
                        if (!(accessFileName == null || accessFileName.length() <= 0 || key == null || key.length() <= 0 || path == null || path.length() <= 0)) {
                            Intent updaterIntent = new Intent("com.mivorio.dev603083.app975210.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so AudioCacheUpdaterReceiver can fire autoplay
                                // when the update is saved.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUDIO_CACHE_FILENAME", accessFileName);
                            updaterIntent.putExtra("com.mivorio.dev603083.app975210.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev603083.app975210.extra.PATH", path);
                            // The updater is started as a foreground service. Its SAVED, CANCELLED
                            // and ERROR results come back through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }

            // Shared by the PROGRESS, CANCELLED and ERROR branches below.
            String key;
            String path;
            if ("com.mivorio.dev603083.app975210.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentOk || cache.contains(key))) {
                    long current = intent.getLongExtra("com.mivorio.dev603083.app975210.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev603083.app975210.extra.TOTAL_BYTES", 0L);
                    path = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.TO_PATH");
                    // Only the last path segment is shown. For example, "/files/audio/track.mp3"
                    // gives "track.mp3". A path with no '/' is searched for '\\' instead, and a
                    // path with neither is shown whole.
                    String display = "";
                    if (path != null) {
                        display = path;
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            display = path.substring(index + 1);
                        }
                    }
                    // The builder is shared, so this content text stays on the notification until
                    // startDownload resets it to an empty string.
                    Notification notification = getNotificationBuilder()
                            .setContentText(display)
                            .setProgress(
                                    (int)total,
                                    (int)current,
                                    false
                                    ).build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(
                            R.id.audio_download_notification, notification
                    );
                }
                return;
            }
            // The status is set only for keys that belong to this map. The counter is released
            // only for downloads this service started or adopted as pending. No cancellation
            // broadcast goes to clients.
            if ("com.mivorio.dev603083.app975210.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentOk || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }
                    if (currentOk || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // A missing or empty message produces the generic error with an empty FILE extra.
            // Otherwise the message itself is carried under the FILE extra.
            if ("com.mivorio.dev603083.app975210.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentOk || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.ERROR_MESSAGE");
                    if (message == null || message.length() <= 0) {
                        AudioCacheService.this.sendError();
                    } else {
                        Intent send = new Intent();
                        send.setAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.ERROR");
                        send.addCategory(Intent.CATEGORY_DEFAULT);
                        send.putExtra("com.mivorio.dev603083.app975210.extra.FILE", message);
                        broadcastManager.sendBroadcast(send);
                    }
                }
                // Also when the key left the current map, so its count is given back.
                if (key != null && key.length() > 0 && (currentOk || isPending(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, and only for the file named in savingFileName. Every
     * outcome clears savingFileName and then starts loading queuedFileName when one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app975210.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String accessFileName = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FILENAME");
                // Only the save started by startSave is acknowledged. Setting lastSaveTime to its
                // start makes hasChanged false until a status change after that start.
                if (accessFileName != null && accessFileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcastSaved = new Intent();
                    broadcastSaved.setAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.SAVED");
                    broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaved.putExtra("com.mivorio.dev603083.app975210.extra.FILENAME", accessFileName);
                    broadcastManager.sendBroadcast(broadcastSaved);
                    // Clearing the name lets startSave accept this file again, since startSave
                    // refuses a file equal to savingFileName.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app975210.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String accessFileName = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FILENAME");
                if (accessFileName != null && accessFileName.equals(savingFileName)) {
                    // lastSaveTime is left unchanged here, so hasChanged stays true and the next
                    // saveIfChanged tries the save again.
                    AudioCacheService.this.broadcastCancelled(accessFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app975210.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String accessFileName = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FILENAME");
                if (accessFileName != null && accessFileName.equals(savingFileName)) {
                    // As with cancellation, the save is not acknowledged, so the unsaved changes
                    // are still reported by hasChanged.
                    sendError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. Results flagged MERGE_AND_DELETE come from
     * preloadCache and fold another file into the current map. Results without the flag come from
     * loadFile and are accepted only for currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev603083.app975210.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev603083.app975210.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // The current file is never merged into itself. If no map is registered
                        // under the name, nothing changes and no LOADED broadcast is sent.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    // Attaching this service's listeners lets status changes and
                                    // removals in the adopted map reach the broadcasts and
                                    // lastChangeTime.
                                    cache.removalListener = AudioCacheService.this.mapDeleteListener;
                                    cache.statusListener = AudioCacheService.this.statusListener;
                                    // The in-memory entries are merged into the loaded map, which
                                    // then becomes current and is registered under
                                    // currentFileName. From then on, the other file's entries are
                                    // saved as part of the current file.
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        cache.merge(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cache;
                                    AudioCacheService.putCache(currentFileName, AudioCacheService.this.cache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The merged file is deleted in the background and the
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public final void onComplete(boolean deleted) {
                                                    // The merged file is gone either way; nothing else to do.
                                                }
                                            }
                                    ).execute(new String[]{path});
                                }
                                // Marking the name stops preloadCache from requesting it again.
                                // Dropping its registry entry leaves only the current file's entry
                                // pointing at the merged map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping lastChangeTime makes hasChanged true, so the next
                            // saveIfChanged writes the merged entries to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                        return;
                    }
                    if (filename.equals(currentFileName)) {
                        // The map registered by the load absorbs the entries held in memory. If
                        // none is registered, switchCache creates one and calls loadFile, which
                        // does nothing here because loadingFileName still equals this name until
                        // it is cleared below.
                        switchCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app975210.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FILENAME");
                // Only the load started by loadFile is reported. Preload cancellations are
                // ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev603083.app975210.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FILENAME");
                // A missing preload file is marked so it is not requested again, and no error is
                // sent. A missing regular load reports the generic error.
                if (intent.getBooleanExtra("com.mivorio.dev603083.app975210.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    sendError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev603083.app975210.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FILENAME");
                // Errors in merge mode are dropped without marking the file, so a later
                // preloadCache asks for it again.
                if (!intent.getBooleanExtra("com.mivorio.dev603083.app975210.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests that FileDownloaderReceiver forwards for
     * other cache files. Only keys still pending here release a unit of activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app975210.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending;
                    String path = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }
                    // Read before removal, for the same reason as in the DOWNLOADED branch:
                    // removing the key first would hide that it was pending.
                    if (isPending(key)) {
                        isPending = true;
                    } else {
                        isPending = false;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Clients learn of the finished download only once the other file has been
                    // updated.
                    broadcastDownloaded(key, path);
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app975210.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error only release the pending count. Clients get no broadcast
                // from these branches.
                String key = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app975210.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Process-wide registry from cache file name to map, created on first put. Being static, it
     * outlives any one service instance. It is the only place startSave leaves the map for a file
     * being saved.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry, and a null or empty key is ignored. The inner null check
     * always passes after the lazy creation.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration depends on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * An empty value means no file has been chosen yet. In that case setCurrentFile merges instead
     * of saving the old map first.
     */
    private String currentFileName = "";
    /**
     * Stamped by statusListener on every status change and by successful loads. hasChanged
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the load in flight. loadFile refuses to start the same name twice while it is set,
     * and the loader receiver matches results against it.
     */
    private String loadingFileName;
    private String queuedFileName = "";
    /**
     * Name of the save in flight. Saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Taken when the save starts rather than when it finishes, so changes made while the save runs
     * still count as unsaved afterwards.
     */
    private long saveStartTime;
    /**
     * Incremented only in startDownload and decremented once per finished, cancelled or failed
     * download that is pending or tagged with the current file. The service stays in the
     * foreground while it is above zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs of downloads in flight. The field is null whenever the set is empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast when
     * non-null.
     */
    private StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Saves to currentFileName only when a status change or load happened after the last
     * acknowledged save start.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFileName, cache);
        }
    }

    /**
     * Stores a flag named "notfound_" plus the file name in the private preferences that
     * preloadCache reads. A null or empty name writes nothing, and apply writes the change
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences prefs = null;
        if (filename != null && filename.length() > 0) {
            prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                edit.apply();
            }
        }
    }

    /**
     * The intent carries only the file name, so the map travels to the save only through the
     * registry entry made here. A second request for the same name is refused while the first
     * runs. A request for another name replaces savingFileName: if A is being saved and B is
     * requested, the later SAVED for A no longer matches and is ignored.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            intent.putExtra("com.mivorio.dev603083.app975210.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(
                    this, intent
            );
        }
    }

    /**
     * A map already registered for the file is reused with this service's listeners attached. When
     * merge is true, the in-memory entries are merged into it. Otherwise a new map, holding the
     * in-memory entries when merge is true, is registered and its file is loaded.
     */
    private void switchCache(String filename, boolean merge) {
        // A map found here was registered earlier by putCache, either by startSave, by
        // setCurrentFile, or by a previous switch.
        AudioCacheMap c = AudioCacheService.getCache(filename);
        if (c != null) {
            c.removalListener = mapDeleteListener;
            c.statusListener = statusListener;
            if (merge) {
                // Skips merging when the registered map is already the current one, which would
                // merge a map into itself.
                if (cache != null && c != cache) {
                    c.merge(cache);
                }
            }
            cache = c;
        } else {
            // The old map is kept aside so its entries can be merged into the new one before the
            // new one is registered.
            AudioCacheMap held = cache;
            cache = new AudioCacheMap(mapDeleteListener);
            cache.statusListener = statusListener;
            if (merge && held != null) {
                cache.merge(held);
            }
            // Registered before loadFile so the name already resolves to this map while the load
            // runs.
            AudioCacheService.putCache(filename, cache);
            loadFile(filename);
        }
        // Set last. The LOADED result compares against currentFileName when it arrives, and by
        // then the name is already in place.
        currentFileName = filename;
    }

    /**
     * For example, with lastChangeTime 1000 and a save started at 900, acknowledging that save
     * sets lastSaveTime to 900, so the result is still true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so text set by one caller persists for the next. The "audio_cache"
     * channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * This listener must stay declared above the cache field, because field initializers
     * run in textual order and the map constructed there receives this listener as its removal
     * listener.
     */
    private AudioCacheMap.FileRemovalListener mapDeleteListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public final void onFileRemoved(String key, String path, boolean success) {
            // Success is announced with a DELETED broadcast. Failure sends an error whose message
            // is formatted with the file path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(
                        key, getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };
    /**
     * Package-private, and replaced by switchCache and by loader merges. It is null after
     * onDestroy. The statusListener field below is still null when this initializer runs, which is
     * why onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(mapDeleteListener);
    /**
     * Every status change in the attached map stamps lastChangeTime, so a save is due, and sends
     * STATUS_CHANGE with the state's enum name under STATUS and the key under FILE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev603083.app975210.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev603083.app975210.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * The FILE extra is an empty string, so receivers cannot tie this error to an item.
     */
    final void sendError() {
        Intent err = new Intent();
        err.setAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.ERROR");
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra("com.mivorio.dev603083.app975210.extra.FILE", "");
        broadcastManager.sendBroadcast(err);
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading. A matching queued name is
     * cleared because this request covers it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev603083.app975210.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * After onDestroy the map is null and progress updates are dropped.
     */
    @Override
    public final void updateProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void updateStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Sent both for downloads into the current map and, through the updater receiver, for
     * downloads recorded in another file.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev603083.app975210.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started. It
     * returns false for a null or empty URI, a null map, or caching disabled in CacheSettings.
     */
    @Override
    public final boolean startDownload(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            // A cached entry whose file is missing from disk falls through and is downloaded
            // again. force skips this check entirely.
            if (!force && cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    Intent check = new Intent();
                    check.setAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.ALREADY_IN_CACHE");
                    check.addCategory(Intent.CATEGORY_DEFAULT);
                    check.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", uri);
                    check.putExtra("com.mivorio.dev603083.app975210.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(check);
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before startForeground. Every true return that starts a download adds
                // exactly one unit, which a later DOWNLOADED, CANCELLED or ERROR result, or an
                // updater result, gives back.
                activeDownloads++;
                startForeground(
                        R.id.audio_download_notification, notification
                );
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The cache directory is created if absent before a new file path is assigned for
                // this URI.
                new File(cache.getDirectory()).mkdirs();
                cache.setFilePath(uri, cache.createFilePath(uri));
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.TO_PATH", cache.getFilePath(uri));
                downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", autoplay);
                // Tags the request with the file active now, so FileDownloaderReceiver can tell
                // later whether the result belongs to this map or to an earlier file.
                downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.OVERWRITE", false);
                // An HTML response is listed as unacceptable, so a server error page is not saved
                // as audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev603083.app975210.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
                // Marked pending so a repeated request returns true early instead of starting a
                // second download.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String key, String path) {
        Intent send = new Intent();
        send.setAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.DELETED");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", key);
        send.putExtra("com.mivorio.dev603083.app975210.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(send);
    }

    /**
     * A null name throws on length(), and an empty name does nothing. Names flagged by
     * markNotFound and the current file are skipped. Otherwise the loader is asked to merge the
     * file into the current map and then delete it.
     */
    @Override
    public final void preloadCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev603083.app975210.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev603083.app975210.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app975210.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev603083.app975210.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Choosing the same file does nothing. The first choice merges entries gathered before any
     * file was set into the chosen file's map. Any later choice registers and saves the old map,
     * then switches without merging, so the old entries stay in the registry under their own name.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                } else {
                    putCache(currentFileName, cache);
                    saveFile(currentFileName);
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * The keys are download URIs.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * A plain download with no forced re-download and no autoplay.
     */
    @Override
    public final boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and the status is not changed here. The
     * downloader's CANCELLED broadcast later sets CANCELLED and releases the pending count.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev603083.app975210.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev603083.app975210.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev603083.app975210.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, caching is disabled, or the item is
     * not cached. Otherwise it returns true before any deletion finishes, including when the
     * stored path is empty and nothing changes.
     */
    @Override
    public final boolean deleteCached(String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !CacheSettings.isCacheEnabled() || !cache.isCached(uri)) {
            return false;
        }
        final String path = cache.getFilePath(uri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // Deletion runs in the background. The entry is reset to not downloaded with
                // status READY only after the file is gone.
                new FileDeleteTask(
                        new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastError(
                                            uri, getString(R.string.unable_to_delete_file, path)
                                    );
                                }
                            }
                        }
                ).execute(new String[]{path});
            } else {
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * After onDestroy these lookups return an empty item, false, or an empty path.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasEntry(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app975210.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app975210.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The low-importance channel is hidden on the lock screen and has no badge, lights or
     * vibration. The null checks on each receiver mean a repeated onCreate on the same instance
     * registers nothing twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY map is replaced with a fresh one, so status changes are
        // never written into the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapDeleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app975210.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev603083.app975210.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev603083.app975210.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app975210.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev603083.app975210.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app975210.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A null in-flight name is reset to empty, so startSave and loadFile compare
                // against a string.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app975210.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev603083.app975210.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app975210.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev603083.app975210.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app975210.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered before the final save, so its result is never seen here.
     * savingFileName is cleared first, so startSave does not refuse the current file because of a
     * save still in flight.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay reachable through the static registry, so its listeners are cleared to
        // stop it calling back into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every command returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it unless a new start arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename;
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev603083.app975210.AudioCache.action.START")) {
            // Starting only needs the service to be running.
        } else if (action.equals("com.mivorio.dev603083.app975210.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given. With
            // ONLY_IF_CHANGED set, the save is skipped unless hasChanged is true.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            if (!intent.getBooleanExtra("com.mivorio.dev603083.app975210.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev603083.app975210.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev603083.app975210.AudioCache.action.SET_ITEM")) {
            // This action is accepted but does nothing.
        } else {
            if (action.equals("com.mivorio.dev603083.app975210.AudioCache.action.DOWNLOAD")) {
                // The OVERWRITE extra is passed as force, so true re-downloads even a file that is
                // already on disk.
                startDownload(
                        intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FROM_URI"),
                        intent.getBooleanExtra("com.mivorio.dev603083.app975210.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY_INTENT")
                );
            } else if (action.equals("com.mivorio.dev603083.app975210.AudioCache.action.DELETE")) {
                deleteCached(
                        intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FROM_URI")
                );
            }
        }
        return Service.START_NOT_STICKY;
    }

    private void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * ArraySet ignores duplicate URIs. The set is created on the first add after being dropped
     * when empty.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
