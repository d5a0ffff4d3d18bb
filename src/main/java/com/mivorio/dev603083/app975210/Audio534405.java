/*
 * Runs one playlist screen that lists audio tracks, drives a bound playback service and a bound
 * cache service, and mirrors their state in a control bar with seek bar, times, title, play/pause
 * and shuffle/repeat indicators. onCreate either builds the playlist straight from resource arrays
 * or asks a playlist manager service to load or expand it, and the result arrives later through a
 * local broadcast. onStart binds both services and registers four local receivers, which onStop
 * unregisters again after unbinding and saving the playlist. The playlist, audioService and
 * audioCacheService fields are shared by the UI handlers, the receivers, the service connections
 * and a background task that reconciles cache entries with files on disk. Row context menus set a
 * track as ringtone, notification or alarm after settings and storage permission steps, share it,
 * show a track info dialog, or run cache and playback actions.
 */
package com.mivorio.dev603083.app975210;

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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the control bar buttons, and refreshList passes it to
 * PlaylistAdapter as both the row click listener and the row context menu listener.
 */
public class Audio534405 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every method
     * checks it for null because it is absent until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the service
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * The cache service
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The reconciliation task last started by syncCache; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info dialog, restored after layout in onPrepareDialog and
     * kept across recreation through the saved instance state.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of dialog 2; each empty or null one hides its section
     * there, and all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved with the
     * instance state so a recreated screen starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelling dialog 3 or destroying the screen cancels it.
     */
    AudioInfoTask pendingTask;
    /**
     * A live stream whose url equals this value is not queried again; isNewUrl compares against
     * it. Volatile so a write from another thread is seen here.
     */
    volatile String failedUrl;
    /**
     * Whether the playlist comes from the playlist manager service instead of being built from
     * resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection plays track 0 once both playlist and
     * service exist; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the spinner on the refresh menu item was asked for before the menu existed;
     * onCreateOptionsMenu then shows it.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when this is false.
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once.
     */
    int appNameResId = -1;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm while a permission step is open, and -1
     * otherwise; pendingRequestArg holds the track index alongside it.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB white at alpha 0xDF used until applyToolbarColors replaces it with theme or swatch
     * colours; iconTint starts the same.
     */
    private int textColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These four flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink timer applies to the current time label; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread even when posted from a background callback.
     */
    final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is played and reset
     * once both playlist and service are ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the playback service binder. Play requests in playTrack also bind through it when
     * no bind is in place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, so this only works for a service running in the
            // same process.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused service on this playlist makes the current time blink at once, since no
            // state broadcast may come after binding.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists: a non-empty service playlist that matches ours
            // replaces our instance, so both share index and state; an empty or missing one
            // receives ours. A non-empty service playlist for another list is left alone.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Both branches clear the service's start position and auto-start flag
                        // before any auto-play below sends a play request.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            // The adapter must show the adopted instance, or rows would reflect
                            // the old list's current index.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play waits for this point when the playlist was ready before the service;
                // an explicit track wins over autoPlayPending, and both are cleared so it runs
                // once.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same in-process binder cast as the playback connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The cache service is given its file names before syncCache asks it about playlist
            // entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio534405_cache.dat");
            // Does nothing until the playlist and adapter exist; refreshList calls syncCache again
            // once they do.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                // Each tick alternates: visible when blinkVisible is true, invisible otherwise,
                // and then the flag flips, so the label flashes at the timer's period.
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays; when it stops playing the runnable does not
     * reschedule, and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position, so the label shows 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        // Posted on the seek bar, so it runs on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for a row. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)"; if the item is shareable its uri is added after a space. With no
     * title only the uri is used, and the result is always wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String yearStr = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                // The parenthesised part appears only when at least one of album, artist or year
                // is non-empty, and its parts are joined with ", " in that order.
                if(hasAlbum || hasArtist || hasYear) {
                    String info = title + " (";
                    if(hasAlbum) {
                        info = info + album;
                        if(hasArtist) {
                            info = info + ", " + artist;
                        }

                        if(hasYear) {
                            info = info + ", " + yearStr;
                        }
                    } else if(hasArtist) {
                        info = info + artist;
                        if(hasYear) {
                            info = info + ", " + yearStr;
                        }
                    } else if(hasYear) {
                        info = info + yearStr;
                    }

                    title = info + ")";
                }

                shareText = title;
                // A shareable item always gets its uri, even when the title part is empty, in
                // which case no separating space is added.
                if(item.isShareable()) {
                    if(title.length() > 0) {
                        shareText = title + " ";
                    }

                    shareText = shareText + item.uri;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{shareText});
    }

    /**
     * Final step before setting a sound: stores the request so the permission callbacks can finish
     * it. Without storage permission it asks, first through a rationale dialog if the system wants
     * one; with permission it sets the sound at once and clears the pending request.
     */
    private void checkStorageThenSet(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingRequestArg = trackIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button asks for the permission. A negative
                        // button or a cancel drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code (1, 2 or 3) doubles as the permission request
                                // code, so onRequestPermissionsResult can tell which sound type
                                // was asked for.
                                ActivityCompat.requestPermissions(Audio534405.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            } else {
                // Request code is the type, matching the cases in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

        } else {
            // Maps the menu group to RingtoneManager constants: 1 ringtone, 2 notification, 3
            // alarm.
            switch(type) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAgeMillis is passed
     * through, and onCreate gives 86400000 (one day) or 0. The answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.action.LOAD", null, this, Audio534405_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534405_playlist.json");
        loadIntent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Fills the dialog 2 fields for a live stream. Song title is appended to the item title after
     * two line separators, and status, listeners, peak, max and bitrate go into the shoutcast
     * section one per line; artist, album and year are emptied so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Info equal by reference to ShoutcastInfo.empty() is treated like null: title only and no
        // shoutcast section.
        if(info != null && info != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0?item.title + lineSep + lineSep + info.getSongTitle():item.title;
            shoutcastText = getString(info.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSep + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSep + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSep + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for live stream info, safe to call from any thread because the dialog work
     * is posted to the main handler. It clears the pending fetch first so a later save does not
     * restart it.
     */
    void showTrackDetails(final AudioItem item, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown, and the scroll
                    // offset is reset so new text starts at the top.
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }

    }

    /**
     * Applies the mode to both our playlist and the service's, then repaints the indicator, stores
     * the mode name under "PLAYLIST_MODE" and shows msg if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist plist = audioService != null ? audioService.getPlaylist() : null;
        if(plist != null) {
            plist.shuffleMode = mode;
            // The service list is shuffled only when its order differs from ours, or when we have
            // no playlist; when both refer to one instance, the first shuffle already reordered
            // it.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null? !plist.hasSameOrder(playlist):true)) {
                plist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }

    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer iconTint, SHUFFLE keeps the current drawable
     * and tints it with textColor, and any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            int tint;
            switch(mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.iconTint;
                    break;
                case SHUFFLE:
                    tint = this.textColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Updates the service and our playlist, repaints the indicator and stores the mode name under
     * "REPEAT_MODE"; msg is toasted only when non-empty, so menu calls pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * OFF shows the repeat icon in iconTint, ONE_TRACK the repeat-one icon in textColor, and
     * ALL_TRACKS the repeat icon, ending with the textColor filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int tint;
            switch(mode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.iconTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.textColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = this.textColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; the cancel
     * listener covers back press and outside touch.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service is on this playlist, so playback of another list shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the file's
     * existence on disk decides.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * Shows the cache on the rows and reconciles the playlist with it, once both are there.
     */
    private void syncCache() {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(this.playlist != null && this.audioCacheService != null && adapter != null) {
            adapter.setCache(this.audioCacheService);
            // A new task is made on each call and gets the activity through its field instead of a
            // constructor argument.
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * A null url is never new; otherwise it is new when no failed url is stored or it differs from
     * the stored one.
     */
    private boolean isNewUrl(String url) {
        return url != null && (this.failedUrl == null || !url.equals(this.failedUrl));
    }

    /**
     * Asks the user to grant system settings write access. OK opens the system page for this
     * package with request code 50, and onActivityResult resumes from there; refusing or
     * cancelling clears the pending request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingRequestArg = trackIndex;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev603083.app975210"));
                        startActivityForResult(settingsIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    // Hands the newly loaded playlist to the service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign newPlaylist to this.playlist first, so the isEqualTo check compares the
        // service list with the new one. If the service plays an unrelated list the method returns
        // without handing anything over.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.clearCache();
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when the item there is still the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by uri, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's playback state so the rows show the right
                // play or pause marks.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Reached also when the service has no playlist yet, in which case the new one is
            // simply handed over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the one showing instead of queueing
     * behind it.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means no swatch colour: textColor is then taken from the toolbar theme, if the theme
     * attribute resolves. iconTint is the theme's secondary text colour relative to textColor, or
     * textColor itself without a theme.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if(swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = swatchTextColor;
        }

        this.iconTint = this.textColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, the device has telephony; each failure
     * shows its own long toast. The work itself is sent to SetRingtoneService with item, folder
     * and type.
     */
    private void setAsSound(int trackIndex, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex)?this.playlist.getItem(trackIndex):null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // getSoundTypeLabel fills the type name into the message, and it throws
                        // for types other than ringtone, notification and alarm.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeLabel(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent svc = new Intent(this, SetRingtoneService.class);
                    svc.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.AUDIO_ITEM", item);
                    svc.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    svc.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(svc);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeLabel(type)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String msg) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(msg);
        }

    }

    private void setCurrentTime(String msg) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(msg);
        }

    }

    /**
     * Plays one track: sets our current index, then needs both a row item from the adapter and a
     * bound service, otherwise nothing is sent. The list is handed to the service before the play
     * action carries the index.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi look it up again and refresh the
            // title from the service.
            this.trackTitleView = null;
            // A play request made before binding also binds through the normal connection, whose
            // callback then updates the UI.
            if(!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }

    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4); 3 and
     * any other value throw IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service: an empty playlist
     * with name, modes and class name as id is set as the manager's current one, the array ids are
     * sent, and the result is saved after expansion. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio534405_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio534405/playlist_975210_603083_534405";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio534405_PlaylistManager.setCurrentPlaylist(builder.build());
        svc.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534405_track_files);
        svc.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534405_track_titles);
        svc.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534405_track_descriptions);
        svc.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534405_track_types);
        svc.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534405_playlist.json");
        svc.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(svc);
        this.showRefreshItem();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use, reconciles it with the
     * cache, restores the scroll position stored under "listIndex" and then runs any pending
     * auto-play.
     */
    void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio534405));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            this.syncCache();

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                // Auto-play starts only if the service is stopped, or paused on another list; a
                // pause on this list is kept. The requested track is cleared whether or not it
                // played.
                if(this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // Operator precedence makes this isStopped() || (isPaused() && not the same
                    // list). A pause on this same list is therefore not overridden by auto-play.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if(this.autoPlayPending) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                } else {
                    // Nothing was pending, so autoPlayPending, already false, is left alone.
                    return;
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Repeat and shuffle modes live in this named file. The list position lives in
     * getPreferences, which belongs to this activity alone.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev603083.app975210.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws if the stored text is not a
     * RepeatMode name. The playlist, service and OFF fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when none is fully visible,
     * plus the playlist's playback state name and current index when a playlist exists.
     */
    private void savePosition() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is bound, we have a playlist and it matches the service's; the
     * seek bar, buttons and broadcasts are ignored otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate settings write grant, so it is treated as given.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE disables
     * ringtone entries.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show the spinner; before the menu exists it
     * records the request in refreshPending for onCreateOptionsMenu.
     */
    void showRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }

    }

    /**
     * Zeroes the seek bar and shows 0:00, finding the seek bar first if it is not cached.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void hideRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshPending = false;
    }

    /**
     * Re-reads the control bar from the service. With the service on this list the seek bar is
     * enabled, sized to the duration and set to the position, and progress polling starts while
     * playing; otherwise all controls reset to the no-track state and rows are redrawn.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when nothing better is shown: no
                    // cached view, no text yet, or the no-track text.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int curMillis = this.audioService.getCurrentPosition();
                    if(curMillis != -1) {
                        this.seekBar.setProgress(curMillis);
                        this.setCurrentTime(TimeFormat.format(curMillis));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int totalMillis = this.audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    this.setTotalTime(totalMillis != -1?TimeFormat.format(totalMillis):"0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only on this list's playback; the time label follows
                // the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The manager saves whatever it holds as current, so our playlist is set there first.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.action.SAVE", null, this, Audio534405_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534405_playlist.json");
        Audio534405_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(svc);
    }

    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Requires the label to be known; stopping always leaves it visible so a blink never ends with
     * the time hidden.
     */
    void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other position is played through playTrack, which does
     * nothing if the adapter has no item there.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The item id of each entry is the row position, and the group id picks
     * the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Ringtone also needs
     * telephony, and the info entry only appears when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio534405_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system settings write page; if access was granted the
     * pending sound request continues to the storage check, otherwise it is dropped. Both cases
     * still reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.checkStorageThenSet(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play restarts the current track, or track 0 when there is no
     * playlist, through the service; prev and next go through the service only when it plays this
     * list, otherwise they move our own cursor and redraw rows.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            Intent intent;
            if(id == R.id.play) {
                if(this.audioService == null) {
                    return;
                }

                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // A list without a current index sends whatever getCurrentIndex returns, which may
                // be -1.
                intent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                intent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            } else if(id == R.id.pause) {
                if(this.audioService == null) {
                    return;
                }

                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if(id == R.id.stop) {
                if(this.audioService == null) {
                    return;
                }

                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if(id == R.id.prev) {
                if(this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist's, so it matches the
                // icon drawn by updateModeIcons.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new
                // mode.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Row positions arrive as item ids, so -1 means no row and goes to super; the group id selects
     * the action, and groups other than 1 to 4, 6 and 11 to 19 go to super as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Only stores the item and shows progress dialog 3; onPrepareDialog starts the actual
        // fetch.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemId);
                if(infoItem != null) {
                    this.pendingItem = infoItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        switch(groupId) {
            case 1:
                if(this.ringtoneAllowed) {
                    // Settings write access is checked first, then storage permission inside
                    // checkStorageThenSet; each step can pause for the user and resume from its
                    // callback.
                    if(this.canWriteSettings()) {
                        this.checkStorageThenSet(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.checkStorageThenSet(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.checkStorageThenSet(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            case 4:
                if(this.shareAllowed) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if(shareItem != null) {
                            String shareText = this.buildShareText(shareItem);
                            // Uses a listening_to line with the app name when the built text is
                            // empty.
                            if(shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            // Download then play: only remote, non-live items qualify. A play PendingIntent
            // carries the index, playlist id, manager prefix, title and a PendingIntent that
            // reloads the playlist file, and is handed to the cache service or sent inside a
            // DOWNLOAD intent when it is not bound.
            case 11:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    if(downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next() so it is
                        // not matched to an earlier one with the same intent.
                        int requestCode = RequestCodes.next();
                        Playlist plist = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev603083.app975210.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
                        if(plist != null) {
                            playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_ID", plist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_MANAGER_PREFIX", Audio534405_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev603083.app975210.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio534405_PlaylistManager.createLoadIntent(this, "Audio534405_playlist.json");
                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(pendingPlay != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(downloadItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY_INTENT", pendingPlay);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when the system returns no PendingIntent for the play
                        // intent.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a download without auto-play; like case 11 it falls back to a DOWNLOAD intent
            // when the cache service is not bound.
            case 12:
                if(this.playlist != null) {
                    AudioItem queueItem = this.playlist.getItem(itemId);
                    if(queueItem != null && queueItem.isRemote() && !queueItem.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(queueItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", queueItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem dlItem = this.playlist.getItem(itemId);
                    if(dlItem != null) {
                        this.audioCacheService.cancelDownload(dlItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is current in the list the service plays;
            // any other row is ignored.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                return true;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                return true;
            // Resets saved progress for a row to 0. The current row of this list playing in the
            // service is also seeked to 0; any other row only needs the cache service. Rows are
            // redrawn only if something was reset.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if(isCurrent) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUriAt(itemId), 0);
                        }

                        progressReset = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUriAt(itemId), 0);
                        progressReset = true;
                    }

                    if(progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the row's cached file through the bound service, or with a DELETE intent
            // when it is not bound.
            case 19:
                if(this.playlist != null) {
                    AudioItem delItem = this.playlist.getItem(itemId);
                    if(delItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(delItem.uri);
                        } else {
                            Intent delIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", delItem.uri);
                            this.startService(delIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires up the control bar and list, restores saved dialog and menu state, reads any auto-play
     * track, and then either builds the playlist from resources or leaves it to the playlist
     * manager. Colours come from the theme until onToolbarSwatchReady supplies swatch colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio534405_activity_title);
        // The control bar is inflated into a stub; NO_ID keeps the id the inflated layout root
        // already has instead of giving it a new one.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when the saved state shows the info dialog was open or a fetch was pending; it
        // changes the playlist load's max age below.
        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.failedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent launchIntent = this.getIntent();
        if(launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
        }

        this.autoPlayPending = false;
        // The manager is asked only when it is idle. An expandable playlist is loaded from its
        // file, accepting any age (0) when track info must be restored and otherwise passing
        // 86400000 ms, one day; a plain playlist is built at once from the resource arrays.
        if(!Audio534405_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio534405_track_types, R.array.Audio534405_track_files);
            if(this.playlistExpandable) {
                this.needsRefresh = true;
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo?86400000L:0L;
                this.schedulePlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio534405/playlist_975210_603083_534405";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio534405_track_files, R.array.Audio534405_track_titles, R.array.Audio534405_track_descriptions, R.array.Audio534405_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // The manager is busy, so the playlist will arrive by broadcast. On a fresh start the
            // expandable flag is worked out here, and a running expansion shows the spinner.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio534405_track_types, R.array.Audio534405_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            if(Audio534405_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme; onToolbarSwatchReady repaints with swatch
        // colours later.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress dialog during a
     * fetch. Each is built once and reused, and onPrepareDialog fills it on every show;
     * removeDialog(3) discards the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Closing the info dialog by OK or cancel clears showingTrackInfo, so it
                        // is not restored after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next info request builds a fresh one and no result shows dialog 2
                        // later.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists keep the refresh item; a spinner requested earlier is shown
        // now that the item exists.
        if(this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshPending) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels any info fetch, stops the blink timer and drops the service reference so late
     * callbacks find no service.
     */
    @Override
    protected void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled are consumed here; the rest, including both shuffle items, are also
     * passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track, or toasts when there is none or the index is out
                // of range.
                if(this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, because refreshList restores it
                // when the expanded list arrives.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // With a track in the service, the share text is its now-playing text, unless that
                // is the no-track text, plus the uri when shareable; otherwise it is built from
                // our current item.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem curItem = this.audioService.getCurrentItem();
                    if(curItem != null && curItem.isShareable()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + curItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildShareText(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 shows each section only when its text is non-empty. Empty sections have their
     * heading, divider and text removed from the layout (GONE). Dialog 3 starts the fetch that fills
     * those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        // Description is the last section, so the method ends once the scroll
                        // restore is posted.
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Picks how to fetch info for the requested item. Streams ask the server for status,
            // unless the url equals failedUrl. Assets are read from the packaged file, and
            // anything else is read remotely. With no pending item, the progress dialog is simply
            // removed.
            final AudioItem requested = this.pendingItem;
            // Live streams either query the server or, for the failed url, show dialog 2 at once
            // with empty shoutcast info.
            if(requested != null) {
                if(requested.type.isLiveStream()) {
                    if(this.isNewUrl(requested.uri)) {
                        this.pendingItem = requested;
                        LiveStreamInfoCallback shoutcastListener = new Audio534405TrackInfoResultListener(this, requested);
                        LiveStreamInfoTask shoutcastTask = new LiveStreamInfoTask(shoutcastListener);
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{requested.uri});
                        return;
                    }

                    this.showTrackDetails(requested, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = requested;
                AudioInfoCallback metadataListener = new AudioInfoCallback() {
                    @Override
                    public void onComplete(AudioInfoMetadata metadata) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        // Filled on completion: metadata title when non-empty, else the item
                        // title; album, artist and year come from the metadata or stay null, which
                        // hides those sections.
                        trackInfoTitle = metadata != null && metadata.title.length() > 0?metadata.title:requested.title;
                        trackInfoAlbum = metadata != null?metadata.album:null;
                        trackInfoArtist = metadata != null?metadata.artist:null;
                        trackInfoYear = metadata != null?metadata.year:null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = requested.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if(requested.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    this.pendingTask = assetTask;
                    try {
                        String fileName = requested.uri;
                        // Null while a restored page still loads its playlist.
                        String folder = (this.playlist != null ? this.playlist.folder : null);
                        // Relative asset paths are resolved in the playlist folder: folder "music"
                        // and uri "a.mp3" give "music/a.mp3"; with no folder the uri is used as
                        // is.
                        String path = folder != null && !"".equals(folder)?folder + "/" + fileName:fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if(this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackDetails(requested, ShoutcastInfo.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                FileInfoTask remoteTask = new FileInfoTask(metadataListener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{requested.uri});
                return;
            }

            // Without a pending item, for example after a restore that had none, the progress
            // dialog is removed again.
            if(this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * agrees with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones checkStorageThenSet used; a grant sets the sound for the stored
     * track index. The pending request is cleared after every result, including denials and codes
     * handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Back from the background, an expandable playlist is expanded again if the manager reports
     * EXPANDED, or reloaded with a one-day max age if it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio534405_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.schedulePlaylistLoad(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from the view only while the dialog shows; otherwise
     * the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if(this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        state.putString("LastBad7Html", this.failedUrl);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        state.putBoolean("NeedRefreshAction", this.needsRefresh);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service unless a bind is already in place or under way, and starts and
     * binds the cache service alongside it. Each receiver is registered only when its field is
     * null, which onStop restores, so a start never registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev603083.app975210.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is also started, so downloads under way outlive this page.
            Intent cacheIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.START", null, this, AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter broadcastActions;
        if(this.audioReceiver == null) {
            broadcastActions = new IntentFilter("com.mivorio.dev603083.app975210.broadcast.STATE_CHANGED");
            broadcastActions.addAction("com.mivorio.dev603083.app975210.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastActions.addAction("com.mivorio.dev603083.app975210.broadcast.POSITION_CHANGED");
            broadcastActions.addAction("com.mivorio.dev603083.app975210.broadcast.TRACK_CHANGED");
            broadcastActions.addAction("com.mivorio.dev603083.app975210.broadcast.ERROR");
            broadcastActions.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, broadcastActions);
            }
        }

        if(this.ringtoneReceiver == null) {
            broadcastActions = new IntentFilter("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_SET");
            broadcastActions.addAction("com.mivorio.dev603083.app975210.SetRingtoneService.ERROR");
            broadcastActions.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, broadcastActions);
            }
        }

        if(this.playlistReceiver == null) {
            broadcastActions = new IntentFilter("com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastActions.addAction("com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastActions.addAction("com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastActions.addAction("com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastActions.addAction("com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.broadcast.ERROR");
            broadcastActions.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, broadcastActions);
            }
        }

        if(this.cacheReceiver == null) {
            broadcastActions = new IntentFilter("com.mivorio.dev603083.app975210.AudioCache.broadcast.STATUS_CHANGE");
            broadcastActions.addAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.LOADED");
            broadcastActions.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, broadcastActions);
        }

        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops cached views so the
     * next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio534405_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind under way counts too, because bindService was already called and must be matched
        // by unbindService.
        if(this.serviceBound || this.serviceStarting) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * -1 as the title colour keeps the control bar background; the body text colour goes to
     * applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if(titleTextColor != -1) {
            this.toolbarColor = titleTextColor;
            LinearLayout contentView = (LinearLayout)this.findViewById(R.id.music_controls);
            if(contentView != null) {
                contentView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev603083.app975210.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles playlist manager results: loaded or expanded playlists replace ours with the stored
     * modes, NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before our playlist is replaced: true when the service is bound and has
                // no playlist or one matching our old list, so the service should follow the new
                // list.
                boolean autoPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio534405_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is saved again, with the repeat and shuffle modes just
                    // applied.
                    savePlaylist();
                    if(autoPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    // A paused service on this list makes the time blink, as after binding.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

                return;
            }

            if("com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if("com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio534405_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if(autoPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
                return;
            }

            // valueOf throws if the status extra is not a PlaylistStatus name; a missing extra is
            // ignored.
            if(!"com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev603083.app975210.Audio534405.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show their tracks' cache states. A loaded map is first checked against the files.
            if("com.mivorio.dev603083.app975210.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                syncCache();
            }
            // Every cache broadcast redraws all rows, LOADED or not.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the control bar; all of them are ignored unless the service
     * is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()) {
                String text;
                if("com.mivorio.dev603083.app975210.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.STATE");
                    // Preparing shows pause, zeroed progress and the new title; Stopped resets and
                    // clears the title unless it is the no-track text; Playing refreshes the whole
                    // bar; Paused shows play and starts blinking. Rows are redrawn after any state
                    // change.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev603083.app975210.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev603083.app975210.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    }
                } else if("com.mivorio.dev603083.app975210.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track text; non-empty text is blanked while the
                    // service is stopped and a real title is shown.
                    if(text != null && text.length() != 0) {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if(!"com.mivorio.dev603083.app975210.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev603083.app975210.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.ERROR_MESSAGE");
                    if(text != null) {
                        setTrackTitle(text);
                    }
                }

            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the files on disk, in the background, reading
     * the activity's fields through the activity reference. Its result says whether any entry
     * changed, and only then does onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio534405 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist syncPlaylist = this.activity.playlist;
            boolean changed = false;
            if(syncPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.canDownload();
                String url;
                CacheItem cacheItem;
                if(this.activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the playlistIsCurrent checks below keep any track from being treated as
                    // current.
                    boolean playlistIsCurrent = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // tracks.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            url = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if(this.activity.audioCacheService.hasEntry(url)) {
                                cacheItem = this.activity.audioCacheService.getItem(url);
                                // A downloaded flag whose file is gone, or set while caching is
                                // disabled, is cleared.
                                if(cacheItem.downloaded) {
                                    if(!cacheEnabled || !this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With downloading allowed, a QUEUED entry is queued again, but
                                // only for remote non-live tracks.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isRemote() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrent)) {
                                    this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused, and is left as is otherwise.
                            if(playlistIsCurrent && isCurrent) {
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.updateStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are reconciled; play
                    // states are not touched.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            url = track.uri;
                            if(this.activity.audioCacheService.hasEntry(url)) {
                                cacheItem = this.activity.audioCacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        /**
         * A cancelled task or one that changed nothing leaves the rows as they are.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
