/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so other components can poll progress through the static
 * readStatus helpers, and outcomes go out as local broadcasts. A successful load or expand
 * replaces the static currentPlaylist, which EXPAND and SAVE then read. A CANCEL intent is handled
 * in onStartCommand on the main thread, where it flags the loader or expander that the worker is
 * running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio534516_PlaylistManager extends IntentService {
    /**
     * current playlist
     */
    private static Playlist currentPlaylist = null;
    /**
     * Created in onCreate; every success and error message in this class is sent through it, so
     * the broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Holds the loader of the current load or save; volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; once true, every later LOAD on this instance ends as
     * CANCELLED_LOADING and every EXPAND with a current playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts carry its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio534516_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio534516_PlaylistManager");
    }

    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.action.LOAD", null,
                context, Audio534516_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only runs when the
        // age limit is above zero.
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // don't expire playlists
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * stored copy is fresh enough; otherwise it returns null and leaves a status explaining why.
     * Example: maxAge 1000, now 10000, timestamp 8500 gives age 1500, which is over the limit, so
     * the status becomes STALE and null is returned; a timestamp after now gives a negative age
     * and is also stale. If the loader was cancelled or failed, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before the load so the time the load itself takes does not count toward
                // the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!(store.isCancelled() || store.hasFailed())) {
                    long age = now - store.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers can check progress without a reference to the running
     * service; a missing key yields UNKNOWN. Enum valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences state = context.getSharedPreferences("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager",
                Context.MODE_PRIVATE);
        if (state != null) {
            String key = "STATUS";
            if (state.contains(key))
                status = PlaylistStatus.valueOf(state.getString(key, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The returned text matches the start of this class's action and broadcast names; the extra
     * keys use a different prefix.
     */
    public static String getKeyPrefix() {
            return "com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.";
        }

    /**
     * Lets other classes install the playlist that a later EXPAND or SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist;
        }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast and
     * nothing written. On success the status becomes SAVED and PLAYLIST_SAVED carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Needed for the EXPAND path, where the status is EXPANDED at this point; SAVING also
        // makes onDestroy leave this loader running.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent msg = new Intent();
                msg.setAction("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.broadcast.PLAYLIST_SAVED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(msg);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the field and then commits to preferences synchronously, so readStatus on any thread
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
            this.status = status;
            SharedPreferences state = getSharedPreferences("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager",
                    Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putString("STATUS", status.name());
                    editor.commit();
                }
            }
        }

    /**
     * Reads the status field, so callers set the status first; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            msg.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            msg.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status, not the instance field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, which relies on it for every broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a loader that is pending or running is marked cancelled; a
        // pending or running expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING && store != null)
            if (store.isPending() || store.isRunning()) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        Playlist loadedPlaylist;
        final String action = intent.getAction();
        if ("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFile = intent.getStringExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME");
            // The fallback max age applies only when the extra is absent; intents from loadIntent
            // always carry 0.
            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (playlistFile == null || "".equals(playlistFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }
            loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillisecs);
            // Checked after the load because a CANCEL can arrive on the main thread meanwhile; a
            // cancel discards even a loaded playlist and leaves currentPlaylist unchanged.
            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null);
                return;
            }
            // Null covers stale, not found, read error and silent loader failure; the STATUS extra
            // tells listeners which one loadPlaylist left.
            if (loadedPlaylist == null) {
                Intent msg = new Intent();
                msg.setAction("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.STATUS", status.name());
                msg.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", playlistFile);
                broadcaster.sendBroadcast(msg);
            } else {
                if (loadedPlaylist != null) {
                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful, uncancelled load.
                    currentPlaylist = loadedPlaylist;
                    msg.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", playlistFile);
                    msg.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcaster.sendBroadcast(msg);
                }
            }
        } else if ("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist;
            expandedPlaylist = null;
            // Copying the static field to a local keeps the expansion on one playlist even if
            // setCurrentPlaylist is called meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final String originalPlaylistId = playlist.id;
                // Each id must name a string array resource; an absent extra yields 0.
                final int filesResId = intent.getIntExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check, so with the flag set the save is
                // attempted and savePlaylist reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                }
                else
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and name here and the artist, album, image and
                        // genre below, then builds a new Playlist from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                            expander.artist = playlist.artist;
                            expander.album = playlist.album;
                            expander.image = playlist.image;
                            expander.genre = playlist.genre;
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypeNames).build();
                        }
                    }
                }
                // A cancelled expander wins over any result; the original id is used because
                // expandedPlaylist may be null.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and the broadcast is
                    // sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent msg = new Intent();
                        msg.setAction("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        msg.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(msg);
                    }
                    // Runs synchronously on the same worker thread after the expanded broadcast,
                    // so listeners get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else {
                // No playlist has been loaded or installed, so there is nothing to expand and no
                // id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds now; a null playlist gives ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.action.CANCEL".equals(action)) {
            // do nothing - task already cancelled by onStartCommand
        }
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    // Loader state is set directly; loadPlaylist and onHandleIntent check
                    // isCancelled after the load returns.
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and later reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
