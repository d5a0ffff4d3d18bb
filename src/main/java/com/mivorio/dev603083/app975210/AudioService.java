/*
 * Owns one MediaPlayer at a time and drives it through the states Preparing, Playing, Paused and
 * Stopped. Controls arrive as started intents and bound pages read state through ServiceBinder,
 * all on the main thread. Every change goes out as a local broadcast and is copied into the
 * playlist's playbackState when the player holds that playlist's current track. Each new track
 * releases the old player, builds a fresh one and prepares it asynchronously. Callbacks from a
 * replaced player are ignored by comparing it with the field. A playlist requested by ID before it
 * is loaded is fetched through a PendingIntent and played once a manager reports it.
 */
package com.mivorio.dev603083.app975210;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a page's playlist with MediaPlayer: asset tracks from the playlist's asset folder, remote
 * files and live streams by their URLs. Pages bind to it for its state and send it their controls
 * as started intents; it reports through local broadcasts and shows a notification while playing
 * that opens the playlist's page.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    static final String PREFIX = "com.mivorio.dev603083.app975210.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    static final String NOTIFICATION_CHANNEL = "audio_playback";
    static final long POSITION_PERIOD_MILLIS = 1000L;

    /** The service while it runs, for the playlist managers' calls. */
    private static volatile AudioService running;

    /** Where the next prepared track starts, in milliseconds; taken once. */
    public int startPosition;

    /**
     * Posts to the main looper, so position updates and adopted playlists run on the same thread
     * as the service's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. Duration, position and seeking
     * answer -1 or do nothing outside that window.
     */
    private boolean prepared;
    /**
     * Set by a pause that arrives during Preparing, so onPrepared ends in Paused instead of
     * starting playback.
     */
    private boolean pauseWhenPrepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Read only while no playlist is set; once one is set, that playlist's own repeatMode is the
     * one reported.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean bound;
    /** Whether to play a requested track once its playlist, being loaded, arrives. */
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * -1 means no specific track, which play treats as resume or play the current track.
     */
    private int pendingTrackIndex = -1;

    private final Runnable positionUpdater = new Runnable() {
        public void run() {
            // Reposts itself only while Playing, so it dies out on its own when playback leaves
            // that state.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
                handler.postDelayed(this, POSITION_PERIOD_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published after broadcaster is set, so static callers that reach the service find it
        // ready.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points at this instance, in case a newer instance has already
        // taken the field.
        if (running == this) {
            running = null;
        }
        // Drops pending position updates and adopted playlists, so none of them run after the
        // player is released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // A stopped service with no bound client has nothing left to do. While playing or paused
        // it keeps running after the last unbind.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        // Returning true makes the system call onRebind on the next bind, which is where bound is
        // set again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY that names a playlist other than the one loaded waits until that playlist
            // arrives. One with no ID, or with the current ID, plays right away.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                playWhenLoaded(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist == null) {
                error(getString(R.string.error_no_playlist));
            } else if (playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist == null) {
                error(getString(R.string.error_no_playlist));
            } else if (playlist.previous() != -1) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** The playlist the service plays, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play from; the track in the player plays on until another is asked for. */
    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist does not touch the player or currentItem, so the two can disagree
        // until the next play.
        this.playlist = playlist;
    }

    /** The track in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a prepared track is in the player. */
    public boolean hasTrack() {
        return prepared;
    }

    /** Whether the track in the player comes over the network. */
    public boolean isStreaming() {
        // streaming is set before preparation, so it is reported only once the track is prepared.
        return prepared && streaming;
    }

    /** The title of the track in the player, its URI without one, or "". */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty title falls back to the URI, which is also what the error message from fail
        // names.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** The track's length in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The playback position in milliseconds, or -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in the service as well, so getRepeatMode still answers while no playlist is set.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Whether a track asked for with a playlist that is still loading plays when the playlist arrives. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        // Turning auto start off also forgets the awaited playlist, so a later arrival of it does
        // not start playback.
        if (!autoStart) {
            pendingPlaylistId = null;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** A playlist manager loaded a playlist: the running service takes it if it is the one it plays or waits for. */
    public static void onPlaylistLoaded(Playlist playlist) {
        adoptLater(playlist);
    }

    /** A playlist manager expanded a playlist: the running service takes it if it is the one it plays or waits for. */
    public static void onPlaylistExpanded(Playlist playlist) {
        adoptLater(playlist);
    }

    private static void adoptLater(final Playlist playlist) {
        // Read once from the volatile field. If no service is running, the playlist is simply
        // dropped.
        final AudioService service = running;
        if (service != null && playlist != null) {
            // Posted so adopt runs on the main thread alongside the service's other state changes,
            // not on the caller's thread.
            service.handler.post(new Runnable() {
                public void run() {
                    service.adopt(playlist);
                }
            });
        }
    }

    /** Takes a newer copy of its playlist, keeping its current track, modes and state. */
    void adopt(Playlist newPlaylist) {
        // An awaited playlist takes priority: it replaces the current one outright and its pending
        // track plays, with no modes or state carried over.
        if (autoStart && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            setAutoStart(false);
            playlist = newPlaylist;
            play(pendingTrackIndex);
            return;
        }
        // Otherwise only a different object that matches the playlist in use replaces it.
        // Unrelated or identical playlists are ignored.
        if (playlist == null || playlist == newPlaylist || !playlist.matches(newPlaylist)) {
            return;
        }
        if (currentItem != null) {
            // The current track is looked up by type and URI first, then by URI alone, so a track
            // whose type changed in the new copy is still found.
            int index = newPlaylist.indexOf(currentItem);
            newPlaylist.setCurrentIndex(index != -1 ? index : newPlaylist.indexOfUri(currentItem.uri));
        }
        // Modes and state are copied onto the new object because getShuffleMode and getRepeatMode
        // read them from the playlist.
        newPlaylist.shuffleMode = playlist.shuffleMode;
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.playbackState = state;
        playlist = newPlaylist;
    }

    private void playWhenLoaded(String playlistId, int index, PendingIntent loadIntent) {
        // The request is recorded before the intent is sent, so the load's result finds it
        // waiting. Without a load intent, the request waits for a manager to report the playlist.
        autoStart = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent can never deliver the playlist, so the wait is dropped
                // and the error reported.
                setAutoStart(false);
                error(getString(R.string.error_no_playlist));
            }
        }
    }

    /**
     * Plays the track at the index. Without a valid index it resumes a paused track, or plays the
     * playlist's current track, or its first.
     */
    private void play(int index) {
        if (playlist == null) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // An out-of-range index, such as the -1 used when PLAY has no TRACK_INDEX, means resume or
        // pick a track.
        if (!playlist.isValidIndex(index)) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                // When nothing is current, a MANUAL advance chooses the track to start with. If it
                // returns -1, play sends the no-track error.
                index = playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            if (!playlist.isValidIndex(index)) {
                error(getString(R.string.no_track));
                return;
            }
        } else if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume();
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // The index becomes current before the item is read, so the playlist and the player agree
        // from here on.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The old player is released first and the field set to null, so any callback it still has
        // queued fails the mp == player checks.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while the screen is off during playback.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlaybackState.Preparing);
        // Preparation runs in the background and ends in onPrepared or onError.
        player.prepareAsync();
    }

    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // Assets are read from the package as a descriptor range. The descriptor is closed in
            // finally once setDataSource returns, whether or not the call failed.
            AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            streaming = false;
        } else {
            String source = getDataSource(item);
            player.setDataSource(source);
            // Only a network URL counts as streaming; a kept local copy of a remote track does
            // not.
            streaming = source.startsWith("http://") || source.startsWith("https://");
        }
    }

    /** Where a remote track or stream plays from: its copy kept by the audio cache, else its URL. */
    String getDataSource(AudioItem item) {
        String path = AudioCacheMap.getKeptCopy(item.uri);
        // The copy must still exist on disk; a listed but deleted file falls back to the URL.
        return path != null && new File(path).exists() ? path : item.uri;
    }

    private void pause() {
        // Paused and Stopped ignore a pause. During Preparing the request is remembered for
        // onPrepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // A resume that arrives before preparation finishes only cancels a pending pause, so
            // the track starts once it is ready.
            pauseWhenPrepared = false;
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // While a page is bound, the service stays alive for it, and onUnbind ends it later.
        if (!bound) {
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        // The start position is applied once and then reset to zero, so the next track starts from
        // its beginning unless it is set again.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // With COMPLETED as the reason, the playlist decides which track follows. A -1, or having
        // no playlist, stops playback.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED) != -1) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The track in the player can't be played: stops and says so. */
    private void fail() {
        String title = getNowPlayingText();
        stop();
        error(getString(R.string.audio_error_unable_to_play, title));
    }

    private void error(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pauseWhenPrepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist's state is updated only while it is current on the same track, so a
        // playlist that has moved on is not marked Playing for a track it no longer shows.
        if (playlist != null && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            playlist.playbackState = newState;
        }
        // Every change clears the pending position update, and only Playing posts a new one.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_PERIOD_MILLIS);
            // Each move to Playing enters the foreground again with a fresh notification showing
            // the current title.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            // Preparing leaves the notification as it is. Paused leaves the foreground but keeps
            // the notification, and Stopped removes it.
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private Notification buildNotification() {
        // Creating a channel that already exists only updates its name, so this can run on every
        // build.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_play_black_24dp)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // The playlist ID is used as the activity class name. Tapping the notification opens
            // that page, reusing it when it is already on top.
            Intent page = new Intent().setClassName(this, playlist.id)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is added only from API 23, where it exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, page, flags));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, as the cache services' broadcasts do.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
