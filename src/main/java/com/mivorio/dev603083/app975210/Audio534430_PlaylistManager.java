/*
 * Runs playlist work on a background worker. Each queued intent either loads a playlist from a
 * file, expands the current playlist from four string-array resources, or saves it to a file, and
 * reports the outcome through in-app broadcasts. The loaded or expanded playlist is kept in a
 * static field that other code reaches through the static getter and setter. Expand and save both
 * work on that field, so a successful load or a setCurrentPlaylist call must come first. Each step
 * writes its status to a private preferences file, which the static status queries read back from
 * any context. A cancel intent is caught in onStartCommand, which marks the running loader or
 * expander cancelled so onHandleIntent reports a cancellation instead of a result.
 */
package com.mivorio.dev603083.app975210;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev603083.app975210.Playlist.PlaylistExpander;
import com.mivorio.dev603083.app975210.Playlist.PlaylistLoader;
import com.mivorio.dev603083.app975210.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it handles queued intents one at a time on one worker thread, so load,
 * expand and save never overlap within an instance. onStartCommand and onDestroy run on the main
 * thread, which is why the fields they touch are volatile.
 */
public class Audio534430_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev603083.app975210.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status under the key STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev603083.app975210.Audio534430.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them, each with category DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Replaced by every load and save, and read from the main thread by onStartCommand and
     * onDestroy to cancel the current job.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError reads its name, so setStatus must run
     * before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance and is shared by every instance in the process.
     * It changes only on a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; // The playlist object after being loaded or expanded

    public Audio534430_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates.
        super("Audio534430_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, since onCreate precedes onHandleIntent; every
        // broadcast below relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader in use for saving is left alone; any other pending or running loader is marked
        // cancelled. An active expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio534430_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns the freshness check off, because loadPlaylist tests age only when
        // the limit is above 0. Intents without this extra get the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For example, a file saved 2 hours ago (age 7,200,000 ms) passes the 86,400,000
                // ms default, while one saved 25 hours ago is reported STALE.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                // A missing or empty file name goes straight to ERROR_LOADING without creating a
                // loader.
                if (fileName != null && !"".equals(fileName))
                {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancel that arrives during
                    // loading reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (loadedPlaylist == null)
                    {
                        // The status extra here is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the loader was cancelled or failed without throwing.
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    else if (loadedPlaylist != null)
                    {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getCurrentPlaylist sees
                        // the new playlist.
                        currentPlaylist = loadedPlaylist;
                        messageIntent.putExtra(EXTRA_FILENAME, fileName);
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expand works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    // Each of the four ids must name a string-array resource, since getStringArray
                    // is called on all of them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name that is not the empty string. A null name
                    // still passes this test and then ends in ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // A cancel that came before the build returns at once, skipping the build and
                    // every later broadcast of this branch.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist == null)
                    {
                        expandedPlaylist = null;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is kept in the field so that onStartCommand and
                            // onDestroy can cancel it mid-build.
                            expander = new PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null)
                            {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.image = playlist.image;

                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }

                    // Checked before the result, so a cancel during building throws away a built
                    // playlist and currentPlaylist keeps the unexpanded one.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Runs before the expanded broadcast and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }

                        // The save runs within the same intent, so the status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static field holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio534430_PlaylistManager.currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Saves through a new PlaylistLoader wrapped around the playlist. Success sets SAVED and sends
     * BROADCAST_PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an
     * IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave, final String fileName)
    {
        boolean saved = false;
        if (playlistToSave != null && fileName != null && !"".equals(fileName))
        {
            // Set here as well because the expand path calls this without ACTION_SAVE's status
            // change, and onDestroy leaves the loader running only while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the field so a cancel request can mark it cancelled.
            loader = new PlaylistLoader(playlistToSave);
            if (loader != null)
            {
                try
                {
                    loader.save(this, fileName);
                    // Set only once save has returned, so any exception leaves saved false for the
                    // check below.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(messageIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    saved = false;
                    // ERROR_SAVING is reported below
                }
            }
            else
            {
                return;
            }
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable or cancelled. If load fails
     * or is cancelled without throwing, the status is left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // With a limit of 0 or less, any age is accepted. Otherwise an age above the
                    // limit, or a negative one from a timestamp later than now, counts as stale.
                    // For example, now 1,000,000 and a timestamp of 1,200,000 give an age of
                    // -200,000, which is stale.
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        loadedPlaylist = null;
                    }
                    else
                    {
                        // FRESH is set only after the playlist has been obtained.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Updates the field, then persists the name with commit, which writes synchronously, so a
     * getStatus call made right after returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status first. The name and id
     * extras are added only when not null, so a receiver gets null for whichever is missing.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            messageIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent takes queued intents one at a time. A cancel must therefore act here to
        // reach the job already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) loader.state = LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status rather than a field, so it works without a running instance, and
     * returns UNKNOWN when nothing is stored. The stored string must be a PlaylistStatus name, as
     * setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            result =  PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Like the checks below, this reflects the last status any instance wrote, not necessarily
     * work still in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio534430_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio534430_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio534430_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
}
