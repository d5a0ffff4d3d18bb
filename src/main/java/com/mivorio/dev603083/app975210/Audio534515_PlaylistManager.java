/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast carrying the filename, playlist id or
 * status name. Each job records its progress with setStatus, which keeps the status in a field and
 * commits it to private SharedPreferences so the static isLoading, isExpanding and isSaving checks
 * can read it through any context. The latest loaded or expanded playlist sits in a static field
 * shared by all instances: a load fills it, an expand reads and replaces it, and a save writes it
 * out. Cancel intents are acted on in onStartCommand on the main thread, which marks the loader
 * and expander cancelled and stops the service, while the worker checks those marks after each
 * step.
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

public class Audio534515_PlaylistManager extends IntentService {
   /**
    * Returned by getActionPrefix; every action and broadcast name below begins with it, while the
    * extra keys use a different prefix and do not.
    */
   private static final String ACTION_PREFIX = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.";
   private static final String ACTION_LOAD = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.action.CANCEL";
   private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_ERROR = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_FILENAME = "com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app975210.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.mivorio.dev603083.app975210.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app975210.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app975210.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app975210.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app975210.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app975210.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app975210.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager";
   private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the worker thread; it mirrors the last value passed to setStatus.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The loader and expander of the current job, kept in fields so the main thread can mark them
    * cancelled; each new load, save or expand replaces them.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a cancel intent; the worker reads it after a load and before an expand.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so the playlist outlives a single service instance and is shared with callers of
    * getPlaylist and setPlaylist.
    */
   private static Playlist loadedPlaylist;
   
   public Audio534515_PlaylistManager() {
      super("Audio534515_PlaylistManager");
   }
   
