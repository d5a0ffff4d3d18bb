/*
 * Runs a screen that lists a playlist of audio tracks and controls playback of it through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files for each row.
 * The playlist is either built directly from resource arrays or, when it is expandable, loaded or
 * expanded by the Audio534443_PlaylistManager service, which reports back through local
 * broadcasts. onStart binds both services and registers four local broadcast receivers, and onStop
 * undoes all of it, so anything that needs a service or a receiver works only between those two
 * calls. Playback state comes back from the player service as broadcasts that update the seek bar,
 * the time labels, the title and the rows. CacheSyncTask checks cache entries against the files on
 * disk in the background. Each row's context menu can set the track as a system sound once
 * permissions are granted, share it, start or cancel downloads, reset its progress, or open a
 * two-step track info dialog.
 */
package com.mivorio.dev603083.app975210;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons, and refreshList passes it to
 * PlaylistAdapter, which is how row taps reach onItemClick and row menus reach
 * onCreateItemContextMenu.
 */
public class Audio534443
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * -1 means the app-name resource has not been looked up yet. onCreate resolves it once, and
     * the share paths use it for the fallback "listening to" text when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Stays unset until onToolbarSwatchReady delivers a colour other than -1, which then becomes
     * the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Background pass that checks every playlist row's cache entry against the file system and
     * against the player's live state. doInBackground reads the activity's fields from the worker
     * thread and returns whether anything changed. onPostExecute then redraws the list on the UI
     * thread. syncCache sets the activity field before calling execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio534443 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // Set whenever an entry's flag or status is rewritten. The list is redrawn only when
            // it ends up true.
            boolean modified = false;

            // Both the list and the cache service are needed. Without either one, nothing is
            // checked and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Read once per pass, so every row in the pass is judged against the same cache
                // and download settings.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoQueue = CacheSettings.canDownload();

                if (activity.audioService != null)
                {
                    // Shows whether the player service is playing from this same list. Playback
                    // statuses are only written to rows when it is true.
                    final boolean playlistIsActive = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service is on another list, the row comparison is made against
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();

                    // Cancellation is checked before each row, so cancel(true) from onStop ends
                    // the pass early. The modified flag then reflects only the rows already
                    // handled.
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            final String fromUri = item.uri;
                            final boolean activeSong = item.isSameTrack(currentItem);

                            // Rows without a cache entry skip the file checks. They can still
                            // receive a playback status at the end of the loop.
                            if (activity.audioCacheService.hasEntry(fromUri)) // has entry in cache service
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // An entry flagged as downloaded keeps that flag only if caching
                                // is enabled, its file name is non-empty and the file exists. With
                                // caching disabled, every downloaded entry is therefore reset to
                                // not downloaded.
                                if (cacheItem.downloaded)
                                {
                                    // check for deleted download

                                    boolean fileIsThere = false;

                                    if (cacheEnabled)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            final File f = new File(cacheItem.fileName);
                                            if (f.exists())
                                            {
                                                fileIsThere = true;
                                            }
                                        }
                                    }

                                    if (!fileIsThere)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        modified = true;
                                    }
                                }
                                else
                                {
                                    // The entry is not flagged as downloaded but its state says
                                    // DOWNLOADED. If the file is present the flag is set to agree,
                                    // otherwise the state drops to NONE. Both outcomes count as a
                                    // change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // check for deleted file

                                        boolean needToSetNone = true;

                                        if (cacheEnabled)
                                        {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                final File f = new File(cacheItem.fileName);
                                                if (f.exists()) needToSetNone = false;
                                            }
                                        }

                                        if (needToSetNone)
                                        {
                                            activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setDownloaded(fromUri, true);
                                        }

                                        modified = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // When automatic download is allowed, a QUEUED entry for a remote
                                // track is queued with the service again. Live streams are
                                // skipped.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked PLAYING or STREAMING is marked STOPPED
                                    // when the service is on another list or on another track of
                                    // this one. For example, if track 2 was left STREAMING and the
                                    // service moved to track 3, track 2 becomes STOPPED.
                                    if (!playlistIsActive || !activeSong)
                                    {
                                        activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Only the service's current track on an active list gets its status
                            // from the live player: STREAMING or PLAYING while playing, and PAUSED
                            // while paused. A stopped player writes nothing here, so the status
                            // set earlier in the pass stays.
                            if (playlistIsActive && activeSong)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no player service bound, only the file checks run. The continue
                    // statements skip the modified flag for rows that need no change.
                    final int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            final String fromUri = item.uri;

                            if (activity.audioCacheService.hasEntry(fromUri)) // has entry in cache service
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.downloaded)
                                {
                                    // check for deleted download

                                    boolean fileIsThere = false;

                                    if (cacheEnabled)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            final File f = new File(cacheItem.fileName);
                                            if (f.exists())
                                            {
                                                fileIsThere = true;
                                            }
                                        }
                                    }

                                    // The file is still there, so the entry is already consistent
                                    // and needs no write.
                                    if (fileIsThere)
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // check for deleted file

                                        boolean needToSetNone = true;

                                        if (cacheEnabled)
                                        {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                final File f = new File(cacheItem.fileName);
                                                if (f.exists()) needToSetNone = false;
                                            }
                                        }

                                        if (needToSetNone)
                                        {
                                            activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setDownloaded(fromUri, true);
                                        }
                                    }
                                    else
                                    {
                                        // Entries that are neither flagged as downloaded nor in
                                        // the DOWNLOADED state need no change.
                                        continue;
                                    }
                                }

                                // Reached only after one of the writes above.
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(final Object o)
        {
            final Boolean modified = (Boolean)o;

            // A cancelled task or an unchanged pass leaves the list as it is. Otherwise every row
            // is rebound so that the cache icons follow the rewritten entries.
            if (!isCancelled() && modified)
            {
                if (activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Scroll offset of the description in the track info dialog. onSaveInstanceState captures it
     * while the dialog is showing, and onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;
    /**
     * These text fields are what dialog 2 shows. showTrackInfo fills them, and they are saved and
     * restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. onPrepareDialog(3) starts
     * the fetch for it. It is saved as a parcelable so a recreated activity can resume the fetch,
     * and it is cleared by showTrackInfo, by cancelling the dialog and by onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, if any. It is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    AudioInfoTask infoTask;
    /**
     * isNewUrl compares live stream uris against this value. A stream whose uri equals it is not
     * fetched again. Being volatile, a write from any thread is seen by the UI thread.
     */
    volatile String failedUrl;

    /**
     * Only the most recent sync task is kept here, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing and is
     * compared with the no_track string to decide whether a title may be overwritten. It is saved
     * in the instance state.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * True when the track list has to be expanded by the playlist manager instead of being built
     * from the resource arrays. It chooses the path taken in onCreate and controls the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, a service that connects or a list that is refreshed starts track 0, provided the
     * service is stopped or is paused on another list. onCreate always clears it.
     */
    private boolean resumePlayback;
    private boolean retainingInstance;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position remembered while a
     * permission dialog or the system settings screen is open. -1 means nothing is pending, and
     * every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set in onCreate. Many methods call getAdapter on it without a null check, so they rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is set only when needRefresh is true and is null otherwise, so the
     * animation methods do nothing without it.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before the menu existed. onCreateOptionsMenu
     * starts the animation once refreshItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is true for expandable playlists and
     * survives recreation through the instance state.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog should show its contents. The dialog's OK and cancel
     * actions clear it, and it is saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance, and the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it with the
     * manager's loaded list.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused, so each message replaces the text of the previous one instead of
     * creating a new toast.
     */
    private Toast toast = null;
    /**
     * Full tint for controls that are on, with inactiveTint for the off state of the shuffle and
     * repeat indicators. Both start equal and are replaced by applyThemeColors in onCreate.
     */
    private int defaultTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * cacheBound is set only once the cache connection reports in. serviceBinding is set when
     * bindService is called, and serviceBound when the player connects. onStart binds only when
     * neither player flag is set, so a second onStart does not bind twice.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheApi cacheServiceHandle;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * All receivers here are registered with the local broadcast manager, so they only see
     * broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Feature switches. The four context menu flags control which entries each row's menu offers,
     * and shareMenuEnabled controls whether share appears as an always-shown toolbar action or is
     * removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The control views are looked up lazily the first time they are needed. onStop clears seekBar
     * and trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean timeBlinkOn = false;
    /**
     * Created when the activity is constructed on the main thread, so posted work runs on the UI
     * thread. Background info callbacks use it to reach showTrackInfo and removeDialog.
     */
    final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index taken from the launch intent's "AutoPlayTrack" extra, or -1 when there is none.
     * Whichever of onServiceConnected and refreshList first has both a list and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;

    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Connection to the player service. On connect it refreshes the controls, agrees with the
     * service on which playlist instance to use, runs any pending auto-play, and redraws the
     * shuffle and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
        {
            // serviceBound becomes true even if get() yields null. The code below checks
            // audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlaylistActive())
            {
                // A track that was already paused when the page reconnects resumes the blinking
                // time label.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (timeBlinker != null) timeBlinker.start();
                }
            }

            // Decides which playlist instance both sides use. If the service holds a non-empty
            // playlist that matches ours, the activity adopts the service's instance. If the
            // service has none, or an empty one, ours is handed over. If the service holds a
            // different non-empty playlist, neither side changes.
            if (playlist != null && audioService != null)
            {
                final Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.matches(svcPlaylist)) // if service has same playlist as has been loaded by this activity
                    {
                        playlist = svcPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(svcPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A pending auto-play index from the launch intent takes priority over
                // resumePlayback. Both are cleared afterwards, so each triggers at most once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                }
                else
                {
                    if (resumePlayback)
                    {
                        playTrack(0);
                        resumePlayback = false;
                    }
                }
            }

            // The icons show the modes stored in preferences, not the ones held by the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
        {
            // setCurrentFile and preloadCache run before the first syncCache. If loading ends with
            // a LOADED broadcast, AudioCacheServiceReceiver syncs again.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio534443_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Each tick toggles the current-time label while playback is paused. The toggle state flips
     * only when the label exists, so the first visible tick hides the label. stopTimeBlink always
     * leaves the label visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev603083.app975210.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED replace the list with
     * the manager's loaded one while keeping the stored shuffle and repeat modes. NOT_LOADED falls
     * back to expanding, and ERROR_EXPANDING ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. It is true when the service holds no list or a matching one, and false
                // when there is no service. For example, with no service bound, the loaded list is
                // kept locally and is not pushed to a service.
                boolean matchesPlaylist = true;

                if (audioService != null)
                {
                    final Playlist playlistService = audioService.getPlaylist();

                    if (playlistService != null && !playlistService.matches(playlist))
                    {
                        matchesPlaylist = false;
                    }
                }
                else
                {
                    matchesPlaylist = false;
                }

                // Read from preferences before the swap and then forced onto the loaded list, so
                // the user's current choice wins over whatever modes the stored list carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio534443_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already points at the loaded list here, which syncServicePlaylist
                    // relies on when it compares against the service's list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the adopted list back through the manager. savePlaylist also
                    // registers it as the manager's loaded playlist.
                    savePlaylist();

                    // When the service was on the old list or had none, it is pointed at the new
                    // instance with a start position of 0.
                    if (matchesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Runs after the exchange, so the controls reflect whether the service is now
                    // on this list. A paused track restarts the blinking label.
                    refreshPlayerUi();

                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (timeBlinker != null) timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be loaded, so the list is rebuilt by expansion. That path
                // ends with a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            }
            else if ("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as in PLAYLIST_LOADED, but without saving here: expandPlaylist
                // already asked the manager to save after expanding.
                boolean matchesPlaylist = true;

                if (audioService != null)
                {
                    final Playlist playlistService = audioService.getPlaylist();

                    if (playlistService != null && !playlistService.matches(playlist))
                    {
                        matchesPlaylist = false;
                    }
                }
                else
                {
                    matchesPlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio534443_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matchesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no loaded list is available, so the animation never stays on
                // after an expand finishes.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusName = intent.getStringExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status;

                    // A status name that matches no PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        // Only a failed expand changes the UI, by ending the refresh animation.
                        // Save and load errors are ignored here.
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player service's broadcasts into the controls, but only while the service plays
     * this list. Otherwise the early return drops every broadcast.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.mivorio.dev603083.app975210.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.STATE");

                // A missing or unknown state extra makes valueOf throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Resets the seek bar, the time and the buttons, and ends the blinking. The
                    // title is blanked unless it already shows no_track. For example, "Song A"
                    // becomes "", while no_track stays.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // While the track loads, the service's now-playing text is shown and the pause
                    // button already replaces the play button.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // refreshPlayerUi sets the seek range and total time and, because the service
                    // is playing, schedules the once-per-second progress updates.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Pause shows the play button and starts blinking the time label. The next
                    // Stopped, Preparing or Playing state stops the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.start();
                        break;
                    default:
                        break;
                }

                // Every state change rebinds all rows so that the per-row playback status follows.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev603083.app975210.broadcast.POSITION_CHANGED".equals(action))
            {
                // Before refreshPlayerUi has found the seek bar, and after onStop clears it,
                // position broadcasts are ignored, including the time label update.
                if (seekBar != null)
                {
                    final int newPosition = intent.getIntExtra("com.mivorio.dev603083.app975210.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }
            }
            else if ("com.mivorio.dev603083.app975210.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title currently shows no_track. For
                // example, statusText "Song A", state Stopped and text "Song B" give a blank
                // title.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev603083.app975210.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev603083.app975210.broadcast.ERROR".equals(action))
            {
                // The error message replaces the track title. A broadcast without a message
                // changes nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Rows show their tracks' cache states. A loaded map is first checked against the
            // files.
            if ("com.mivorio.dev603083.app975210.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                syncCache();
            }
            // Runs for STATUS_CHANGE as well as LOADED, so each cache event rebinds all rows.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Hands the loaded playlist to the service, carrying over the service's current track and player state
    private void syncServicePlaylist(final Playlist loadedPlaylist)
    {
        // The service's current track and playback state are carried over only when the service
        // already holds a list.
        if (audioService != null && loadedPlaylist != null)
        {
            final Playlist playlistService = audioService.getPlaylist();

            if (playlistService != null)
            {
                Playlist.clearCache();

                // Callers have already set playlist to loadedPlaylist, so this compares the
                // service's list with the loaded one. When they are equal, only the playback state
                // below is copied.
                if (!playlistService.isEqualTo(playlist))
                {
                    // The service is on an unrelated list, so the method returns without touching
                    // the service at all.
                    if (!playlistService.matches(loadedPlaylist))
                    {
                        return;
                    }

                    // Keeps the service's index when the item at that index is still the service's
                    // current item. Otherwise the current item is looked up in the loaded list,
                    // first as an item and then by uri. For example, if the service's index is 3
                    // but its current item is found at 5 in the loaded list, the loaded list's
                    // index becomes 5. If it is not found, the index is -1 and the loaded list's
                    // current index stays as it was.
                    int newTrackIndex = playlistService.getCurrentIndex(); // current track

                    if (newTrackIndex == -1 || !AudioItem.areSame(playlistService.getItem(newTrackIndex), audioService.getCurrentItem())) // no current track, or it differs from the service's
                    {
                        newTrackIndex = -1;

                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            newTrackIndex = loadedPlaylist.indexOf(currentItem);

                            if (newTrackIndex == -1) newTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    }

                    if (loadedPlaylist.isValidIndex(newTrackIndex)) loadedPlaylist.setCurrentIndex(newTrackIndex);
                }

                // Copied so that savePosition stores the state the service actually has.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service held no list at all, so a service without a list
            // always receives the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
        {
            // The list's current index moves even when no row item or service is available, so a
            // later play uses this index.
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, not the playlist, so an index the adapter cannot
        // resolve plays nothing.
        final AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                // The track index travels in the intent, and the service is told to play through
                // startService even while it is bound.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Forces setTrackTitle to look the view up again.
                trackTitleView = null;

                // If the service is not connected yet, it is bound with the same intent. Setting
                // serviceBinding makes onStart skip a second bind and makes onStop unbind.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(final String title)
    {
        this.statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the label the first time it is needed and afterwards writes only when it exists.
     * setTotalTime does the same for the total-time label.
     */
    private void setCurrentTime(final String time)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * True only when both sides exist and the service's playlist matches this one. Most controls
     * act on the service only in that case.
     */
    private boolean isPlaylistActive()
    {
        if (audioService != null && playlist != null)
        {
            if (playlist.matches(audioService.getPlaylist()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when the caller
     * reports playing and the service is on this list. For example, a service playing another list
     * still leaves play visible here.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        final boolean activePlaying = (playing && isPlaylistActive());

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (activePlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (activePlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blinker is stopped only once the label has been looked up, and the label is then left
     * visible whatever state the last tick set.
     */
    void stopTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * One private preferences file holds the shuffle and repeat modes. The list scroll position
     * and the player state use getPreferences instead.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev603083.app975210.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference decides the mode, and a missing key gives SEQUENTIAL. The fallbacks
     * after it run only when prefs is null. A stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to both the activity's list and the service's list, updates the icon,
     * stores the choice and optionally shows a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String confirmMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's list is only reshuffled when its order differs from the activity's list.
        // If both share one instance, or already share an order, a single shuffle serves both.
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist))
                {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        if (confirmMessage != null && confirmMessage.length() > 0)
        {
            showToast(confirmMessage);
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            switch (shuffleMode)
            {
                // Any unknown mode is drawn as SEQUENTIAL. SEQUENTIAL uses the muted inactiveTint.
                // SHUFFLE keeps the current drawable and uses the full defaultTint.
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, using the "REPEAT_MODE" key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String confirmMessage)
    {
        // The service receives the mode through its own setter, while the activity's list has its
        // field set directly.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (confirmMessage != null && confirmMessage.length() > 0)
        {
            showToast(confirmMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ only in tint: muted for OFF,
     * full for ALL_TRACKS. ONE_TRACK has its own drawable with the full tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        final ImageView img = (ImageView)findViewById(R.id.indicator_repeat);

        if (img != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With the menu already built, the refresh item's action view is expanded at once and the flag
     * cleared. Otherwise the flag stays set for onCreateOptionsMenu.
     */
    void startRefreshAnimation()
    {
        progressWhenReady = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
    }

    /**
     * Clearing the flag stops a later menu creation from restarting the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and syncs every control with the service when it plays this list.
     * Otherwise it disables the seek bar and resets the controls to the no-track state.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // Only user drags matter here. A drag seeks the service only when it is on this list, but
        // the time label always follows the thumb.
        final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar)
            {

            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar)
            {

            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlaylistActive())
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormat.format(progress));
                }
            }
        };

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none has been shown yet or it shows
                    // no_track, so a newer broadcast text is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means it has no position, and the display falls back to
                    // 0 and "0:00". The duration uses the same rule.
                    int time = audioService.getCurrentPosition();

                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormat.format(time));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    time = audioService.getDuration();

                    if (time != -1)
                    {
                        setTotalTime(TimeFormat.format(time));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second progressUpdater chain, which stops itself once
                    // the service stops playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // No service, or a service on another list: the controls are reset and every row
                // is rebound so none shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                stopTimeBlink();
                setTrackTitle(getString(R.string.no_track));
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text for a track. The title is followed by whatever of artist, album and
     * year exist, in parentheses and separated by commas, and the uri is appended for shareable
     * items. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". With no
     * title the uri alone is used, and the result is wrapped in the listening_to string.
     */
    private String formatTrackText(final AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            final String title = item.title;

            if (title != null && title.length() > 0)
            {
                text = title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                final boolean hasMeta = (hasArtist || hasAlbum || hasYear);

                if (hasMeta)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title).append(" (");

                    if (hasArtist)
                    {
                        builder.append(artist);
                        if (hasAlbum)
                        {
                            builder.append(", ").append(album);
                        }

                        if (hasYear)
                        {
                            builder.append(", ").append(year);
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            builder.append(album);
                            if (hasYear)
                            {
                                builder.append(", ").append(year);
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                builder.append(year);
                            }
                        }
                    }

                    builder.append(")");

                    text = builder.toString();
                }

                if (item.isShareable())
                {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else
            {
                // An item without a title falls back to its uri. Without either, the text stays
                // empty before it is wrapped.
                final String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio534443_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores saved state, and then
     * either waits for a busy playlist manager, asks it to load, or builds the list from
     * resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534443_activity_title);

        // The stub has to be inflated before the buttons are looked up, because they live in the
        // inflated music_controls layout. NO_ID leaves the inflated root with its own id from that
        // layout.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;

        // trackInfoPending becomes true when the info dialog was showing or a fetch was in
        // progress. The later load then passes a maximum age of 0.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            failedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The previous title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restoring these flags lets onCreateOptionsMenu keep the refresh item and resume its
            // animation after recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        resumePlayback = false;

        // If the manager is still loading or expanding, for example across a rotation, no new
        // request is sent. The page waits for the manager's broadcast instead.
        if (!Audio534443_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio534443_track_types, R.array.Audio534443_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Expandable lists are loaded from the stored file with a maximum age of 86400000
                // ms, that is 24 hours, or 0 when track info was showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Built with the same name, source, modes and id as expandPlaylist uses, so both
                // paths describe the same list.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio534443/playlist_975210_603083_534443";

                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio534443_track_files,
                        R.array.Audio534443_track_titles,
                        R.array.Audio534443_track_descriptions,
                        R.array.Audio534443_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // A fresh page while the manager is busy has no saved flags, so they are computed
            // here. A recreated page already restored them from the bundle.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio534443_track_types, R.array.Audio534443_track_files);
            }

            if (Audio534443_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch colour, so the toolbar theme's text colour is used.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * A toolbarColor of -1 means no colour, and the bar background is left unchanged. The swatch
     * title colour goes to applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchTitleColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

    /**
     * Picks defaultTint from the swatch or the toolbar theme, derives inactiveTint from it and
     * tints every control.
     */
    private void applyThemeColors(final int swatchTitleColor)
    {
        // With -1 and no toolbar theme, defaultTint keeps its previous value.
        if (swatchTitleColor == -1)
        {
            final int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0)
            {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else
        {
            defaultTint = swatchTitleColor;
        }

        inactiveTint = defaultTint;

        final int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0)
        {
            // inactiveTint is a muted form of the toolbar text colour. The shuffle and repeat
            // indicators use it for their off state.
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), defaultTint);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(defaultTint);
        }

        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(defaultTint);
        }

        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start in the muted tint. updateShuffleIcon and updateRepeatIcon reapply
        // the full tint for modes that are on, for example when the player service connects.
        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(defaultTint);
        }
    }

    /**
     * Share becomes an always-shown action when enabled. Refresh is kept only for expandable
     * lists, and a pending refresh animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Menu actions. Unhandled items fall through to the superclass at the end.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                String message = "";

                // When the service has a track, its now-playing text is shared, skipping the
                // no_track text, with the uri appended for shareable items. Without one, the
                // list's current row is formatted with formatTrackText.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    message = formatTrackText(currentItem);
                }

                // Empty text falls back to "listening to" plus the app name.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshList can scroll back
                // to it when the expanded list arrives.
                savePosition();

                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Scrolls to the current row when the list has a valid current index. Otherwise a
            // toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Both shuffle entries leave handled false, so the superclass also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The repeat entries count as handled only when a list exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The scroll row and player state are written on every pause, so they survive if the process
     * is later killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player service with its START action and a player type extra of 0. The cache
        // service is started and bound at the same time.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            final Intent intent = new Intent("com.mivorio.dev603083.app975210.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is also started, so downloads under way outlive this page.
            final Intent cacheIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and nulls the fields, so every start registers each receiver exactly once.
        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app975210.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app975210.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app975210.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app975210.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app975210.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev603083.app975210.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Cache status changes and cache load completion both reach AudioCacheServiceReceiver.
        if (audioCacheServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app975210.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // audioService is not cleared in onStop, so before reconnecting this may reflect the
        // service kept from an earlier connection.
        refreshPlayerUi();
    }

    /**
     * Expandable lists are refreshed when the page comes back: EXPANDED status expands again, and
     * SAVED status reloads the stored file with the 86400000 ms maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            final PlaylistStatus savedState = Audio534443_PlaylistManager.getStoredStatus(this);
            if (savedState == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (savedState == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change. onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list unless the manager is already saving or expanding, stops the cache sync,
     * unbinds both services, unregisters all receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio534443_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is included because a bindService call must be matched by unbindService
        // even when the connection never arrived.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch and stops the blinker before the activity goes away. The service
     * reference is dropped here, not in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        timeBlinker.stop();

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reads the service position once per second while it plays. Each run schedules the next only
     * when the service is still playing, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int newTime = audioService.getCurrentPosition();

                    if (newTime != -1)
                    {
                        seekBar.setProgress(newTime);
                        setCurrentTime(TimeFormat.format(newTime));
                    }
                    else
                    {
                        seekBar.setProgress(newTime);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Control button clicks. Each action reaches the player service through startService with one
     * of its actions.
     */
    @Override
    public void onClick(final View v)
    {
        if (v != null)
        {
            final int id = v.getId();

            // Play does nothing until the service is bound. It hands over this list, then plays
            // the list's current index, or 0 when there is no list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on this list, previous and next go to the service. Otherwise
                // only the activity's own current index moves and the rows are rebound, so the
                // next play starts from there.
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new
                // mode with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                final Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(final int position)
    {
        // Negative positions are ignored, so only real rows start playback.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The group id names the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the item id carries the row position, which onContextItemSelected
     * decodes.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry only appears on devices that hasTelephony accepts.
            if (ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before Android M no runtime grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean allow = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allow = Settings.System.canWrite(this);
        }

        return allow;
    }

    /**
     * Asks the user to allow the system write-settings permission, remembering the sound type and
     * row. OK opens the system settings screen for this package with request code 50, and
     * onActivityResult continues from there.
     */
    private void runWithSettingsPermission(final int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev603083.app975210"));
                                startActivityForResult(settingsIntent, 50);
                                // Returning keeps the pending values for onActivityResult. Cancel,
                                // or any other button, clears them.
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Runs the remembered sound change straight away when storage access is already granted.
     * Otherwise it asks for storage access, through a rationale dialog when the system wants one,
     * using the sound type as the request code so onRequestPermissionsResult can map the result
     * back.
     */
    private void runWithStoragePermission(final int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio534443.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // The request code is the sound type (1, 2 or 3), which onRequestPermissionsResult
                // maps back to a sound type.
                ActivityCompat.requestPermissions(Audio534443.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code runs
            // nothing.
            switch (requestCode)
            {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        (new AlertDialog.Builder(Audio534443.this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Dispatches row menu actions by group id, with the item id as the row position. Groups 1 to 3
     * go through the permission steps, and unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();

        // An item id of -1 carries no row, so it goes straight to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();

        Intent intent = null;

        Intent startIntent;

        boolean handled = true;
        boolean requestingStorage = false;
        boolean requestingSettings = false;

        switch (group)
        {
            case 1: // Set Ringtone
                if (ringtoneEnabled)
                {
                    // When settings may already be written, the flow goes straight to the storage
                    // step. Otherwise write-settings is asked for first, and onActivityResult
                    // resumes the storage step.
                    if (canWriteSettings())
                    {
                        runWithStoragePermission(1, itemId);
                        requestingStorage = true;
                    }
                    else
                    {
                        runWithSettingsPermission(1, itemId);
                        requestingSettings = true;
                    }
                }
                break;
            case 2: // Set Notification Sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        runWithStoragePermission(2, itemId);
                        requestingStorage = true;
                    }
                    else
                    {
                        runWithSettingsPermission(2, itemId);
                        requestingSettings = true;
                    }
                }
                break;
            case 3: // Set Alarm Sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        runWithStoragePermission(3, itemId);
                        requestingStorage = true;
                    }
                    else
                    {
                        runWithSettingsPermission(3, itemId);
                        requestingSettings = true;
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = formatTrackText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    // Only remote tracks that are not live streams are downloaded before playing.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next, so
                        // the system does not treat them as the same PendingIntent.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        // This play intent carries the row index, the player type, the playlist
                        // id, the manager prefix and the title, and is handed to the cache service
                        // wrapped in a PendingIntent.
                        final Intent playIntent = new Intent("com.mivorio.dev603083.app975210.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_MANAGER_PREFIX", Audio534443_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev603083.app975210.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent for the manager's load of
                        // the saved playlist file.
                        final Intent loadIntent = Audio534443_PlaylistManager.createLoadIntent(this, "Audio534443_playlist.json");
                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // With the cache service bound, the download is started directly.
                        // Otherwise the service is started with a DOWNLOAD intent whose AUTOPLAY
                        // extra is true.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            startIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(startIntent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Like download-and-play, but only queues the download. The unbound fallback sends
            // AUTOPLAY false and no play intent.
            case 12: // Download
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                startIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service. Without it the action does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop apply only when the service plays this list and the row is its
                // current track.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track of an active list, the player seeks to 0 and the stored
            // progress is cleared. For any other row only the stored progress is cleared, and only
            // when the cache service is bound. The rows are rebound after either reset.
            case 18: // Reset Progress
                if (audioService != null && playlist != null)
                {
                    boolean progressReset = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUriAt(itemId), 0);
                        }

                        progressReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUriAt(itemId), 0);

                        progressReset = true;
                    }

                    if (progressReset)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes through the bound cache service, or starts it with a DELETE intent when it
            // is not bound.
            case 19: // Delete Download
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            startIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Setting the item before showDialog(3) matters, because
                        // onPrepareDialog(3) reads it to start the fetch.
                        pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        // The permission paths report the item as handled whatever the user later decides.
        if (requestingStorage)
        {
            return true;
        }

        if (requestingSettings)
        {
            return true;
        }

        if (handled)
        {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * A missing telephony manager counts as having telephony. A phone type of PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only ringtone, notification and alarm have names. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type)
    {
        String name = null;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Sets a row's track as a system sound through SetRingtoneService, passing the item, the
     * playlist folder and the sound type. Each refusal shows a toast instead.
     */
    private void setRingtone(final int itemId, final int type)
    {
        final String externalStorageState = Environment.getExternalStorageState();

        // Nothing is attempted without mounted external storage.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }

                if (item != null)
                {
                    // Live streams cannot become a system sound.
                    if (item.type.isLiveStream())
                    {
                        (Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed without telephony. The
                        // ringtone is not.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            (Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)).show();
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * runWithSettingsPermission.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        // If the user granted the permission, the flow continues to the storage
                        // step with the remembered type and row. If not, both pending values are
                        // cleared.
                        runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 map back to the sound types. A granted result sets the remembered
     * row's sound, and a denied one does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including denials and codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dialog 2 shows the fetched track info, and dialog 3 is the progress spinner shown while it
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogNo)
    {
        switch (dialogNo)
        {
            case 2:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and forgets the item. removeDialog discards
                        // the managed dialog so the next showDialog(3) creates it again.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(dialogNo);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch that suits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(final int dialogNo, final Dialog dialog)
    {
        super.onPrepareDialog(dialogNo, dialog);

        if (dialogNo == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;

                // An empty title falls back to the track_has_no_title text.
                String title = trackInfoTitle;
                if (title == null || title.length() == 0) title = getString(R.string.track_has_no_title);
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(title);
                }

                // Artist, album, year, stream info and description each have a heading, a divider
                // line and a text view. All three are hidden when the value is null or empty. For
                // example, an empty artist hides the artist heading, line and text.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divLine != null) divLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divLine != null) divLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divLine != null) divLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divLine != null) divLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divLine != null) divLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divLine != null) divLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divLine = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divLine != null) divLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divLine != null) divLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divLine = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divLine != null) divLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its
                            // contents. Otherwise the saved offset could not be reached yet.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divLine != null) divLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogNo == 3)
        {
            // Live streams use LiveStreamInfoTask, assets use AssetInfoTask on an opened asset
            // descriptor, and anything else uses FileInfoTask. Each result goes to a callback
            // bound to this activity and the item.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream uri equal to failedUrl is not fetched again. Only the basic item
                    // info is shown.
                    if (isNewUrl(item.uri))
                    {
                        pendingTrackItem = item;
                        final LiveStreamInfoCallback listener = new TrackInfoResultListener(this, item);
                        final LiveStreamInfoTask liveStreamTask = new LiveStreamInfoTask(listener);
                        infoTask = liveStreamTask;
                        liveStreamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    final AudioInfoCallback listener = new TrackInfoCallback(this, item);

                    // Asset paths are prefixed with the playlist folder when there is one. For
                    // example, folder "audio" and uri "a.mp3" give "audio/a.mp3", while an empty
                    // folder leaves the uri as it is.
                    if (item.isAsset())
                    {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try
                        {
                            String assetPath = item.uri;
                            // Null while a restored page still loads its playlist.
                            final String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && ! ("".equals(folder))) assetPath = folder + "/" + assetPath;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (final IOException exception)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // basic item info is shown without extra stream data.
                            exception.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        final FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // A restored dialog with no pending item has nothing to fetch. Posting the removal
                // runs it after onPrepareDialog returns.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null uri is never new, so it is never fetched.
     */
    private boolean isNewUrl(final String url)
    {
        return (url != null && !url.equals(failedUrl));
    }

    /**
     * Ends a fetch and shows its result. The fetch state is cleared at once, and the rest runs on
     * the UI thread: it removes the progress dialog, fills the trackInfo fields and shows dialog
     * 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String metaInfo = "";

                    // The info is compared with ShoutcastInfo.empty() by reference, so only the
                    // shared empty instance counts as having no stream data.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        final String separator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty song title is added under the track title after two line
                        // separators.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += separator + separator + info.getSongTitle();
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        metaInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = metaInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides their sections
                    // for every result shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // Set before showDialog(2), because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "shuffle on" entry.
                final int checkId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem modeItem = subMenu.findItem(checkId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // Starts at OFF, so an unlisted repeat mode checks the OFF entry.
                int checkId = R.id.repeat_mode_off;

                final Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                final MenuItem modeItem = subMenu.findItem(checkId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to expand the list from the resource arrays and save it
     * afterwards, then starts the refresh animation until PLAYLIST_EXPANDED or an expand error
     * arrives.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534443_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio534443/playlist_975210_603083_534443";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // A list with only name, source, modes and id is registered as the manager's loaded
        // playlist before the EXPAND request is sent.
        final Playlist savedPlaylist = builder.build();
        Audio534443_PlaylistManager.setLoadedPlaylist(savedPlaylist);

        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534443_track_files);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534443_track_titles);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534443_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534443_track_types);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534443_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Show the cache on the rows and synchronize the playlist with it, once both are there.
     */
    private void syncCache()
    {
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlist != null && audioCacheService != null && adapter != null)
        {
            adapter.setCache(audioCacheService);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Attaches the current playlist to the list view, starts a cache sync, restores the saved
     * scroll row and runs any pending auto-play.
     */
    void refreshList()
    {
        int scrollIndex;

        if (recyclerView == null) return;

        // The adapter is created only once. Later calls give it the new playlist instead.
        if (recyclerView.getAdapter() == null)
        {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534443);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        syncCache();

        // Scrolls back to the row savePosition stored, or row 0 when none is stored.
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            scrollIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean playlistSame = playlist.matches(audioService.getPlaylist());

                // Auto-play runs only when the service is stopped, or paused on another list. For
                // example, a service paused on this same list keeps its track, and the pending
                // index is dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (resumePlayback)
            {
                final boolean playlistSame = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing is pending, so resumePlayback stays as it is.
                return;
            }

            resumePlayback = false;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing the maximum age from the
     * caller.
     */
    private void loadPlaylist(final long maxAgeMilliseconds)
    {
        final Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.action.LOAD", null, this, Audio534443_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534443_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534443.PlaylistManager.action.SAVE", null, this, Audio534443_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534443_playlist.json");

        // The current list is registered with the manager first, so the SAVE request writes this
        // instance.
        Audio534443_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, the list's playback state name and its current index.
     * refreshList reads the row back.
     */
    private void savePosition()
    {
        int scrollIndex;
        String playerState;
        int currentTrack;

        if (layoutManager != null)
        {
            scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example while the list is empty, so 0 is
            // stored instead.
            if (scrollIndex == -1) scrollIndex = 0;

            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                final SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", scrollIndex);

                    if (playlist != null)
                    {
                        playerState = playlist.playbackState.name();
                        currentTrack = playlist.getCurrentIndex();

                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", currentTrack);
                    }

                    // commit writes synchronously, before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the state that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", failedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is only captured while the info dialog is showing.
        // Otherwise the last known trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
}
