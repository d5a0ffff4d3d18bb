/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome through local broadcasts. A load reads a file through Playlist.PlaylistLoader, rejects
 * it when it is older than a maximum age, and stores the result in the static currentPlaylist. An
 * expand rebuilds that current playlist from four string-array resources and can then save it.
 * Each step records a PlaylistStatus in a volatile field and also in shared preferences, so the
 * static status checks can read it without a service instance. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread
 * then checks.
 */
package com.mivorio.dev603083.app975210;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports the
 * results through local broadcasts.
 */
public class Audio534405_PlaylistManager extends IntentService {

    /**
     * The extra keys use a different prefix from the action and broadcast names, so senders and
     * receivers must use these constants rather than rebuild the strings.
     */
    private static final String PREFS_NAME = "com.mivorio.dev603083.app975210.Audio534405.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev603083.app975210.PlaylistManager.";

    /**
     * Sends the results as local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Loads and saves the playlist
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Expands the playlist
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Most recent status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent;
     * volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;

    public Audio534405_PlaylistManager() {
        super("Audio534405_PlaylistManager");
    }

    /**
     * Only builds the intent; the caller still has to pass it to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio534405_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the staleness check off, because loadPlaylist applies it only
        // when the value is above zero. Without this extra, onHandleIntent would fall back to one
        // day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    /** The current playlist. Stored in the service level */
    private static Playlist currentPlaylist;

    /**
     * Load a playlist
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Expand a playlist
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Save a playlist to a file
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Cancel in-progress work
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * We couldn't load, expand or save the file
     */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Broadcast message indicating a playlist has been loaded successfully
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * The loaded and expanded broadcasts carry the playlist id. The saved broadcast carries the
     * filename. The not-loaded broadcast carries the status name and the filename.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Filename of where the playlist should load from or save to
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * If the file is older than this, the loaded playlist is treated as stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Resource ID of the string array of files
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Resource ID of the string array of titles
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Resource ID of the string array of descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the string array of track types
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * ID of the playlist
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Whether the playlist should be saved after it has been expanded
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Get the last saved playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
                        .name());
                // valueOf throws IllegalArgumentException if the stored string is not a constant
                // name; setStatus only ever writes name() values.
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The field is static, so a playlist set here is the one a later expand or save request works
     * on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio534405_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns null on cancel or failure, on a stale file, on a missing file or on an I/O error.
     * Each of these, except cancel or failure, records its own status. The time is taken before
     * loading, so the time spent loading does not count toward the age. Example: with a maximum
     * age of 86,400,000 ms and a file stamped 25 hours earlier, age is 90,000,000, which gives
     * STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist play = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return play;
        }

        try {
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // No status is set here, so it stays LOADING. The caller then reports either a cancel
            // or a not-loaded broadcast carrying LOADING.
            if (playlistLoader.isCancelled() == true || playlistLoader.hasFailed() == true) {
                // loading was cancelled or failed
                return play;
            }
            long age = now - playlistLoader.timestamp;
            // A negative age, where the file's timestamp is later than now, is also treated as
            // stale.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                // file is too old
                setStatus(PlaylistStatus.STALE);
            } else {
                play = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(play);
            }
        } catch (FileNotFoundException fetchException) {
            // This catch must stay before the IOException catch, since FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return play;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if we are in the middle of expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Like the other checks, this reads the persisted status, so it reflects the last
        // setStatus call even when no instance is available.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if we are in the middle of saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if we are in the middle of loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is being destroyed
     */
    @Override
    public void onDestroy() {
        // The loader field is also used for saving, so it is not cancelled while a save is in
        // progress.
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                    && ((playlistLoader.isRunning() == true) || (playlistLoader.isPending() == true))) {
            // load in progress
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expansion that is running or pending is cancelled so the worker can stop early.
        if ((playlistExpander != null) && ((playlistExpander.isRunning() == true) || (playlistExpander.isPending() == true))) {
            // expansion in progress
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent; nothing is done for it.
        if (intent == null) {
            return;
        }

        // Stays null for loads, so their error broadcasts carry no playlist id extra.
        String playlistId = null;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // load a playlist from a file
            setStatus(PlaylistStatus.LOADING);
            String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
            // The default, 60 * 60 * 24 * 1000 = 86,400,000 ms (one day), applies only when the
            // extra is absent.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
            // A null filename still gets an error broadcast, but without a filename extra.
            if ((baseFilename == null) || ("".equals(baseFilename) == true)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(baseFilename, playlistId);
                return;
            }
            Playlist play = null;

            play = loadPlaylist(baseFilename, maxAgeMillisecs);

            // The cancel check also looks at an expander left over from an earlier request. A
            // cancel is reported even if the load itself succeeded.
            if (cancelled == true
                    || (playlistLoader != null && playlistLoader.isCancelled() == true)
                    || (playlistExpander != null && playlistExpander.isCancelled() == true)) {
                // the work was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(baseFilename, playlistId);
                return;
            }

            if (play != null) {
                if (play != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist sees the new playlist.
                    currentPlaylist = play;
                    broadcast.putExtra(EXTRA_FILENAME, baseFilename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, play.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // load failed
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Here status is NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the loader was
                // cancelled or failed.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, baseFilename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist play = null;
            // The shared static is copied into a local once, so the rest of this request uses one
            // playlist.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            // Each of the four extras defaults to 0 and must name an existing string-array
            // resource for getStringArray to return.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this test. In that case savePlaylist later rejects it and
            // reports ERROR_SAVING.
            if (("".equals(baseFilename) == false)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }
            // Checked before any resource work so that a cancelled service does no expansion.
            if (cancelled == true) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // fill the playlist's tracks from the string array resources
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        // The metadata is copied from the current playlist, and the tracks come
                        // from the four arrays.
                        expander.artist = playlist.artist;
                        expander.website = playlist.website;
                        expander.description = playlist.description;
                        expander.image = playlist.image;
                        play = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancelled expander takes precedence even when a playlist was built.
            if ((playlistExpander != null) && (playlistExpander.isCancelled() == true)) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (play != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told first; currentPlaylist is then replaced and the expanded
                // broadcast is sent.
                AudioService.onPlaylistExpanded(play);

                if (play != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = play;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, play.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // This saves the newly built playlist, so the status moves from EXPANDED to
                // SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding == true) {
                    savePlaylist(play, baseFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; if none is, the result is ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), baseFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Handles cancel requests as soon as they arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy with earlier work. The intent is still queued by super, and
        // onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // stop any work in progress
            if (playlistLoader != null) {
                // load in progress
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ((playlistExpander != null)) {
                // expansion in progress
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast. Success ends in SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist play, String baseFilename) {
        boolean saved = false;
        if (play != null) {
            if (baseFilename != null && !"".equals(baseFilename)) {
                setStatus(PlaylistStatus.SAVING);

                // This replaces the loader field, which onDestroy leaves uncancelled while the
                // status is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(play);
                if (playlistLoader == null) {
                    return;
                }

                try {
                    playlistLoader.save(this, baseFilename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }

                if (saved) {
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, baseFilename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here keeps the error path below for failures only.
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(baseFilename, null);
    }

    /**
     * Update the saved status, to be consumed by the status checks
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because the broadcasts that follow read status.name(). commit
        // writes synchronously, so getStatus sees the new value as soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Send an error broadcast with the current status
     */
    private void broadcastError(String baseFilename, String playlistId) {
        // Reads the status field, so it must be called after setStatus. The filename and playlist
        // id extras are added only when they are non-null.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (baseFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, baseFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
