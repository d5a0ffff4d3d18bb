/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * request action to loadPlaylist, savePlaylist or the inline expansion step. Each step records a
 * PlaylistStatus both in the volatile field and in private shared preferences, and the static
 * query methods read it back from there. The static loadedPlaylist carries data between requests:
 * a load or expansion stores it, and a later expansion or save reads it, so a load must succeed
 * before those requests can do useful work. A cancel request is handled on the main thread in
 * onStartCommand, which flags the running loader or expander while the worker is still busy.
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
 * Load and save playlists (on background thread).
 * 
 */
public class Audio534443_PlaylistManager extends IntentService {
	
	/**
	 * Created in onCreate, and every result and error broadcast goes through it, so receivers must
	 * register with the local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each request and each service instance; it is set by a successful
	 * load or expansion and by setLoadedPlaylist, and it is read by expansion, save and
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker writes it while main-thread code may read it; broadcastError
	 * copies its name into every error intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save, so onStartCommand and onDestroy can reach it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; it is checked after a load returns and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	public Audio534443_PlaylistManager() {
		super("Audio534443_PlaylistManager");
	}
	
	/**
	 * Sets the maximum age to 0, which loadPlaylist treats as no age limit, so a stored file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio534443_PlaylistManager.ACTION_LOAD, null,
    			context, Audio534443_PlaylistManager.class);
        intent.putExtra(Audio534443_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio534443_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/* Get the prefix used for the package identifier.  The prefix ensures that 
	 * string identifiers from this package do not clash with ones from 
	 * other packages.
	 * 
	 * @return A string used as a prefix for names which need to be unique to 
	 * allow use with external code.
	 */
	public static String getPackagePrefix() {
		// The ACTION_ constants are built from this value at class initialization, so all request
		// and broadcast action names share it.
		return "com.mivorio.dev603083.app975210.Audio534443.PlaylistManager."; 
	}

	// Load/save actions
	
	/** This action is used to actually load the file in the background thread. */
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

	/**
	 * The field is updated first, then the name is stored under "STATUS" with commit, which writes
	 * synchronously, so a getStoredStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev603083.app975210.Audio534443.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
		
	/** This action is used to actually save the file in the background thread. */
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE"; 
	
	
	/** This action is used to actually expand the contents. */
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

	/** This action cancels loading or expanding any existing playlist. */
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled; only a loader that is pending or running is marked
		// CANCELLED, by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null
    			&& (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread one intent at a time, in arrival order, so a load queued before an
	 * expansion finishes first and leaves loadedPlaylist for it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// A missing or empty name fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancel can arrive on the main thread while loader.load runs. loadPlaylist may already
			// have set FRESH and notified AudioService; that status is then overwritten here.
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The playlist is stored in the static field before the broadcast is sent, so a
			// receiver can fetch it with getLoadedPlaylist when the broadcast arrives.
			if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio534443_PlaylistManager.loadedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				// The broadcast carries whatever status loadPlaylist left, such as STALE,
				// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever the last load or expansion left in loadedPlaylist; if
			// there is none, it fails with ERROR_EXPANDING and sends no identifiers.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// These four string-array resource IDs name the parallel lists of files, titles,
			// descriptions and track types that are handed to the expander.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a name other than the empty string; savePlaylist itself
			// also turns away a null name.
			boolean saveExpandedPlaylist = !"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander is stored in the field before it expands, so a cancel arriving
					// through onStartCommand can reach it mid-run.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.artist = playlist.artist; 
						expander.image = playlist.image; 
						expander.description = playlist.description;
						expander.website = playlist.website;
						expandedPlaylist = expander.expand(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// A cancellation takes precedence over any built result, which is then dropped without
			// a broadcast.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				// AudioService is notified first, and the static field is then replaced, so later
				// save requests write the expanded playlist.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio534443_PlaylistManager.loadedPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// Runs on this same worker thread, so the status moves from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (saveExpandedPlaylist) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever loadedPlaylist holds; if it holds nothing, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, before the request is queued, so a
	 * cancel reaches the busy worker at once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop; onDestroy then also cancels anything that is still pending
			// or running.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @param playlist Playlist.
	 * @param filename File name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a missing or empty name, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast carrying the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	
	/**
	 * Returns null on cancellation, failure, staleness or an exception, and leaves the reason in
	 * status; only a fresh result notifies AudioService.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// The time is taken before loading, so the file's age is measured from when the
			// request started.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
        	if (loader.isCancelled() || loader.hasFailed()) return null;
			long fileAge = currentTime - loader.timestamp;
			// With maxAge 86400000 and a file stamped 90000000 ms before currentTime, fileAge
			// exceeds the limit and the result is STALE; a timestamp later than currentTime gives
			// a negative age and is also stale, while a maxAge of 0 or less skips this test.
			if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file is reported as
			// NOT_FOUND rather than as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * Every error broadcast carries the current status name, so receivers can tell which kind of
	 * failure occurred; filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * @param playlist Loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Lets other components set the playlist that later expansion and save requests will act
		// on.
		Audio534443_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * @return The loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param contextWrapper Context wrapper.
	 * @return Stored playlist status value from shared preferences.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when nothing has been stored; a stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.mivorio.dev603083.app975210.Audio534443.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @param contextWrapper The context wrapper.
	 * @return True if the playlist is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper The context wrapper.
	 * @return True if the playlist is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, so the result reflects the last status that any request
		// recorded.
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper The context wrapper.
	 * @return True if the playlist is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	// Additional constants
	static final String EXTRA_FILENAME = "com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME";

	/**
	 * The extra keys use a prefix without the class part that getPackagePrefix adds, and they name
	 * values in both incoming requests and outgoing broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app975210.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app975210.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app975210.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app975210.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app975210.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app975210.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app975210.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Holds a PlaylistStatus name, which PlaylistStatus.valueOf can turn back into a constant.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev603083.app975210.PlaylistManager.extra.STATUS";

	/**
	 * The LOADED broadcast carries the filename and playlist id, while NOT_LOADED carries the
	 * status and filename.
	 */
	static final String ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

	static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	static final String ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * The ERROR broadcast always carries the status, and adds the filename and playlist id only
	 * when they are known.
	 */
	static final String ACTION_PLAYLIST_ERROR = getPackagePrefix() + "broadcast.ERROR";

	/** Broadcast that the playlist has finished expanding. */
	static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
}
