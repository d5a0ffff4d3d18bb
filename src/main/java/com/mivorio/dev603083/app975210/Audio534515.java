/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies of tracks. onStart binds both services and registers local broadcast receivers; onStop
 * saves an expandable playlist, cancels the cache sync, unbinds and unregisters. The
 * ServiceConnection callbacks either hand this screen's playlist to the service or adopt the
 * service's matching one. The playlist comes straight from resource arrays in onCreate or arrives
 * later through Audio534515_PlaylistManager load, expand and save broadcasts. Shuffle and repeat
 * modes persist in shared preferences, and each row's context menu sets sounds after permission
 * checks, shares, shows track info in managed dialogs 2 and 3, or controls caching.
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

public class Audio534515 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady only when it receives a color other than -1, and painted onto
     * the music_controls background there.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing. It is saved
     * under "StatusText", and updatePlaybackUi and AudioServiceReceiver compare it with
     * R.string.no_track to decide whether now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * Null until audioServiceConnection connects and again after onDestroy, so nearly every
     * playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection; onStop unbinds the cache service only when this is true.
     */
    private boolean cacheServiceBound;
    /**
     * Read on the CacheSyncTask background thread as well as on the main thread; null until the
     * cache connection completes.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds only the most recent sync task; syncCache replaces it on each run and onStop cancels
     * whatever it holds.
     */
    private Audio534515.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, restored after rotation through the saved bundle
     * and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. fillStreamInfo, the tag callback or the
     * asset failure path set them, and they are saved and restored as a group.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while dialog 3 is pending. It is saved as
     * "GettingTrackInfo", so a recreated screen counts as restoring track info and can restart the
     * fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result arrives.
     */
    AudioInfoTask trackInfoTask;
    /**
     * Compared by shouldFetchStreamInfo: a URL equal to this value is not fetched again and gets
     * empty stream info. volatile makes a write from any thread visible to the main thread that
     * reads it.
     */
    volatile String failedUrl;
    /**
     * True when the track resource arrays can be expanded. That case loads the playlist
     * asynchronously through the manager service; otherwise onCreate builds it directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * onCreate always sets this false; onServiceConnected and updateList consume it as a one-shot
     * request to play track 0.
     */
    private boolean playFirstTrack;
    /**
     * Set true when a non-configuration instance is retained and reset to false in every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps the refresh item; startRefreshProgress and
     * stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress start requested before the menu existed, so onCreateOptionsMenu can
     * replay it; it also survives recreation in the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When it matches the service's playlist, onServiceConnected replaces
     * it with the service's instance so both share one current index and state.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unresolved; onCreate looks the app-name resource up once and the share fallbacks
     * use it.
     */
    int appNameResId = -1;
    /**
     * -1 means no pending action. With pendingTrackIndex it carries a set-sound request (1
     * ringtone, 2 notification, 3 alarm) across the confirm dialog, the system settings screen and
     * the runtime permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * 0xDFFFFFFF is white with alpha 0xDF (223 of 255); applyControlColor replaces both defaults
     * once a theme or swatch color is known.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only after onServiceConnected. bindRequested is set as soon as
     * bindService is called, so a pending bind is not issued twice; onStop unbinds when either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate both the context-menu entries and their handlers; here they all start
     * true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Flipped on every blink tick, so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor during activity construction, so it posts to the
     * main thread; background info callbacks use it to touch dialogs.
     */
    final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed once,
     * by onServiceConnected or updateList, whichever sees a service and a playlist first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. It reconciles this screen's playlist with the service's before
     * any auto-play starts, so playback uses a single shared playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService must be assigned before updatePlaybackUi, which reads it to choose
            // between live controls and the idle state.
            Audio534515.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio534515.this.serviceBound = true;
            Audio534515.this.updatePlaybackUi();
            // A playlist already paused when the screen reconnects makes the current time blink
            // immediately, the same as a Paused broadcast.
            if (Audio534515.this.audioService != null && Audio534515.this.isPlayingPlaylist()
                    && Audio534515.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio534515.this.startBlinking();
            }
            if (Audio534515.this.playlist != null && Audio534515.this.audioService != null) {
                Playlist servicePlaylist = Audio534515.this.audioService.getPlaylist();
                // A non-empty service playlist that matches ours is adopted, keeping the service's
                // current track and state; one that does not match is left alone and nothing is
                // handed over. With none or an empty one, ours is given to the service instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio534515.this.playlist.matches(servicePlaylist)) {
                        Audio534515.this.playlist = servicePlaylist;
                        // Every handover or adoption resets the start position and turns auto-start
                        // off. playTrack and the context-menu controls do the same.
                        Audio534515.this.audioService.startPosition = 0;
                        Audio534515.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio534515.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio534515.this.audioService.setPlaylist(Audio534515.this.playlist);
                    Audio534515.this.audioService.startPosition = 0;
                    Audio534515.this.audioService.setAutoStart(false);
                }
                // An explicit autoPlayTrack takes precedence over playFirstTrack. Both are cleared
                // afterwards, so a later reconnect from another onStart does not start playback
                // again.
                if (Audio534515.this.autoPlayTrack >= 0) {
                    Audio534515.this.playTrack(Audio534515.this.autoPlayTrack);
                    Audio534515.this.autoPlayTrack = -1;
                    Audio534515.this.playFirstTrack = false;
                } else if (Audio534515.this.playFirstTrack) {
                    Audio534515.this.playTrack(0);
                    Audio534515.this.playFirstTrack = false;
                }
            }
            // Runs last because getShuffleMode and getRepeatMode can fall back to the service's
            // modes, which are only readable once it is connected.
            Audio534515.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays true, so onStart will not bind
            // again until onStop resets both flags.
            Audio534515.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service instance is read through the binder; syncCache below needs it set,
            // together with an adapter and a playlist.
            Audio534515.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio534515.this.cacheServiceBound = true;
            // Both file names are handed over before syncCache, so the sync compares the playlist
            // against whatever entries the service holds after these calls.
            Audio534515.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio534515.this.audioCacheService.preloadCache("Audio534515_cache.dat");
            Audio534515.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio534515.this.cacheServiceBound = false;
            // cacheHandle is dropped together with the bound flag when the cache service goes
            // away.
            Audio534515.this.cacheHandle = null;
        }
    };

    /**
     * Blinks the current-time label while playback is paused. startBlinking and stopBlinking drive
     * the timer, and the tick interval belongs to BlinkTimer.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio534515.this.currentTimeView != null) {
                // The label is set from the flag first and the flag is flipped afterwards, so
                // successive ticks show, hide, show and so on.
                if (Audio534515.this.blinkVisible) {
                    Audio534515.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio534515.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio534515.this.blinkVisible = !Audio534515.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position once a second. It reschedules itself only while
     * isPlaying() is true, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio534515.this.audioService != null) {
                if (Audio534515.this.seekBar != null) {
                    int position = Audio534515.this.audioService.getCurrentPosition();
                    // -1 means the service reports no position; the label then falls back to
                    // "0:00".
                    if (position != -1) {
                        Audio534515.this.seekBar.setProgress(position);
                        Audio534515.this.setCurrentTime(formatTime(position));
                    } else {
                        Audio534515.this.seekBar.setProgress(position);
                        Audio534515.this.setCurrentTime("0:00");
                    }
                    if (Audio534515.this.audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view;
                        // updatePlaybackUi starts the loop again whenever playback resumes.
                        Audio534515.this.seekBar.postDelayed(Audio534515.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item: title with an optional "(artist, album, year)" part,
     * then the URI when the item is shareable. Example: title "Song", artist "A", no album, year
     * "1999", shareable URI "u" gives "Song (A, 1999) u", wrapped in R.string.listening_to.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists; a bare title
                // stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The URI follows the text after a space only when isShareable() is true.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title the URI is used alone, whether or not the item is shareable; with
                // neither, text stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text is passed through R.string.listening_to, so callers always get the
        // formatted sentence.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage write permission is held. The
     * request is stored first because the rationale dialog and onRequestPermissionsResult finish
     * it later; only the already-granted path calls setSound here and clears the pending values
     * itself.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user denied the permission before without blocking further prompts;
            // the explanation dialog is shown first in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to
                        // the permission request. Cancel, back and any other button drop the
                        // pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio534515.this.pendingRequestCode = -1;
                                Audio534515.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode (1 to 3) is reused as the permission request
                                // code, so onRequestPermissionsResult can map the answer back to a
                                // sound type.
                                ActivityCompat.requestPermissions(Audio534515.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio534515.this.pendingRequestCode);
                                return;
                            default:
                                Audio534515.this.pendingRequestCode = -1;
                                Audio534515.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio534515.this.pendingRequestCode = -1;
                        Audio534515.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed: the system prompt is requested directly, and
            // onRequestPermissionsResult finishes the action and clears the pending values.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound types
        switch (requestCode) {
            case 1:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here only for the granted path; the other paths clear them in the dialog
        // callbacks or in onRequestPermissionsResult.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a stored copy
     * up to maxAgeMillis old. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver; callers pass one day normally and 0 when track
     * info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.action.LOAD", null,
                this, Audio534515_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534515_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. The check uses reference comparison, so the
     * plain branch is taken for null or for exactly the object that ShoutcastInfo.empty() returns.
     */
    private void fillStreamInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastText;
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the station title, a blank line, then the
            // song, for example "Radio X\n\nSome Song"; otherwise only the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak, maximum, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty so onPrepareDialog hides those sections for
        // streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows stream info once a fetch ends. The task and item are cleared at once so a cancel or
     * save no longer sees a pending fetch; the dialog work is posted to the main-thread handler,
     * which swaps progress dialog 3 for info dialog 2.
     */
    void showStreamInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio534515.this.removeDialog(3);
                    Audio534515.this.fillStreamInfo(item, metadata);
                    Audio534515.this.trackInfoScrollY = 0;
                    Audio534515.this.showingTrackInfo = true;
                    Audio534515.this.showDialog(2);
                    Audio534515.this.shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer indicatorColor; SHUFFLE keeps the current
     * drawable and tints it with the full controlColor; any other value restores the plain icon in
     * the dim color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
     * stored preference, in that order. Shuffle reorders the local playlist first, so the service
     * copy is reshuffled only when it is not already in the same order or there is no local
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored as the enum name under "PLAYLIST_MODE"; getShuffleMode reads it back with
        // valueOf. commit writes synchronously before the toast appears.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null and get no toast; the indicator button passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in full color,
     * ALL_TRACKS the plain repeat icon in full color; any other value falls back to the dimmed
     * plain icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the stored preference
     * under "REPEAT_MODE". Unlike shuffle, the service takes the mode directly rather than through
     * its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press and outside touches, which give no button click.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Pause shows only when playback runs and the service plays this screen's playlist, so a
     * different playlist playing in the service still shows Play here. Exactly one of the two
     * buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requires a bound cache service and treats fileName as a file path. CacheSyncTask calls this
     * on its background thread for each cached entry.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Shows the cache on the rows and synchronizes the playlist with it, once both are there.
     */
    private void syncCache() {
        // recyclerView is dereferenced without a check, so this must not run before onCreate sets
        // it. The sync runs only when playlist, cache service and adapter all exist; otherwise a
        // later caller (updateList, the cache connection or the LOADED broadcast) starts it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlist != null && audioCacheService != null && playlistAdapter != null) {
            playlistAdapter.setCache(audioCacheService);
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads everything through this field, so it must be set before
            // execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Null URLs are never fetched; a URL equal to failedUrl is skipped and answered with empty
     * stream info.
     */
    private boolean shouldFetchStreamInfo(String url) {
        return url != null && !url.equals(failedUrl);
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Opens the system screen where the user grants this app permission to change system settings.
     * Request code 50 brings the result to onActivityResult, which rechecks the permission and
     * resumes the stored sound request through setSoundWithPermission.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio534515.this.pendingRequestCode = -1;
                        Audio534515.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev603083.app975210"));
                        Audio534515.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio534515.this.pendingRequestCode = -1;
                        Audio534515.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio534515.this.pendingRequestCode = -1;
                Audio534515.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. If the service plays an unrelated playlist it returns early, leaving the
     * service untouched; with no service playlist the new one is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // When the service already holds the screen's own playlist, the index step is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if that row still holds the service's
                    // current item. Otherwise the item is searched in the new playlist, first as
                    // an item and then by URI; for example a current track moved from row 3 to row
                    // 5 is found at 5.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new playlist rows show whether the current track is
                // playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A single Toast is reused so quick messages replace one another instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Paints the player controls. -1 means derive the color from the toolbar theme's text color;
     * another value is used as given. indicatorColor becomes the theme's secondary text variant of
     * it, or the control color itself when there is no toolbar theme.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            // With no toolbar theme, a -1 request leaves controlColor at its previous value.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        indicatorColor = this.controlColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat use the dim indicator color here; updateShuffleIcon and
        // updateRepeatIcon later switch to the full color for active modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    /**
     * Sends one track to SetRingtoneService as a ringtone, notification or alarm sound after
     * checks in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and telephony for ringtones. Each failed check shows a long toast and stops; the
     * outcome returns as RINGTONE_SET or ERROR broadcasts.
     */
    private void setSound(int trackIndex, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices whose phone type is PHONE_TYPE_NONE cannot use a ringtone, so that
                    // request is refused with the Wi-Fi message.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * The view is looked up lazily and then kept; setCurrentTime does the same for the
     * current-time label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the row at index. The local current index moves first, so the service receives a
     * playlist already pointing at the track; playback starts only when the adapter has an item at
     * that index and the service exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every explicit play resets the start position and turns auto-start off before the
            // play intent.
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // Sent through startService, so the service keeps running after this screen unbinds;
            // TRACK_INDEX names the row to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes updatePlaybackUi treat the title as unset and write
            // the new now-playing text.
            trackTitleView = null;
            // When this bind is still pending, the UI refresh happens
            // in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event": the lower-cased type name plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is kept even when the view is missing, so the title survives in the saved bundle.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * afterwards. The template playlist goes in through the static setter before the intent
     * starts, and the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio534515_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio534515/playlist_975210_603083_534515";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The stored modes are set on the template so the expanded playlist starts with the user's
        // shuffle and repeat choices.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist id, the same id onCreate gives a playlist built straight
        // from resources.
        builder.id = getClass().getName();
        Audio534515_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio534515_track_files);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio534515_track_titles);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio534515_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio534515_track_types);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534515_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter with this screen as its three listeners on
     * first use and swapping the playlist afterwards. It then syncs cache state, restores the
     * saved scroll position and handles any pending auto-play.
     */
    void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio534515));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        syncCache();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is the first fully visible row saved by saveListState; 0 when none was
            // stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or paused on a
                // different playlist. A service playing another playlist is not interrupted, yet
                // autoPlayTrack is still cleared below.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstTrack) {
                    return;
                }
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            // Reached only after a request was considered, so a second updateList call does not
            // auto-play again.
            playFirstTrack = false;
        }
    }

    /**
     * Named after the package rather than this class, unlike the getPreferences file used for
     * the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev603083.app975210.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The playlist and service fallbacks run only
     * when preferences are null. valueOf throws IllegalArgumentException on a stored name that is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL, with the same
     * fallbacks and the same valueOf behavior.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the list position, playback state and current track in this activity's own
     * preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
     * saved as 0 so updateList can scroll to it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist matches this screen's playlist; most
     * controls act on the service only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission needed no runtime grant, so older
     * devices always pass.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        // "phone" is Context.TELEPHONY_SERVICE; PHONE_TYPE_NONE means the device has no phone
        // radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress. Without the menu item yet, the
     * request is remembered and onCreateOptionsMenu replays it.
     */
    void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Puts the bar and label back to zero; the bar is looked up again because onStop clears the
     * cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also cancels a remembered start, so a later menu creation does not show a stale spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up on every call
     * because onStop clears it. When the service plays this playlist, bar, times and title show
     * its track; otherwise the controls fall back to the idle state with R.string.no_track.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it was never set, its view was dropped, or
                    // it still says no track, so a more recent broadcast title is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second progress loop; it stops by itself when
                        // playback is no longer running.
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is attached again on each live redraw. User drags seek only while
                // the service plays this playlist, but the label follows the finger in every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio534515.this.audioService != null) {
                            if (Audio534515.this.isPlayingPlaylist()) {
                                Audio534515.this.audioService.seekTo(progress);
                            }
                            Audio534515.this.setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Redrawing the rows lets them reflect the idle state after the playlist is no longer
            // the one playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the playlist file; a PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.action.SAVE", null,
                this, Audio534515_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534515_playlist.json");
        Audio534515_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * The label is forced visible after stopping, so a stop during a hidden tick does not leave
     * the time hidden; nothing happens while the label has not been looked up.
     */
    void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored modes, not the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. Each item id is the row position, so onContextItemSelected
     * reads the track index from getItemId; the group id selects the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534515_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings used. With the permission now held and a complete
        // pending request, the flow continues to the storage-permission step; without the
        // permission, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as start intents.
     * Previous and next go to the service only when it plays this playlist; otherwise they just
     * move the local cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // When the service is not connected, these buttons do nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first and resets the
                    // start position; TRACK_INDEX is the playlist's current index, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // With this playlist not in the service, previous only moves the highlight;
                    // the new index is used the next time Play is pressed.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, reading the
                    // current mode from preferences.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast for each step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Dispatches row context-menu choices. The item id is the row index and -1 goes to the
     * superclass. Group 6 opens track info; groups 1 to 3 set sounds; 4 shares; 11 to 19 are cache
     * and playback actions; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // The label lets the inner cases leave both switches with break groups, which ends
                // at the final return true without the analytics calls.
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Sound types need two grants: write-settings first, through the
                            // system screen, then storage write permission inside
                            // setSoundWithPermission.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String shareText = getShareText(selected);
                                    // Falls back to the app-name sentence when the share text is
                                    // empty.
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                            : shareText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        Intent cacheIntent;
                        Intent controlIntent;
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    // Only remote tracks that are not live streams can be
                                    // downloaded; other rows fall through without action.
                                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                        // Each PendingIntent gets its own RequestCodes.next()
                                        // value. Intents that differ only in extras would
                                        // otherwise match one existing PendingIntent and share its
                                        // extras.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        // playIntent tells AudioService which row and playlist to
                                        // play once the download finishes; it carries the playlist
                                        // id, the manager's action prefix, an optional title and a
                                        // PendingIntent for the manager's load intent for the same
                                        // file.
                                        Intent playIntent = new Intent("com.mivorio.dev603083.app975210.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio534515_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev603083.app975210.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio534515_PlaylistManager.createLoadIntent(this,
                                                "Audio534515_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (audioCacheService != null) {
                                                // With the cache service bound, the download starts
                                                // directly and carries the play PendingIntent;
                                                // otherwise the same request goes to
                                                // AudioCacheService as a DOWNLOAD intent with
                                                // AUTOPLAY true.
                                                audioCacheService.startDownload(selected.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent leaves nothing to hand the cache
                                        // service, so the error toast is shown instead.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                        // Group 12 queues a download without auto-play, directly
                                        // when bound or through a DOWNLOAD intent with AUTOPLAY
                                        // false.
                                        if (audioCacheService != null) {
                                            audioCacheService.queueDownload(selected.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI",
                                                selected.uri);
                                        cacheIntent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Group 13 cancels a download only through the bound service;
                                // without it the choice is consumed with no effect.
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Groups 14 and 15 both play the selected row.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Groups 16 and 17 pause or stop only when the row is the
                                // service's current track in this playlist; for any other row the
                                // choice does nothing.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.matches(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoStart(false);
                                    controlIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.matches(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoStart(false);
                                    controlIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Group 18 restarts a track. The current track in the service is
                                // sought to 0 and its cache progress zeroed; any other row only
                                // has its cache progress zeroed, which needs the cache service.
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.matches(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.updateProgress(this.playlist.getUriAt(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.updateProgress(this.playlist.getUriAt(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            // Group 19 deletes the cached copy, directly when
                                            // bound or through a DELETE intent to the cache
                                            // service.
                                            audioCacheService.deleteCached(selected.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI",
                                                selected.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached only through the inner switch's plain breaks: a started download
                        // in group 11 and the play actions in 14 and 15.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    // trackInfoItem must be set before showDialog, because onPrepareDialog for
                    // dialog 3 reads it to start the fetch.
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and click listeners, restores saved state, then gets a playlist. When the
     * manager is idle an expandable playlist is loaded asynchronously and any other is built
     * straight from the resource arrays; when the manager is already busy its broadcast delivers
     * the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio534515_activity_title);
        // The controls layout is inflated from the stub before any button lookups, since those
        // views only exist afterwards.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value other than -1 is kept.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // A saved in-progress fetch also counts as restoring track info, which affects the
            // load below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            failedUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Always false here, so only an AutoPlayTrack extra starts playback on its own.
        playFirstTrack = false;
        if (!Audio534515_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio534515_track_types,
                    R.array.Audio534515_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Cached playlist stays valid for one day unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio534515/playlist_975210_603083_534515";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio534515_track_files,
                        R.array.Audio534515_track_titles, R.array.Audio534515_track_descriptions,
                        R.array.Audio534515_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                // The playlist exists synchronously in this branch, so updateList can fill the
                // list at once.
                playlist = trackBuilder.build();
                updateList();
            }
        } else {
            if (bundle == null) {
                // The chained assignment sets both flags; with a saved bundle they were already
                // restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio534515_track_types,
                        R.array.Audio534515_track_files);
            }
            // An expansion already running, for example across a rotation, shows the refresh
            // spinner again.
            if (Audio534515_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        // "window" is Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Starts from the toolbar theme's text color; onToolbarSwatchReady repaints later with the
        // swatch's text color.
        applyControlColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched. Both are
     * managed dialogs, so their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Dismissing by OK or by cancel clears showingTrackInfo, so the dialog is
                        // not treated as open on save and restore.
                        Audio534515.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio534515.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress stops the running fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and onPrepareDialog starts
                        // a new fetch.
                        if (Audio534515.this.trackInfoTask != null) {
                            Audio534515.this.trackInfoTask.cancel(true);
                            Audio534515.this.trackInfoTask = null;
                            Audio534515.this.trackInfoItem = null;
                            Audio534515.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item always shows in the toolbar with the share icon, or is removed
        // altogether.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a progress request made before
        // the menu was ready is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Stops background work tied to this screen and drops the service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        progressBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items reported as unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the playlist's current track, or shows a toast when the index is -1
                // or out of range.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Saves the list position first, then starts a rebuild of the playlist from
                // resources.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a loaded track, the share text is the service's now-playing text in the
                // listening_to sentence plus the URI when shareable, for example the sentence for
                // "Artist - Song" followed by a space and the URI. Without one, the local current
                // item goes through getShareText.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items apply their mode and are then reported as unhandled, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position and playback snapshot are saved each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the five info sections, hiding each heading, divider and text whose
     * value is empty. For dialog 3, starts the fetch that later replaces the progress with dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows R.string.track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the restored text has been laid
                        // out; only a visible description triggers it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio534515.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Picks the fetch by item type: live streams ask for stream status unless that URL
            // failed before, assets are read from the APK, and all other items are read by URI.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (shouldFetchStreamInfo(item.uri)) {
                        this.trackInfoItem = item;
                        LiveStreamInfoTask streamInfoTask = new LiveStreamInfoTask(new Audio534515TrackInfoResultListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A URL that already failed gets empty stream info, which shows only title and
                    // description.
                    showStreamInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                // Shared by the asset and URI fetches; it may run off the main thread, so it only
                // clears fields and posts the dialog swap to handler.
                AudioInfoCallback tagInfoListener = new AudioInfoCallback() {
                    @Override
                    public void onComplete(final AudioInfoMetadata metadata) {
                        Audio534515.this.trackInfoTask = null;
                        Audio534515.this.trackInfoItem = null;
                        Audio534515.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio534515.this.removeDialog(3);
                                // A missing or empty tag title falls back to the item title; null
                                // album, artist or year are hidden by the dialog.
                                Audio534515.this.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title
                                        : item.title;
                                Audio534515.this.trackInfoAlbum = metadata != null ? metadata.album : null;
                                Audio534515.this.trackInfoArtist = metadata != null ? metadata.artist : null;
                                Audio534515.this.trackInfoYear = metadata != null ? metadata.year : null;
                                Audio534515.this.trackInfoShoutcast = "";
                                Audio534515.this.trackInfoDescription = item.description;
                                Audio534515.this.trackInfoScrollY = 0;
                                Audio534515.this.showingTrackInfo = true;
                                Audio534515.this.showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTagTask = new AssetInfoTask(tagInfoListener);
                    trackInfoTask = assetTagTask;
                    try {
                        String uri = item.uri;
                        // Null while a restored page still loads its playlist.
                        String folder = (playlist != null ? playlist.folder : null);
                        // Assets live under the playlist folder: folder "music" and uri "a.mp3"
                        // open "music/a.mp3"; a null or empty folder opens uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException when the asset cannot be opened as a file
                        // descriptor; the catch below then shows only title and description.
                        assetTagTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio534515.this.removeDialog(3);
                                    Audio534515.this.trackInfoTitle = item.title;
                                    Audio534515.this.trackInfoAlbum = "";
                                    Audio534515.this.trackInfoArtist = "";
                                    Audio534515.this.trackInfoYear = "";
                                    Audio534515.this.trackInfoShoutcast = "";
                                    Audio534515.this.trackInfoDescription = item.description;
                                    Audio534515.this.trackInfoScrollY = 0;
                                    Audio534515.this.showingTrackInfo = true;
                                    Audio534515.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask remoteTagTask = new FileInfoTask(tagInfoListener);
                trackInfoTask = remoteTagTask;
                remoteTagTask.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch, as when a restored progress dialog has nothing pending; the
            // removal is posted so it runs after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio534515.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a stored set-sound request once the system permission prompt answers. grantResults
     * can be empty when the request is interrupted, which counts as a denial; the pending values
     * are cleared afterwards whatever the code was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An expanded playlist is expanded again; a
     * saved one is reloaded with the same one-day maximum age onCreate uses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio534515_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained for a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the failed stream URL, the info-dialog contents and the
     * refresh flags so onCreate can rebuild the same state.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", failedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // scroll value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service unless a bind is already in
     * place or pending, then registers the four local receivers. Each receiver is registered only
     * when its field is null, and onStop nulls it, so every start and stop pair registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with PLAYER_TYPE 0 is passed with the bind.
            Intent intent = new Intent("com.mivorio.dev603083.app975210.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is also started, so downloads under way outlive this page.
            Intent cacheIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app975210.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app975210.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app975210.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app975210.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app975210.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Draws the idle controls at once; onServiceConnected redraws them once the service is
        // bound.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters every receiver. Cached view references are dropped so
     * the next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio534515_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but never connected, and both flags
            // are reset so onStart binds afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged, but the text color is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev603083.app975210.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the delivered playlist with
     * the stored modes, sync it with the service and redraw; NOT_LOADED starts an expansion
     * instead; an ERROR with status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean assignToService = true;
            if (loaded) {
                // Computed against the old local playlist before it is replaced: the playlist is
                // handed to the service only when the service exists and has no playlist or has
                // the old one.
                if (Audio534515.this.audioService == null
                        || Audio534515.this.audioService.getPlaylist() != null
                        && !Audio534515.this.audioService.getPlaylist().matches(Audio534515.this.playlist)) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio534515.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio534515.this.getShuffleMode();
                Playlist loadedPlaylist = Audio534515_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio534515.this.playlist = loadedPlaylist;
                    // The stored modes override whatever modes the delivered playlist carries.
                    Audio534515.this.playlist.repeatMode = repeatMode;
                    Audio534515.this.playlist.shuffleMode = shuffleMode;
                    Audio534515.this.syncServicePlaylist(Audio534515.this.playlist);
                    Audio534515.this.updateList();
                    Audio534515.this.updateModeIndicators();
                    // The loaded playlist is written back at once; the expanded path skips this
                    // because expandPlaylist already asked for a save after expanding.
                    Audio534515.this.savePlaylist();
                    if (assignToService) {
                        // assignToService can only be true when audioService was non-null, so this
                        // call is made only with a service.
                        Audio534515.this.audioService.setPlaylist(Audio534515.this.playlist);
                        Audio534515.this.audioService.startPosition = 0;
                    }
                    Audio534515.this.updatePlaybackUi();
                    if (Audio534515.this.audioService != null && Audio534515.this.isPlayingPlaylist()
                            && Audio534515.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio534515.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                Audio534515.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio534515.this.audioService == null
                        || Audio534515.this.audioService.getPlaylist() != null
                        && !Audio534515.this.audioService.getPlaylist().matches(Audio534515.this.playlist)) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio534515.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio534515.this.getShuffleMode();
                Playlist expandedPlaylist = Audio534515_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    Audio534515.this.playlist = expandedPlaylist;
                    Audio534515.this.playlist.repeatMode = repeatMode;
                    Audio534515.this.playlist.shuffleMode = shuffleMode;
                    Audio534515.this.syncServicePlaylist(Audio534515.this.playlist);
                    Audio534515.this.updateList();
                    Audio534515.this.updateModeIndicators();
                    if (assignToService) {
                        Audio534515.this.audioService.setPlaylist(Audio534515.this.playlist);
                        Audio534515.this.audioService.startPosition = 0;
                    }
                }
                Audio534515.this.stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev603083.app975210.Audio534515.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio534515.this.stopRefreshProgress();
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
            if ("com.mivorio.dev603083.app975210.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio534515.this.syncCache();
            }
            // Every broadcast received here redraws the rows.
            RecyclerView.Adapter adapter = Audio534515.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls. All of them are ignored unless the service
     * plays this screen's playlist, so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio534515.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev603083.app975210.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.STATE");
                // Preparing shows the new title with zeroed progress, Stopped clears progress and
                // title, Playing redraws everything, and Paused shows Play and starts the
                // blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio534515.this.audioService != null) {
                            Audio534515.this.setTrackTitle(Audio534515.this.audioService.getNowPlayingText());
                        }
                        Audio534515.this.updatePlayPauseButtons(true);
                        Audio534515.this.stopBlinking();
                        if (Audio534515.this.seekBar != null) {
                            Audio534515.this.seekBar.setProgress(0);
                        }
                        Audio534515.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio534515.this.resetProgress();
                        Audio534515.this.updatePlayPauseButtons(false);
                        Audio534515.this.stopBlinking();
                        // On stop the title is emptied unless it already shows the no-track text.
                        if (Audio534515.this.statusText != null
                                && !Audio534515.this.statusText.equals(Audio534515.this.getString(R.string.no_track))) {
                            Audio534515.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio534515.this.updatePlaybackUi();
                        Audio534515.this.updatePlayPauseButtons(true);
                        Audio534515.this.stopBlinking();
                        break;
                    case Paused:
                        Audio534515.this.updatePlayPauseButtons(false);
                        Audio534515.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio534515.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev603083.app975210.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio534515.this.seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.mivorio.dev603083.app975210.extra.SEEK_POSITION", 0);
                    Audio534515.this.seekBar.setProgress(position);
                    Audio534515.this.setCurrentTime(formatTime(position));
                }
                return;
            }
            if ("com.mivorio.dev603083.app975210.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped and the
                // title is not the no-track text, the title is cleared instead, as the Stopped
                // case does.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio534515.this.audioService != null
                            && Audio534515.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio534515.this.statusText != null
                            && !Audio534515.this.statusText.equals(Audio534515.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio534515.this.getString(R.string.no_track);
                }
                Audio534515.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev603083.app975210.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev603083.app975210.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.ERROR_MESSAGE");
                // An ERROR broadcast with a message shows it in the title line; other actions
                // change nothing.
                if (errorMessage != null) {
                    Audio534515.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the playback state, on a background
     * thread. It returns Boolean true when any entry changed, and onPostExecute then redraws the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio534515 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per run, not per item.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.canDownload();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // On another playlist the current item is an empty item, so isCurrent compares
                    // against that.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag without the file, or with caching
                                    // disabled, is cleared.
                                    if (!(storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are requeued when downloading is allowed, but
                                // only for remote tracks that are not live streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and no update otherwise.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.updateStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk checks run: the downloaded flag is cleared
                    // when the file is gone, and DOWNLOADED entries are confirmed or reset to
                    // NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
