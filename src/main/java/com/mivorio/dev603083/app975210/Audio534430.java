/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, driving
 * playback through a bound AudioService and showing download state from a bound AudioCacheService.
 * The playlist is either built from resource arrays or loaded and expanded by the
 * Audio534430_PlaylistManager service, whose results arrive as local broadcasts. On connection and
 * on each arriving playlist, the activity and the player are made to share one playlist, and
 * player broadcasts update the screen only while that list is playing. onStart binds the services
 * and registers the receivers; onStop saves, cancels the cache sync, unbinds and unregisters them.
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev603083.app975210.AudioService.PlaybackState;
import com.mivorio.dev603083.app975210.Playlist.RepeatMode;
import com.mivorio.dev603083.app975210.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to its own control buttons, to row clicks and to row context menu creation.
 * Rows come from a PlaylistAdapter that calls back into onItemClick and onCreateItemContextMenu
 * with the row position. That position is also the playlist index used by every menu action.
 */
public class Audio534430 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
  
  /**
   * Texts shown by the track info dialog. They are filled by fillTrackInfo for streams or by
   * Audio534430TrackInfoCallback for files and assets, and read in onPrepareDialog. They are saved
   * in onSaveInstanceState and restored in onCreate, so an open dialog shows the same data after
   * the activity is recreated.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the dialog's scroll view. showTrackInfo sets it to 0 for each new
   * dialog, onSaveInstanceState captures it while the dialog is open, and onPrepareDialog
   * reapplies it after layout.
   */
  int trackInfoScrollY;

  /**
   * Dialog ids handled by onCreateDialog and onPrepareDialog: the finished info dialog and the
   * indeterminate progress dialog shown while the info is fetched.
   */
  static final int TRACK_INFO_DIALOG = 2;
  static final int GET_TRACK_INFO_DIALOG = 3;
  /**
   * When true, the next refreshPlaylistView or onServiceConnected that has both a playlist and a
   * player starts track 0. Both places reset it to false once they act, so it fires at most once.
   */
  private boolean startOnConnect;
  /**
   * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it.
   * onPrepareDialog fills the views only while it is set, and onSaveInstanceState reads it to
   * decide whether to store the scroll offset.
   */
  boolean showingTrackInfo;
  /**
   * Set by onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean retainingInstance;

  /**
   * Looked up lazily from the layout; exactly one of the play and pause buttons is visible after
   * updatePlayPauseButtons runs.
   */
  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * Refresh action from the options menu whose action view is expanded while a playlist expansion
   * runs. It is null when the menu has not been created yet or the refresh item was removed.
   */
  private MenuItem refreshMenuItem;

  /**
   * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can replay it
   * through updateRefreshVisibility. It is saved and restored with the instance state.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; it is set whenever the playlist is
   * expandable. playlistExpandable records whether the track arrays require the manager service to
   * build the list.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;

  private View trackInfoView;

  /**
   * Last text passed to setTitleText, kept even when the title view is missing. Several places
   * compare it with the no_track string to decide whether the title may be overwritten or cleared.
   */
  private String statusText;


    /**
     * Background pass that brings the cache entries of the playlist's tracks in line with the
     * files on disk and with the player's state. It returns whether any entry changed, so
     * onPostExecute redraws the rows only when needed. It reads the activity's fields directly,
     * and syncCache creates a new task each time the playlist or the cache service arrives.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by syncCache before execute; doInBackground and onPostExecute dereference it without
         * a check.
         */
        Audio534430 activity;

        @Override protected void onCancelled() {
        }

        /**
         * Two loops share the disk checks. With a player bound, the first loop also requeues
         * allowed downloads and marks the player's current track as playing, streaming or paused.
         * Without a player, only the downloaded flags and DOWNLOADED states are corrected.
         */
        @Override protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // task reports no change.
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made during the loop takes
                // effect on the next sync.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.canDownload();

                if (activity.audioService != null) {
                    // isPlayingCurrent is true only when the service plays this very list.
                    // Otherwise AudioItem.empty() serves as the comparison item, and the later
                    // checks also test isPlayingCurrent, so no row of another list is marked as
                    // playing.
                    boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentlyPlayingItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so onStop's cancel ends a long
                    // scan between two items.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingItem = item.isSameTrack(currentlyPlayingItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                boolean onDisk = ci.downloaded;
                                // An entry flagged as downloaded is cleared when caching is
                                // disabled or its file no longer exists, so the row stops showing
                                // a cached file that cannot be played.
                                if (onDisk) {
                                    if (!storageAvailable || !activity.isCachedFile(ci.fileName)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state without the flag is either
                                    // confirmed, when the file exists and storage is enabled, or
                                    // reset to NONE. For example, a track whose file was deleted
                                    // goes from DOWNLOADED to NONE and counts as a change.
                                    CacheItem.CacheState cacheState = ci.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageAvailable && activity.isCachedFile(ci.fileName)) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = ci.state;
                                // Queued entries are handed to the download queue again only when
                                // downloading is allowed and the track is a remote file. Live
                                // streams have no end, so they are never downloaded.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingCurrent || !playingItem) {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Only the player's current track of this list receives a live state.
                            // A playing service gives STREAMING or PLAYING depending on
                            // isStreaming, and a paused one gives PAUSED. A stopped service sets
                            // nothing here.
                            if (isPlayingCurrent && playingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                boolean onDisk = ci.downloaded;
                                if (onDisk) {
                                    if (storageAvailable && activity.isCachedFile(ci.fileName)) {
                                        continue;
                                    } else {
                                        activity.cacheService.setDownloaded(uri, false);
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = ci.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageAvailable && activity.isCachedFile(ci.fileName)) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the main thread after the scan. A cancelled task or an unchanged cache leaves
         * the list as it is, which avoids a full redraw on every sync.
         */
        @Override protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
  
  /**
   * Builds share text as the title followed by the non-empty parts among album, artist and year in
   * parentheses, separated by commas. The uri is appended when the item is shareable. For example,
   * title "Song", no album, artist "A" and year "1999" give "Song (A, 1999)". An item without a
   * title falls back to its uri alone. The result is always wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem item) {
    String trackName = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }

            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }

          title += ")";
        }
        // The title is non-empty on this path, so a shareable item becomes, for example, "Song (A,
        // 1999) " followed by the uri.
        trackName = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          trackName = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackName);
  }

  /**
   * Maps a RingtoneManager type to its label for error toasts. Any other value throws
   * IllegalArgumentException, so callers pass only the three ringtone, notification and alarm
   * types.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }
  
  /**
   * Validates the request in order, showing a toast and returning at the first failure: external
   * storage mounted, playlist present, index valid, not a live stream, and telephony present for
   * ringtones. The actual copying and registering is left to SetRingtoneService, which receives
   * the item, the playlist folder and the type.
   */
  private void setAsSound(int position, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(Audio534430.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(Audio534430.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    
    AudioItem item = null;
    if (playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
    }
    if (item == null) {
      Toast.makeText(Audio534430.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    
    if (item.type.isLiveStream()) {
      Toast.makeText(Audio534430.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    
    // Only ringtones need a phone; notification and alarm sounds can still be set on a device
    // where hasTelephony is false.
    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    
    Intent intent = new Intent(Audio534430.this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * Prepares the dialog texts for a stream. With real Shoutcast data, the song title is appended
   * to the track title after a blank line, and a five-line block is built: online or offline
   * status, current and unique listeners, peak listeners, maximum listeners and bitrate. Artist,
   * album and year are emptied so that onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
    String shoutcastText;
    // The check against ShoutcastInfo.empty() uses !=, so it compares references, not contents.
    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
              ? item.title + separator + separator + shoutcastInfo.getSongTitle() : item.title;
      StringBuilder sb = new StringBuilder();
      sb.append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
      sb.append(separator);
      sb.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
      sb.append(separator);
      sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
      sb.append(separator);
      sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
      sb.append(separator);
      sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
      shoutcastText = sb.toString();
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
   * Endpoint of every info fetch. The pending fields are cleared first, so a save after this point
   * does not restart the fetch. Posting to the handler runs the dialog swap on the main thread,
   * because the handler was created when the activity was constructed.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    pendingTask = null;
    pendingTrack = null;
    
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Remove the progress dialog
          removeDialog(GET_TRACK_INFO_DIALOG);
          fillTrackInfo(item, shoutcastInfo);
          
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
        }
      });
    }
  }
  
  /**
   * The adapter set on this view is a PlaylistAdapter; several methods cast it back without a type
   * check.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Track whose info is being fetched. onSaveInstanceState stores it as "GettingTrackInfo", so
   * after recreation the progress dialog's onPrepareDialog can start the fetch again.
   */
  AudioItem pendingTrack;
  /**
   * Running info task. The progress dialog's cancel listener and onDestroy cancel it;
   * showTrackInfo drops the reference once a result arrives.
   */
  AudioInfoTask pendingTask;
  /**
   * A stream uri whose info fetch is not to be retried; onPrepareDialog shows empty info for it at
   * once. It is volatile, so a write from another thread is visible here, and it is saved and
   * restored under the key "LastBad7Html".
   */
  volatile String failedUrl;
  
   /**
    * True only for a non-null value that differs from failedUrl, so null never triggers a fetch.
    */
   private boolean isNewUrl(String url) {
    if (url != null && !url.equals(failedUrl)) {
      return true;
    }
    
    return false;
  }

  /**
   * The same listener receives both OK and Cancel, so each listener switches on the button id. The
   * cancel listener covers the back key and taps outside, which press no button.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
              .setMessage(msg)
              .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
              .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The three permission request codes also serve as pendingRequestType values, and
   * onRequestPermissionsResult maps them back to ringtone types. The code 50 identifies the return
   * from the system write-settings screen in onActivityResult.
   */
  private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_SET_ALARM = 3;
  private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;

  /**
   * Both colors start equal until applyThemeColors resolves them from the toolbar theme or the
   * toolbar swatch.
   */
  private int normalColor = 0xDFFFFFFF;
  private int activeColor = 0xDFFFFFFF;
  private int toolbarColor;
  /**
   * A value of -1 means the app name resource has not been resolved yet; onCreate resolves it
   * once.
   */
  int appNameResId = -1;

  /**
   * One Toast instance is reused, so rapid taps on shuffle or repeat replace the visible text
   * instead of queuing toasts. Null or empty text is ignored.
   */
  private Toast toast = null;

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * The pause button is shown only when the service is playing this activity's list. For example,
   * while the service plays a different list, this page shows play even though audio is running.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isCurrentPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Track index and request type carried across the permission dialogs and the settings screen; -1
   * means no request is pending. Every path that ends a request sets both back to -1.
   */
  private int pendingRequestType = -1;
  private int pendingRequestTrack = -1;

  /**
   * First step for devices where system settings are not writable. After the user confirms, the
   * system write-settings screen for this package opens, and onActivityResult resumes with request
   * code 50. Declining or cancelling the explanation drops the pending request.
   */
  private void requestWriteSettingsPermission(final int requestType, final int pendingRequestTrack) {
    pendingRequestType = requestType;
    this.pendingRequestTrack = pendingRequestTrack;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev603083.app975210"));
            startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
            break;
          default:
            pendingRequestType = -1;
            Audio534430.this.pendingRequestTrack = -1;
            break;
        }
      }
    },
            new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialogInterface) {
        pendingRequestType = -1;
        Audio534430.this.pendingRequestTrack = -1;
      }
    });
  }

  /**
   * Second step, which needs WRITE_EXTERNAL_STORAGE. When the permission is missing, the request
   * type is sent as the request code, with an explanation first if the system asks for one, and
   * the method returns with the request still pending. When the permission is held, setAsSound
   * runs at once and the pending request is cleared.
   */
  private void setAsWithPermission(final int requestType, final int pendingRequestTrack) {
    pendingRequestType = requestType;
    this.pendingRequestTrack = pendingRequestTrack;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio534430.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, pendingRequestType);
                break;
              default:
                pendingRequestType = -1;
                Audio534430.this.pendingRequestTrack = -1;
                break;
            }
          }
        },
                new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialogInterface) {
            pendingRequestType = -1;
            Audio534430.this.pendingRequestTrack = -1;
          }
        });
        return;
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
        return;
      }
    }

    switch (requestType) {
      case PERMISSION_REQUEST_SET_RINGTONE:
        setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
        break;
      case PERMISSION_REQUEST_SET_NOTIFICATION:
        setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PERMISSION_REQUEST_SET_ALARM:
        setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.pendingRequestType = -1;
    this.pendingRequestTrack = -1;
  }

  /**
   * Before Android M there is no per-app write-settings grant, so writing is assumed to be
   * allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * The settings screen returns no useful result code, so the grant is checked again with
   * canWriteSettings. If it was given and a request is pending, the flow continues with the
   * storage permission step; otherwise the request is dropped.
   */
  @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingRequestTrack != -1) {
            setAsWithPermission(pendingRequestType, pendingRequestTrack);
          }
        }
        else {
          pendingRequestType = -1;
          pendingRequestTrack = -1;
        }
        break;
      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Grant results can be empty when the request is interrupted, so the length is checked before
   * index 0. The pending request is cleared in every case, whether or not the permission was
   * granted.
   */
  @Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_SET_RINGTONE:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_REQUEST_SET_NOTIFICATION:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQUEST_SET_ALARM:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    pendingRequestTrack = -1;
  }

  /**
   * Asks the manager service to load the saved JSON playlist and passes the maximum age in
   * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver; onCreate passes 0 while a dialog is being restored and 24 hours
   * otherwise.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.action.LOAD", null, this, Audio534430_PlaylistManager.class);
    String filename = "Audio534430_playlist.json";
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Text views are found once and cached. onStop drops titleView so that the next lookup finds the
   * view again.
   */
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the saved state and later
   * comparisons still see the text.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  // -1 means: take the normal color from the toolbar theme
  private void applyThemeColors(int newNormalColor) {
    // normalColor keeps its previous value when the toolbar theme cannot be resolved.
    if (newNormalColor == -1) {
      final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      normalColor = newNormalColor;
    }
    // The active color is the theme's secondary text color derived from the normal color. Play,
    // pause, title, times and skip buttons use the normal color, while the shuffle and repeat
    // indicators start in the active color until their modes recolor them.
    activeColor = normalColor;

    final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
    }

    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleTextView = (TextView)findViewById(R.id.track_title);
    if (titleTextView != null) {
      titleTextView.setTextColor(normalColor);
    }

    TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(normalColor);
    }

    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
    if (totalTimeTextView != null) {
      totalTimeTextView.setTextColor(normalColor);
    }
  }

  /**
   * An enabled mode is drawn in the normal color and a disabled one in the active color, so "on"
   * stands out. SHUFFLE keeps whatever icon is already set, and the default branch covers any
   * other enum value.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = activeColor;
          break;
        case SHUFFLE:
          color = normalColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The activity's list and the service's list are shuffled separately. The service's list is
   * skipped when hasSameOrder says it matches this one, so a shared list is not shuffled twice.
   * The mode is stored synchronously with commit under PLAYLIST_MODE.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Only SHUFFLE reorders the list here; choosing SEQUENTIAL only stores the mode.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    } else {
      serviceList = null;
    }
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
        serviceList.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF uses the repeat icon in the active color, ONE_TRACK uses the repeat-one icon, and
   * ALL_TRACKS uses the repeat icon. Both repeating modes end in the normal color because the
   * final setColorFilter replaces the colorPrimary filter.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = activeColor;
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = normalColor;
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = normalColor;
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and to the activity's list, then stores it under REPEAT_MODE
   * with a synchronous commit. getRepeatMode reads the preference first, so the stored value
   * decides what the indicator, the menu and newly built playlists show.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Marks the row as current, hands this playlist to the service and sends a play intent carrying
   * the index. If the service is not bound yet, the same intent is used to bind it, and
   * onServiceConnected refreshes the screen; otherwise the screen is refreshed directly.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    // The current index is already changed when an out-of-range position returns here, so the row
    // highlight can move even though nothing plays.
    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", position);
      startService(intent);

      // Clearing the cached title view makes refreshPlaybackUi rewrite the title with the
      // service's now-playing text.
      titleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  @Override public void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row position and its group id selects the action, which
   * onContextItemSelected switches on. The info entry is added only for a non-null item, and the
   * sound and share entries depend on the enabled flags.
   */
  @Override public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }


        // Ringtone entries appear only on devices with a phone, matching the check in setAsSound.
        if (ringtoneEnabled) {
          if (hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
          }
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
  }

  /**
   * Decodes the row position from the item id, passing -1 on to the base class. For groups 1 to 3,
   * a device that already allows writing settings goes straight to the storage permission step,
   * and any other device first goes through the write-settings screen.
   */
  @Override public boolean onContextItemSelected(final MenuItem item) {
    int position = item.getItemId();

    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    Intent intent;
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
          }
        }
        break;
      case 4:
        // Shares text built by describeTrack through an ACTION_SEND chooser. The app-name fallback
        // is used only when that text is empty.
        if (shareEnabled) {
          intent = null;

          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              String track_desc = describeTrack(track);
              if (track_desc.length() == 0) {
                track_desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, track_desc);
            } else {
              Toast.makeText(Audio534430.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio534430.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // The fetch itself starts from onPrepareDialog once the progress dialog is shown, reading
      // pendingTrack there.
      case 6: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            pendingTrack = track;
            showDialog(GET_TRACK_INFO_DIALOG);
          }
        }
        break;
      }
      // The play intent is wrapped in a PendingIntent that the cache service can fire once the
      // download completes, together with a PendingIntent that reloads this playlist from its JSON
      // file. Each gets a fresh code from RequestCodes.next(), because PendingIntents with equal
      // intents and codes would otherwise be shared.
      case 11: { //play and cache
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null && track.isRemote() && !track.type.isLiveStream()) {
            int cacheIntentRequestCode = RequestCodes.next();
            String intentTitle = track.title;

            Intent playIntent = new Intent("com.mivorio.dev603083.app975210.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_MANAGER_PREFIX", Audio534430_PlaylistManager.getActionPrefix());

            if (intentTitle != null && !intentTitle.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev603083.app975210.extra.TITLE", intentTitle);
            }

            Intent loadIntent = Audio534430_PlaylistManager.createLoadIntent(this, "Audio534430_playlist.json");
            playIntent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this, cacheIntentRequestCode, playIntent, 0);
            if (pendingIntent != null) {
              // With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
              // intent with AUTOPLAY set carries the same PendingIntent to the service.
              if (cacheService != null) {
                cacheService.startDownload(track.uri, false, true, pendingIntent);
              } else {
                intent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
              eventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Queues the download without playing it. Remote files only; live streams are skipped as in
      // the cache sync.
      case 12: { //cache
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null && track.isRemote() && !track.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.queueDownload(track.uri);
            } else {
              intent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", track.uri);
              intent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      }
      // Cancelling needs the bound cache service; without it the selection is consumed and nothing
      // happens.
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop affect the service only when this row is the current track of the list the
      // service is playing. A request for any other row is silently consumed.
      case 16: //pause
        if (audioService != null && playlist != null) {
          boolean isPlayingAlbum = playlist.matches(audioService.getPlaylist());
          if (isPlayingAlbum && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17: //stop
        if (audioService != null && playlist != null) {
          boolean isPlayingAlbum = playlist.matches(audioService.getPlaylist());
          if (isPlayingAlbum && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 18: //reset progress
        if (audioService != null && playlist != null) {
          boolean handled = false;
          boolean isPlayingAlbum = playlist.matches(audioService.getPlaylist());
          // For the track being played, playback is sought back to 0 before its stored progress is
          // reset to 0:00.
          if (isPlayingAlbum && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.updateProgress(playlist.getUriAt(position), 0);
            }

            handled = true;
          } else if (cacheService != null) {
            cacheService.updateProgress(playlist.getUriAt(position), 0);
            handled = true;
          }

          // The list is redrawn only when a reset was actually requested.
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: //delete only
        // Deletes the cached file, directly through the bound cache service or by a DELETE intent
        // when it is not bound.
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            if (cacheService != null) {
              cacheService.deleteCached(track.uri);
            } else {
              intent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", track.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }
  
  /**
   * Display rotation read in onCreate.
   */
  private int lastRotation = -1;

  private AudioCacheService cacheService;
  private boolean cacheBound;

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio534430_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * A file counts as cached only when the cache service is bound, the name is non-empty and the
   * file exists. It is called from the background sync, so it does disk access off the main thread
   * there.
   */
  private boolean isCachedFile(String filename) {
    return cacheService != null && filename != null && filename.length() > 0
            && new File(filename).exists();
  }

  /**
   * Gate used across the screen: player broadcasts, seek bar, buttons and prev/next act on the
   * service only while the service's list matches this one.
   */
  private boolean isCurrentPlaylistActive() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Latest sync task; onStop cancels it so the scan stops after the page is hidden.
   */
  private CacheSyncTask cacheTask;

  /**
   * Show the cache on the rows and synchronize the playlist with it, once both are there.
   */
  private void syncCache() {
    // The adapter learns the cache before the sync runs, so rows can show states as soon as they
    // redraw.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (playlist != null && cacheService != null && adapter != null) {
      adapter.setCache(cacheService);
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible, plus the playback
   * state name and current index, in this activity's private preferences. refreshPlaylistView
   * later scrolls back to listIndex.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);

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
   * The playlist is passed to the manager through setCurrentPlaylist rather than in the intent,
   * and it is set before the SAVE intent is sent. The manager answers with PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.action.SAVE", null, this, Audio534430_PlaylistManager.class);
    String filename = "Audio534430_playlist.json";
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", filename);
    Audio534430_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Moves the seek bar and time once a second and reschedules itself only while the service is
   * playing, so the loop ends by itself on pause or stop. A position of -1 means no position is
   * known and shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  protected static boolean defaultEnabled = true;
  
  /**
   * One checker is shared by all instances of this activity.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  @Override protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }


  /**
   * These flags decide which context menu entries exist and whether the share action stays in the
   * options menu.
   */
  protected boolean ringtoneEnabled = true;
  protected boolean notificationEnabled = true;
  protected boolean alarmEnabled = true;
  protected boolean shareEnabled = true;
  protected boolean shareMenuEnabled = true;
  
  @Override protected boolean isDetailActivity() {
    return false;
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on devices
   * without a phone radio, returns false.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Builds each dialog once per id. The progress dialog is removed after every fetch, so it is
   * rebuilt each time, while the info dialog is built once and refilled by onPrepareDialog on
   * every show.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        })
                .create();
        break;
      case GET_TRACK_INFO_DIALOG:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Backing out of the progress dialog abandons the fetch: the task is cancelled with
        // interruption and the pending track is dropped, so a later recreation does not restart
        // it.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrack = null;
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          }
        });
        dialog = pd;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        // Every optional section is shown only when its text is non-empty and hidden otherwise.
        // fillTrackInfo, used for live streams, empties artist, album and year; a file's tags are
        // filled in by Audio534430TrackInfoCallback.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
              // A track with no title shows the track_has_no_title string instead of an empty
              // line.
              titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
              if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
              if (artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeading != null) artistHeading.setVisibility(View.GONE);
              if (artistLine != null) artistLine.setVisibility(View.GONE);
              if (artistTextView != null) artistTextView.setVisibility(View.GONE);
            }
            
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
              if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
              if (albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeading != null) albumHeading.setVisibility(View.GONE);
              if (albumLine != null) albumLine.setVisibility(View.GONE);
              if (albumTextView != null) albumTextView.setVisibility(View.GONE);
            }
            
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
              if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
              if (yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeading != null) yearHeading.setVisibility(View.GONE);
              if (yearLine != null) yearLine.setVisibility(View.GONE);
              if (yearTextView != null) yearTextView.setVisibility(View.GONE);
            }
            
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
              if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
              if (shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
              if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
              if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
            }
            
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
              if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
              if (descriptionTextView != null) {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // The scroll is posted so that it runs after the new text has been laid out;
                  // scrolling before that would be clamped to the old content height.
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
              if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
              if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case GET_TRACK_INFO_DIALOG:
        // Picks the info source by track type. Live streams use LiveStreamInfoTask, unless their
        // uri equals failedUrl, in which case empty info is shown at once. Assets use
        // AssetInfoTask. Everything else uses FileInfoTask. The stream task reports back through
        // Audio534430TrackInfoResultListener to showTrackInfo, the tag tasks through Audio534430TrackInfoCallback.
        final AudioItem track = pendingTrack;
        if (track != null) {
          if (track.type.isLiveStream()) {
            // Returns with the progress dialog still open; Audio534430TrackInfoResultListener
            // later calls showTrackInfo to replace it.
            if (isNewUrl(track.uri)) {
              pendingTrack = track;
              LiveStreamInfoCallback listener = new Audio534430TrackInfoResultListener(this, track);
              LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
              pendingTask = task;
              task.execute(new String[]{track.uri});
              return;
            }
            showTrackInfo(track, ShoutcastInfo.empty());
            return;
          }

          pendingTrack = track;
          AudioInfoCallback listener = new Audio534430TrackInfoCallback(this, track);
          if (track.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            pendingTask = task;
            try {
              String filename = track.uri;
              // Null while a restored page still loads its playlist.
              String folder = (playlist != null ? playlist.folder : null);
              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }
              // Files inside the APK are opened through the asset manager. openFd throws
              // IOException when the asset is missing or stored compressed, and the catch then
              // shows the dialog with empty stream info.
              task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
              return;
            } catch (IOException ioe) {
              ioe.printStackTrace();
              pendingTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(track, ShoutcastInfo.empty());
                  }
                });
              }
              return;
            }
          }
          FileInfoTask task = new FileInfoTask(listener);
          pendingTask = task;
          task.execute(new String[]{track.uri});
          return;
        }
        // With no pending track, for example after a restore that held none, the progress dialog
        // is removed on the next pass of the message loop.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          });
        }
        break;
      default:
        break;
    }
  }
  
  @Override protected void onUserLeaveHint() {
  }

  /**
   * Track index from the "AutoPlayTrack" intent extra, or -1 when there is none. It is used once
   * by whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
   * player, and is then reset to -1.
   */
  private int autoPlayTrack = -1;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio534430_activity_title);
    // The control bar is inflated from the stub before any control is looked up; the stub is
    // hidden if inflation yields nothing.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }


    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }


    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }


    ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
    if (previousButton != null) {
      previousButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleModeButton != null) {
      shuffleModeButton.setOnClickListener(this);
    }
    ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatModeButton != null) {
      repeatModeButton.setOnClickListener(this);
    }


    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
    }

    boolean showingReload;
    // Restores the dialog, title and refresh state written by onSaveInstanceState, using the same
    // keys. A restored open dialog or pending fetch also forces a fresh playlist load below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      failedUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      showingReload = showingTrackInfo || pendingTrack != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingReload = false;
    }

    Intent activityIntent = getIntent();
    if (activityIntent != null) {
      autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
    }
    startOnConnect = false;

    // When the manager is idle, expandable track lists are loaded through it, while fixed lists
    // are built from the four resource arrays and shown at once. When the manager is already busy,
    // its broadcast delivers the playlist later.
    if (!Audio534430_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio534430_track_types,
              R.array.Audio534430_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A maximum age of 0 is passed while a dialog is being restored, and 24 * 60 * 60 * 1000 =
        // 86,400,000 ms otherwise.
        long maxAge = showingTrackInfo || showingReload ? 0 : 24 * 60 * 60 * 1000;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio534430/playlist_975210_603083_534430";
        Playlist.PlaylistBuilder builder = playlistBuilder
                .fromResources(this,
                        R.array.Audio534430_track_files,
                        R.array.Audio534430_track_titles,
                        R.array.Audio534430_track_descriptions,
                        R.array.Audio534430_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();

      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start during a running load, the flags are recomputed because there is no
        // saved state to restore them from.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio534430_track_types,
                R.array.Audio534430_track_files);
      }
      if (Audio534430_PlaylistManager.isExpanding(this)) {
        updateRefreshVisibility();
      }
    }
    
    // Volume keys on this page adjust the music stream instead of the ringer.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    applyThemeColors(-1);
  }
  
  
  
  /**
   * Expands the refresh action view when the menu item exists. Otherwise it records the request in
   * progressWhenReady, so onCreateOptionsMenu replays it once the menu is built.
   */
  void updateRefreshVisibility() {
    boolean showProgress;

    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      showProgress = false;
    } else {
      showProgress = true;
    }

    progressWhenReady = showProgress;
  }
  
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressWhenReady = false;
  }

  /**
   * Attaches the adapter on first use or gives it the new playlist, starts a cache sync and
   * scrolls back to the saved listIndex. With a player bound, it then consumes a pending
   * auto-play. For example, with autoPlayTrack 3 and the service paused on another list, track 3
   * starts; if the service is paused on this list, nothing restarts.
   */
  void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534430));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    syncCache();

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      boolean playlistsEqual;
      if (autoPlayTrack >= 0) {
        playlistsEqual = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
        startOnConnect = false;
      } else if (startOnConnect) {
        playlistsEqual = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
          playTrack(0);
        }
        startOnConnect = false;
      }
    }
  }

  /**
   * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
   * activity-private preferences used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev603083.app975210.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE with OFF as the default, so a result is found whenever the preferences
   * exist. valueOf throws IllegalArgumentException for a stored string that is not an enum name.
   * The playlist, the service and OFF are used only when no preferences are available.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String repeatModeStr = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(repeatModeStr);
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String shuffleModeStr = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    ShuffleMode shuffleMode;
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        savePlaylistState();
        startPlaylistExpand();
        eventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        handled = true;
        break;
      // Prefers the service's now-playing text unless it is empty or no_track, adding the uri of a
      // shareable current item. Without a service track it describes the playlist's current item,
      // and it falls back to the app name when no text results.
      case R.id.share:
        String trackTitle = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            trackTitle = getString(R.string.listening_to, nowPlaying);
          }

          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null) {
            if (currentTrack.isShareable()) {
              if (trackTitle.length() > 0) {
                trackTitle += " ";
              }
              trackTitle += currentTrack.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentTrack = playlist.getCurrentItem();
          trackTitle = describeTrack(currentTrack);
        }

        if (trackTitle.length() == 0) {
          trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
        startActivity(intent);
        handled = true;
        break;
      case R.id.goto_current_track:
        // Scrolls to the current track only when the index is valid; otherwise a toast says there
        // is none.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
          handled = true;
          break;
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
    }
    return handled ? true : super.onOptionsItemSelected(item);
  }

  private Playlist playlist;
  
  // Toggles the current time view to blink while playback is paused
  private boolean timeHidden = false;
  /**
   * Each tick flips the current-time view between visible and invisible, so the time blinks while
   * playback is paused. stopBlinking leaves the view visible, whatever phase the blink was in.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override public void run() {
      if (currentTimeView != null) {
        if (timeHidden) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeHidden = !timeHidden;
      }
    }
  });

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String eventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Receives the player's local broadcasts. All of them are ignored unless the service plays this
   * activity's list. State changes update buttons, blinking, seek bar and title, and then redraw
   * the rows so that the playing mark follows the state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isCurrentPlaylistActive()) {
        return;
      }

      if ("com.mivorio.dev603083.app975210.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.STATE");

        // Expects a valid state name; valueOf throws for a null or unknown string.
        PlaybackState state = PlaybackState.valueOf(stateStr);

        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop, the title is cleared unless it already reads no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev603083.app975210.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int progress = intent.getIntExtra("com.mivorio.dev603083.app975210.extra.SEEK_POSITION", 0);

          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormat.format(progress));
        }
      } else if ("com.mivorio.dev603083.app975210.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While the player is stopped, any new text is replaced by a
        // blank title unless the title currently reads no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTitleText(nowPlayingText);
      } else if ("com.mivorio.dev603083.app975210.broadcast.TRACK_CHANGED".equals(action)) {
        // Track changes are reported through NOW_PLAYING_TEXT_CHANGED
      } else if ("com.mivorio.dev603083.app975210.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      // Rows show their tracks' cache states. A loaded map is first checked against the files.
      if ("com.mivorio.dev603083.app975210.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
        syncCache();
      }
      // Every cache broadcast, including STATUS_CHANGE, redraws the rows so that download progress
      // and states stay current.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Cancels any running info fetch, stops the blink timer and drops the service reference, so
   * later callbacks find no player.
   */
  @Override protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrack = null;
    blinkTimer.stop();
    audioService = null;

    super.onDestroy();
  }

  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView titleView;

  private boolean serviceBound = false;
  /**
   * On connect, the activity and the service are made to share one playlist. If the service holds
   * a non-empty list that matches this one, the service's instance is adopted. If the service's
   * list is empty or missing, this activity's list is pushed to it.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // The service reference obtained from the binder may be null, which every following use
      // checks.
      audioService = (AudioService)binder.service.get();
      serviceBound = true;

      refreshPlaybackUi();
      if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
        startBlinking();
      }

      // Make sure we retrieved the playlist before trying to start or resume it:
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.matches(serviceList)) {
            playlist = serviceList;
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          // As soon as we bind, send the playlist to the service
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
        }
        // Auto-play runs only after the playlists have been reconciled above, so the index refers
        // to the list the service actually holds.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startOnConnect = false;
        } else if (startOnConnect) {
          playTrack(0);
          startOnConnect = false;
        }
      }
      // Indicators follow the stored preferences, not the service's modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override public void onServiceDisconnected(ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      serviceBound = false;
    }
  };

  /**
   * Set as soon as bindService is called, before the connection arrives. It keeps onStart from
   * binding twice, and lets onStop unbind even when the connection never completed.
   */
  private boolean bindRequested = false;
  private AudioService audioService;

  private AudioCacheApi cacheApi;

  /**
   * On connection, the service is pointed at its shared cache file and preloads this page's cache
   * file before the rows are synchronized. A later LOADED broadcast triggers another sync through
   * AudioCacheServiceReceiver.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.service.get();

      cacheBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preloadCache("Audio534430_cache.dat");
      syncCache();
    }

    @Override public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheApi = null;
    }
  };

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Binds both services once, then registers each of the four local receivers only when its field
   * is null. onStop unregisters them and sets the fields back to null, so each start and stop pair
   * leaves exactly one registration.
   */
  @Override protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent intent = new Intent("com.mivorio.dev603083.app975210.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      // The cache service is also started, so downloads under way outlive this page.
      Intent cacheIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (broadcastReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev603083.app975210.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev603083.app975210.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev603083.app975210.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev603083.app975210.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastReceiver = new AudioServiceReceiver();
      if (broadcastReceiver != null) {
        broadcastManager.registerReceiver(broadcastReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev603083.app975210.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app975210.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    refreshPlaybackUi();
  }

  @Override protected void onResume() {
    super.onResume();
  }


  @Override protected void onPause() {
    super.onPause();

    // The list position and playback state are saved whenever the page leaves the foreground.
    savePlaylistState();

    retainingInstance = false;
  }

  /**
   * For an expandable list, EXPANDED status restarts the expansion, and SAVED status reloads the
   * file with a maximum age of 86,400,000 ms, which is 24 hours.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio534430_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Gives the manager an empty playlist carrying the name, modes and id, plus the four resource
   * array ids, to build the full list from. SAVE_AFTER_EXPANDING makes the manager write the
   * result to the JSON file. The answer is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and
   * both hide the spinner shown here.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio534430_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio534430/playlist_975210_603083_534430";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();

    Audio534430_PlaylistManager.setCurrentPlaylist(builder.build());


    int res_id = R.array.Audio534430_track_files;
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILES_RES_ID", res_id);

    int titles_res_id = R.array.Audio534430_track_titles;
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TITLES_RES_ID", titles_res_id);

    int descriptions_res_id = R.array.Audio534430_track_descriptions;
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptions_res_id);

    int types_res_id = R.array.Audio534430_track_types;
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TRACK_TYPES_RES_ID", types_res_id);


    String filename = "Audio534430_playlist.json";
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", filename);

    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    updateRefreshVisibility();
  }

  // Keeps the loaded playlist's current track and state in line with the service's playlist
  private void syncWithServicePlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        // clearCache is called before isEqualTo; keep the two calls together in this
        // order.
        Playlist.clearCache();
        // When the service's list already equals the current one, only the playback state is
        // copied.
        if (!serviceList.isEqualTo(playlist)) {
          // A service playing an unrelated list is left untouched; returning here also skips
          // setPlaylist.
          if (!serviceList.matches(loadedPlaylist)) {
            return;
          }
          int listPosition = serviceList.getCurrentIndex();
          // The service's current index is trusted only when it points at the item actually
          // playing. Otherwise the item is searched in the loaded list, first by item and then by
          // uri. For example, a track at index 2 of the service list that now sits at index 5 of
          // the loaded list makes index 5 current.
          if (listPosition == -1 || !AudioItem.areSame(serviceList.getItem(listPosition), audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              listPosition = loadedPlaylist.indexOf(serviceItem);
              if (listPosition == -1) {
                listPosition = loadedPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              listPosition = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(listPosition)) {
            loadedPlaylist.setCurrentIndex(listPosition);
          }
        }
        loadedPlaylist.playbackState = audioService.getState();
      }
      // When the service holds no list at all, the loaded list is still pushed to it.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev603083.app975210.SetRingtoneService.ERROR".equals(action);
      }
    }
  }


  /**
   * Handles the manager's outcomes. A loaded or expanded list replaces the field, keeps the stored
   * modes, is reconciled with the player and redrawn. A missing file starts an expansion, and an
   * expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Computed before the playlist field is replaced, because afterwards matches would
        // compare against the new list. A service with no playlist also counts as needing a
        // restart.
        boolean needToRestartPlaylist = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));


        // Modes are read from the preferences before adopting the loaded list, so the user's
        // choices replace any modes stored in the file.
        RepeatMode oldRepeatMode = getRepeatMode();
        ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio534430_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncWithServicePlaylist(playlist);
          refreshPlaylistView();


          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the adopted list back through the manager after loading.
          savePlaylist();
          if (needToRestartPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        startPlaylistExpand();
      } else if ("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean needToRestartPlaylist = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        RepeatMode oldRepeatMode = getRepeatMode();
        ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio534430_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncWithServicePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (needToRestartPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        hideRefreshSpinner();
      } else if ("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do once the playlist is saved
      } else if ("com.mivorio.dev603083.app975210.Audio534430.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlist_status = intent.getStringExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.STATUS");
        if (playlist_status != null) {
          PlaylistStatus status_enum = PlaylistStatus.valueOf(playlist_status);
          switch (status_enum) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  private AudioServiceReceiver broadcastReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  private LocalBroadcastManager broadcastManager;

  private SeekBar seekBar;

  /**
   * Created when the activity is constructed on the main thread, so posted runnables run on the UI
   * thread.
   */
  final Handler handler = new Handler();
  
  @Override protected void onStop() {
    super.onStop();

    // Saves the list only when the manager is not already saving or expanding.
    if (playlistExpandable && !Audio534430_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    if (serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    
    if (broadcastReceiver != null) {
      broadcastManager.unregisterReceiver(broadcastReceiver);
      broadcastReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    titleView = null;
    // Dropping seekBar ends the progress loop: a pending progressUpdater finds the field null and
    // does not reschedule itself.
    seekBar = null;
    
    hideRefreshSpinner();
  }
  
  /**
   * Looks the seek bar up again on every call. When this list is playing, it sets the maximum to
   * the duration, the position and times, starts the progress loop while playing, and lets drags
   * seek the service. Otherwise it disables the bar, resets the times to 0:00 and shows no_track.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistActive()) {
        seekBar.setEnabled(true);
        
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is rewritten only when no title view is cached, no status exists or it reads
          // no_track. An error message or an existing title is kept otherwise.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTitleText(audioService.getNowPlayingText());
          }
          
          String pos;
          int posI = audioService.getCurrentPosition();
          if (posI != -1) {
            seekBar.setProgress(posI);
            pos = TimeFormat.format(posI);
          } else {
            seekBar.setProgress(0);
            pos = "0:00";
          }
          setCurrentTimeText(pos);

          int total = audioService.getDuration();
          String totalStr = total != -1 ? TimeFormat.format(total) : "0:00";
          setTotalTimeText(totalStr);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
              // Only drags by the user seek, and only while this list is the one playing; the time
              // text follows the drag either way.
              if (fromUser && audioService != null) {
                if (isCurrentPlaylistActive()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  
  /**
   * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
   * the info dialog is open, and failedUrl is stored even when null.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }

    outState.putString("LastBad7Html", failedUrl);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  
  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override public void onClick(View v) {
    if (v != null) {
      int i = v.getId();
      // Play hands this playlist to the service and starts it at the current index, or at 0
      // without a playlist.
      if (i == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
          startService(intent);
          eventName();
          getActivityTitleForAnalytics();
        }
      } else if (i == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (i == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (i == R.id.prev) {
        // When this list is playing, previous and next go through the service. Otherwise only the
        // list's current index moves and the rows are redrawn, with no playback started.
        if (isCurrentPlaylistActive()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null){
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (i == R.id.next) {
        if (isCurrentPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (i == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS and back to OFF. Each step shows a toast naming the new mode.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (i == R.id.indicator_repeat) {
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            repeatMode = RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * A primary color of -1 leaves the control bar's background unchanged. A secondary color of -1
   * makes applyThemeColors take the normal color from the toolbar theme.
   */
  @Override protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(secondaryColor);
  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  /**
   * The share action is forced into the toolbar with its own icon when enabled, and removed
   * otherwise. The refresh item is kept only for expandable lists, and a spinner request made
   * before the menu existed is replayed here.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);


    MenuItem item;

    if (shareMenuEnabled) {
      item = menu.findItem(R.id.share);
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        updateRefreshVisibility();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }


    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes. Any repeat mode
   * other than ONE_TRACK and ALL_TRACKS checks the off entry.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
    if (shuffleGroup != null) {
      SubMenu submenu = shuffleGroup.getSubMenu();
      if (submenu != null) {
        ShuffleMode shuffleMode = getShuffleMode();

        int shuffleModeMenuItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem item = submenu.findItem(shuffleModeMenuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
    if (repeatGroup != null) {
      SubMenu submenu = repeatGroup.getSubMenu();
      if (submenu != null) {
        RepeatMode repeatMode = getRepeatMode();

        int repeatModeMenuItemId;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeMenuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeMenuItemId = R.id.repeat_mode_all;
            break;
          default:
            repeatModeMenuItemId = R.id.repeat_mode_off;
            break;
        }

        MenuItem item = submenu.findItem(repeatModeMenuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }
}