   /**
    * The max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
    * that extra gets the one-day default in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(Audio534515_PlaylistManager.ACTION_LOAD, 
            null, context, Audio534515_PlaylistManager.class);
      intent.putExtra(Audio534515_PlaylistManager.EXTRA_FILENAME, filename);
      intent.putExtra(Audio534515_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   /**
    * Returns null on cancel, loader failure, stale data, a missing file or an IO error; only the
    * fresh path returns a playlist, sets FRESH and notifies AudioService. On cancel or loader
    * failure the status is left as it was, normally LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      Playlist playlist = null;
      PlaylistStatus errorStatus = null;
      
      loader = new Playlist.PlaylistLoader();
      if (loader == null) {
         return playlist;
      }
      
      try {
         // Taken before the load, so time spent reading the file does not count toward the age.
         long now = System.currentTimeMillis();
         loader.load(this, filename);
         if (loader.isCancelled() || loader.hasFailed()) {
            return playlist;
         }
         
         
         // Example with maxAgeMilliSecs 86,400,000: a timestamp 90,000,000 ms before now gives age
         // 90,000,000, which exceeds the limit, so STALE is set and null returned; a timestamp in
         // the future gives a negative age and is also treated as stale.
         long age = (now - loader.timestamp);
         if (maxAgeMilliSecs > 0 && 
               (age < 0 || age > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
         }
         
         playlist = loader.getPlaylist(this);
         setStatus(PlaylistStatus.FRESH);
         AudioService.onPlaylistLoaded(playlist);
         return playlist;
      } catch (FileNotFoundException e) {
         // FileNotFoundException is a subclass of IOException, so it must be caught first to get
         // NOT_FOUND instead of ERROR_LOADING.
         errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
         //output stack trace to console
         e.printStackTrace();
         errorStatus = PlaylistStatus.ERROR_LOADING;
      } 

      setStatus(errorStatus);
      return playlist;
   }
   
   /**
    * Gives UNKNOWN when nothing is stored; otherwise maps back the name that setStatus wrote with
    * PlaylistStatus.name().
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(
            SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences != null && preferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
         status = PlaylistStatus.valueOf(preferences.getString(
               SHARED_PREFERENCES_KEY_STATUS, 
               PlaylistStatus.UNKNOWN.name()));
      }
      
      return status;
   }
   
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   static void setPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }
   
   /**
    * A null playlist, null filename or empty filename skips the save and falls through to
    * ERROR_SAVING; success sets SAVED and broadcasts the filename, and an IOException sets
    * ERROR_SAVING and broadcasts an error.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // Stored in the loader field, yet onDestroy does not cancel the loader while the status
         // is SAVING, so a save in progress is not marked cancelled.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio534515_PlaylistManager.EXTRA_FILENAME, 
                  filename);
            broadcastManager.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            //output stack trace to console
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so a status query made right after this returns sees the new
    * value; callers must pass a non-null status because name() is called on it.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences preferences = getSharedPreferences(
            SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Reads the status field, so every caller sets the failure status before calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(Audio534515_PlaylistManager.EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(Audio534515_PlaylistManager.EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(Audio534515_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);      
   }
   
   static Playlist getPlaylist() {
      return loadedPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * EXPANDING counts as loading here.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || 
            status == PlaylistStatus.EXPANDING);
   }
   
   /**
    * EXPANDING counts as saving here too.
    */
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || 
            status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   /**
    * Marks unfinished work cancelled so the worker's later checks report a cancel instead of a
    * result.
    */
   @Override
   public void onDestroy() {
      if (status != PlaylistStatus.SAVING) {
         if (loader != null &&
               (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so an empty filename moves from LOADING straight
            // to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = 
                  intent.getStringExtra(Audio534515_PlaylistManager.EXTRA_FILENAME);
            final long maxAgeMillisecs = 
                  intent.getLongExtra(Audio534515_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after the load returns; a cancel here is reported as CANCELLED_LOADING
            // through the error broadcast, not as PLAYLIST_NOT_LOADED.
            if (cancelled ||
                  (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            
            if (playlist != null) {
               if (playlist != null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction(ACTION_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                  setPlaylist(playlist);
                  broadcast.putExtra(Audio534515_PlaylistManager.EXTRA_FILENAME, filename);
                  broadcast.putExtra(Audio534515_PlaylistManager.EXTRA_PLAYLIST_ID, 
                        playlist.id);
                  broadcastManager.sendBroadcast(broadcast);
               }
            } else {
               //publish an error
               Intent broadcast = new Intent();
               // The status name tells receivers why no playlist came back: STALE, NOT_FOUND,
               // ERROR_LOADING, or still LOADING when the loader failed without throwing.
               broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               final String statusName = status.name();
               broadcast.putExtra(EXTRA_STATUS, statusName);
               broadcast.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcast);
            }
            return;
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever playlist a previous load, expand or setPlaylist left in the static
            // field.
            Playlist playlist = getPlaylist();
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (playlist != null) {
               playlistId = playlist.id;
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = 
                  intent.getStringExtra(Audio534515_PlaylistManager.EXTRA_FILENAME);
            // Example: an empty filename gives false regardless of the flag; a null filename does
            // not equal "", so the flag decides, and savePlaylist later rejects the null name with
            // ERROR_SAVING.
            final boolean saving = !("".equals(filename)) && 
                  intent.getBooleanExtra(Audio534515_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            } else if (playlist != null) {
               Resources resources = getResources();
               if (resources != null) {
                  expander = new Playlist.PlaylistExpander(playlist.id, 
                        playlist.name);
                  if (expander != null) {
                     // Each id must name a string array resource; getStringArray throws
                     // Resources.NotFoundException otherwise, including for the default 0 when an
                     // extra is absent.
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] types = resources.getStringArray(trackTypesResId);
                     Playlist.PlaylistExpander currentExpander = expander;
                     // Copies the source playlist's metadata onto the expander so the built
                     // playlist keeps it.
                     currentExpander.artist = playlist.artist;
                     currentExpander.image = playlist.image;
                     currentExpander.album = playlist.album;
                     currentExpander.description = playlist.description;
                     expandedPlaylist = currentExpander.expand(files, titles, descriptions, types).build();
                  }
               }
            }
            
            // The expander can be cancelled from the main thread while expand or build is
            // running.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }
            
            // A null result, from missing resources or a failed expand, falls to ERROR_EXPANDING
            // with the original playlist id.
            if (expandedPlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService is notified before the static playlist is replaced and the broadcast
               // sent.
               AudioService.onPlaylistExpanded(expandedPlaylist);
               if (expandedPlaylist != null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    
                  setPlaylist(expandedPlaylist);
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                        expandedPlaylist.id);
                  broadcastManager.sendBroadcast(broadcast);
               }

               // Runs after the EXPANDED broadcast, so the status then moves on through SAVING to
               // SAVED or ERROR_SAVING.
               if (saving) {
                  savePlaylist(expandedPlaylist, filename);
               }
               return;
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = 
                  intent.getStringExtra(Audio534515_PlaylistManager.EXTRA_FILENAME);
            // Saves the static playlist; if none is held, savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
            return;
         } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }            
   }
   
   /**
    * Runs on the main thread before the intent is queued, which lets a cancel reach a job the
    * worker is already running.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      boolean stopService = false;
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            stopService = true;
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
         }
      }
      if (stopService) {
         stopSelf();
      }
      // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
      // comes up.
      return super.onStartCommand(intent, flags, startId);
   }
}
