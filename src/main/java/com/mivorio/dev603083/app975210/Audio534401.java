/*
 * Shows an audio playlist in a RecyclerView and drives a bound playback service and a bound cache
 * service, using direct calls and intents. onCreate either builds the playlist directly from
 * resource arrays or asks the playlist manager service to load or expand a saved file. The
 * playlist receiver then installs that list, reconciles it with the service's list and redraws the
 * rows. Playback and cache broadcasts keep the seek bar, times, title, buttons and row states
 * current. onStart binds and registers receivers, and onStop saves, unbinds and unregisters, so
 * each start and stop pair must stay balanced.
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev603083.app975210.CacheItem.CacheState;
import com.mivorio.dev603083.app975210.Playlist.AdvanceReason;
import com.mivorio.dev603083.app975210.Playlist.PlaylistBuilder;
import com.mivorio.dev603083.app975210.Playlist.PlaylistSource;
import com.mivorio.dev603083.app975210.Playlist.RepeatMode;
import com.mivorio.dev603083.app975210.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity with a playlist and music controls.
 */
public class Audio534401 extends MivorioActivity
     implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  private static boolean sEnabled = true;

  /**
   * Shared by every instance of this activity; isParentReachable asks it with the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  /**
   * Assigned in onCreate before any receiver is registered. All four receivers are registered and
   * unregistered through this local manager, so they only get broadcasts sent inside this app.
   */
  private LocalBroadcastManager broadcastManager;

  // Request codes for the file saving permission:
  private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
  /**
   * These request codes are passed to ActivityCompat.requestPermissions and come back in
   * onRequestPermissionsResult. The same values also select the sound type in
   * setSoundWithPermission, so the two switches must agree.
   */
  private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
  private static final int REQUEST_PERMISSION_SET_ALARM = 3;
  /**
   * A value of -1 means no sound request is pending. It is set before any dialog or permission
   * request, so the result callbacks know which sound type to apply.
   */
  private int pendingPermissionRequest = -1;
  // Index of the item to apply the ringtone or notification sound (pending permission)
  private int pendingItemIndex = -1;

  /**
   * -1 until onCreate resolves the app name resource. The share actions use it for fallback text
   * when no track text is available.
   */
  int appTitleId = -1;
  /**
   * Holds the last non -1 swatch color from onToolbarSwatchReady, which is then painted behind the
   * music controls.
   */
  private int toolbarColor;  // ARGB

  /**
   * Used to restore the saved scroll position in refreshList, to find the first fully visible row
   * in savePreferences, and to jump to the current track.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Its adapter is the PlaylistAdapter created by refreshList. Many methods read it without a null
   * check, so it has to be set in onCreate before any of them run.
   */
  protected RecyclerView recyclerView;

  /**
   * Written when a live stream info lookup returns nothing. isNewUrl then skips querying that URI
   * again, and the value survives recreation under the "LastBad7Html" key.
   */
  volatile String failedUrl;  // Last URL that failed

  // View displaying current track info and Shoutcast status
  private View trackInfoView;
  /**
   * Captured in onSaveInstanceState while the info dialog is showing, and applied by a posted
   * scrollTo in onPrepareDialog. It is reset to 0 whenever fresh info is shown.
   */
  int trackInfoScrollY;  // Restore position after screen orientation change

  // Text (title, artist, album, year, Shoutcast status, and description) for display when "Show Info" is invoked
  String trackInfoTitle;
  /**
   * Like the other trackInfo strings, a null or empty value makes onPrepareDialog hide that
   * section's heading, divider and text.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while a lookup is pending. It is saved as a parcelable, so a recreated page prepares
   * the progress dialog again and restarts the lookup.
   */
  AudioItem trackInfoItem;  // Track whose info is being retrieved
  /**
   * Kept so the progress dialog's cancel listener and onDestroy can cancel the running task.
   */
  AudioInfoTask infoTask;
  /**
   * Cleared by the dialog's OK and cancel listeners. When restored as true, onCreate loads the
   * saved playlist with a zero age limit.
   */
  boolean showingTrackInfo;  // True while track info is showing (or preparing to show)

  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;

  /**
   * Taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. Whichever of
   * onServiceConnected or refreshList first has both a playlist and a service plays it, then
   * resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * When true and no autoPlayTrack is pending, the first track (index 0) is played once a playlist
   * and service are both available.
   */
  private boolean playFirstPending;

  // Restored from saved state:
  private boolean needRefreshAction;
  /**
   * Null while the menu is not yet built or when the refresh action was removed.
   * startRefreshAnimation then defers through startProgressWhenReady.
   */
  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  /**
   * Decides between building the list directly from resources and loading or expanding it through
   * the playlist manager, and whether onStop and onRestart save or reload it.
   */
  private boolean playlistExpandable;  // True if the playlist needs to be expanded
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingInstance;   // True if the instance state will be retained across configuration changes

  /**
   * Can be replaced by playlist manager broadcasts. After onServiceConnected finds a matching
   * list, this points at the very same object the service plays.
   */
  private Playlist playlist;

  // Receiver for playback events:
  private AudioServiceReceiver audioReceiver;
  /**
   * Compared against the no_track string to decide whether the title should be refreshed from the
   * service or cleared on stop. It is also saved across recreation.
   */
  private String statusText;  // Text shown as the track title

  // Receiver for playlist manager events:
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Registered in onStart and unregistered in onStop, like the other receivers.
   */
  private SetRingtoneReceiver ringtoneReceiver;

  // Receiver for cache events, which redraw the rows:
  private AudioCacheServiceReceiver cacheReceiver;
  
  // User interface references:
  private TextView titleView;
  /**
   * Like the other view fields, it is looked up lazily. onStop nulls titleView and seekBar so that
   * the next update finds the current views again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Re-read from the preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Set only by the connection callback. bindRequested, by contrast, is set when binding starts,
   * which stops onStart from binding twice before the callback arrives.
   */
  private boolean serviceBound;
  private boolean bindRequested;

  /**
   * One toast is reused so that quick repeated toggles replace its text instead of queuing several
   * messages.
   */
  private Toast toast = null;

  /**
   * Non-null once the cache service has connected. Download actions call it directly, and fall
   * back to intents sent to the service while it is null.
   */
  private AudioCacheService cacheService;  // Optional audio cache
  private boolean cacheBound;              // Will be true only if the cache service is bound and available
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi cacheApi;

  // Colors for the playback controls and indicators:
  private int activeColor = 0xDFFFFFFF;
  /**
   * Starts equal to activeColor. applyToolbarColor may lower its contrast using the theme's
   * secondary text color; the shuffle and repeat indicators use it for their off state.
   */
  private int inactiveColor = activeColor;
  
  /**
   * Holds the most recently started sync. onStop cancels it; each new syncCache call replaces the
   * reference.
   */
  private CacheSyncTask cacheSyncTask;
  
  // Service connection for the playback service:
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
      // Takes the service out of the app's ServiceBinder through its service reference. The checks
      // below still guard against a null result.
      audioService = (AudioService) ((ServiceBinder) service).service.get();
      serviceBound = true;
      // Called before the playlist hand-over, so the controls first show whatever the service is
      // already playing.
      updateControls();
      
      // If required, restart blinker:
      if (audioService != null && isPlayingPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        // Restarts the paused-time blink that onStop or recreation may have interrupted.
        if (blinkTimer != null)
        {
          blinkTimer.start();
        }
      }

      // If the service has no tracks, it receives this list without starting playback. If the
      // service's list matches this one, the activity and adapter switch to the service's
      // instance, so both sides share one object and one current index.
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null ||
            servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
        } else
        if (playlist.matches(servicePlaylist))
        {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A pending auto-play waits until here so that it plays through the list the service now
        // holds. Both pending flags are then cleared so the track never starts twice.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        } else
        if (playFirstPending)
        {
          playTrack(0);
          playFirstPending = false;
        }
      }
      
      // Indicate shuffle mode and loop mode:
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    // Only the flag is cleared; the audioService reference is kept until onDestroy.
    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
      serviceBound = false;
    }
  };

  // Service connection for the cache service:
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
      cacheBound = true;
      
      // Set the current file name:
      cacheService.setCurrentFile("audio_cache.dat");

      // Start or resume preloading the cache for this activity:
      cacheService.preloadCache("Audio534401_cache.dat");
      // This does nothing until the adapter exists. refreshList calls syncCache again once the
      // playlist has been shown.
      syncCache();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
      // cacheService itself keeps its reference, so calls made after a disconnect still go to the
      // old object.
      cacheBound = false;
      cacheApi = null;
    }
  };

  private AudioService audioService;

  /**
   * These four flags gate both the context menu entries and the actions they trigger. All start as
   * true.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean showShareAction = true;

  // Support a blink animation on the current time, when playback is paused:
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, which is the UI thread. Background
   * callbacks post dialog work through it.
   */
  private final Handler handler = new Handler();
  /**
   * Each tick toggles the visibility of the current time view. stopBlink makes the view visible
   * again after the timer stops.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Shows the service position, using "0:00" when the service reports -1. It reposts itself after
   * 1000 ms only while the service is playing, so the loop ends on its own when playback pauses or
   * stops.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          } else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          // Update once per second while playing:
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  
  /**
   * A URI counts as new when it is non-null and differs from the last one whose lookup failed. For
   * example, with failedUrl "x" the URI "x" gives false, and the dialog opens without querying it
   * again.
   */
  private boolean isNewUrl(final String uri)
  {
    return (uri != null && !uri.equals(failedUrl));
  }

  /**
   * Show a confirmation dialog with OK and Cancel buttons.
   * @param message The message to display.
   * @param listener Listener for both buttons.
   * @param cancelListener Listener for cancelling the dialog.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Ask for permission to write system settings.
   * @param requestCode The request code of the pending sound request.
   * @param index The index of the associated player entry, which will be used to set the sound.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int index)
  {
    pendingPermissionRequest = requestCode;
    pendingItemIndex = index;
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
        public void onClick(final DialogInterface dialog, final int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:  // Yes
            {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package: URI tells the settings screen which app's write permission to show.
              String url = "package:com.mivorio.dev603083.app975210";
              intent.setData(Uri.parse(url));
              startActivityForResult(intent, 50);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:  // No
            default:
            {
              // No permission:
              pendingPermissionRequest = -1;
              pendingItemIndex = -1;
              break;
            }
          }
        }
      };
      
     DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
     {
           public void onCancel(final DialogInterface dialog)
           {
             // The request was cancelled; no permission:
             pendingPermissionRequest = -1;
             pendingItemIndex = -1;
           }
     };
     showConfirmDialog(getString(R.string.write_settings_permission_request),
                          onClickListener,
                          onCancelListener);
  }

  /**
   * Check the permission to save files; if permitted, set the ringtone, notification
   * sound, or alarm sound.
   * @param requestCode Type of sound to set: RINGTONE, NOTIFICATION SOUND, or ALARM SOUND.
   * @param itemIndex The index of the associated player entry, which will be used to set the sound.
   */
  private void setSoundWithPermission(final int requestCode, final int itemIndex)
  {
    final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // Stored before any asynchronous step, because the permission callbacks receive only the
    // request code and need this item index.
    pendingPermissionRequest = requestCode;
    pendingItemIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
    {
        // Should we provide an additional rationale to the user?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
        {
            // Display a confirmation dialog; once the user responds, request the permission.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                                                 {
                                                      public void onClick(final DialogInterface dialog, final int which)
                                                      {
                                                        switch (which)
                                                        {
                                                          case DialogInterface.BUTTON_POSITIVE:  // Yes
                                                          {
                                                            // Uses the stored pendingPermissionRequest, which
                                                            // holds the requestCode set at the top of this
                                                            // method.
                                                            ActivityCompat.requestPermissions(Audio534401.this, new String[]{permission}, pendingPermissionRequest);
                                                            break;
                                                          }
                                                          case DialogInterface.BUTTON_NEGATIVE:  // No
                                                          default:
                                                          {
                                                            // No permission:
                                                            pendingPermissionRequest = -1;
                                                            pendingItemIndex = -1;
                                                            break;
                                                          }
                                                        }
                                                      }
                                                 };
              
             DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
             {
                   public void onCancel(final DialogInterface dialog)
                   {
                     // The request was cancelled; no permission:
                     pendingPermissionRequest = -1;
                     pendingItemIndex = -1;
                   }
             };
             showConfirmDialog(getString(R.string.file_save_permission_request),
                                  onClickListener,
                                  onCancelListener);
        } else
        {
            // Request the file save permission and expect to receive the
            // result at onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    } else
    {
        // Permission granted so continue with desired action:
        switch (requestCode)
        {
          // Each request code maps to a RingtoneManager type; an unknown code does nothing. In
          // every case the pending state is cleared below.
          case REQUEST_PERMISSION_SET_RINGTONE:
          {
            setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
          }
          case REQUEST_PERMISSION_SET_NOTIFICATION:
          {
            setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
          }
          case REQUEST_PERMISSION_SET_ALARM:
          {
            setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;
          }
          default:
            break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }
  }

  /**
   * Builds "audio_event" from a literal prefix and suffix.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * statusText is updated even when no title view is found, so the text still survives recreation
   * through onSaveInstanceState.
   */
  private void setTrackTitle(final String text)
  {
    statusText = text;
    if (titleView == null)
    {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(text);
    }
  }

  /**
   * Looks up the view on first use and does nothing if the layout has no such view. setTotalTime
   * works the same way.
   */
  private void setCurrentTime(final String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(final String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * Enable or disable controls, depending upon audio service status.
   * (If the service is not playing this playlist, display "no track" and disable the seek bar.)
   */
  private void updateControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService == null || !isPlayingPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));

        // Make sure that blinking is not active:
        stopBlink();

        // Indicate the current playlist is not active:
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      } else
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The service title is only pulled when nothing meaningful is shown, so a status or
          // error message set by the receiver is not overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          // Here -1 means the service has no position yet; progress and time then read 0.
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          } else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTime(TimeFormat.format(duration));
          } else
          {
            setTotalTime("0:00");
          }
          // Update once per second while playing:
          if (audioService.isPlaying())
          {
            // Starts the once-per-second progressUpdater loop. updateControls runs from onStart
            // and on each Playing broadcast, so the loop restarts after every pause or return to
            // the page.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
              public final void onStartTrackingTouch(final SeekBar seekBar)
              {
              }  // Not needed
              public final void onStopTrackingTouch(final SeekBar seekBar)
              {
              }  // Not needed
              // Only drags by the user count. The service only seeks while it plays this list, but
              // the time label follows the thumb in either case.
              public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
              {
                if (fromUser && audioService != null)
                {
                  if (isPlayingPlaylist())
                  {
                    audioService.seekTo(progress);
                  }
                  setCurrentTime(TimeFormat.format(progress));
                }
              }
        });
        // Show play or pause button according to the playback state:
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Update the shuffle status indicator.
   * @param mode The new shuffle mode.
   */
  private void updateShuffleIndicator(final ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (mode)
      {
        case SHUFFLE:
        {
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SEQUENTIAL:
        {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Set the shuffle state for the playlist.
   * @param mode The new shuffle mode.
   * @param message Message to display with a toast, or null for none.
   */
  private void setShuffleMode(final ShuffleMode mode, final String message)
  {
    // Change mode in the activity playlist and in the service playlist:
    // (These may or may not be the same playlist)
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE)
      {
        // If shuffling enabled, shuffle again unless playlists are the same:
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
        {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);

    // Save shuffle mode in preferences:
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode, which reads preferences straight away,
        // sees the new value.
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Update the repeat mode status indicator.
   * @param mode The new repeat mode.
   */
  private void updateRepeatIndicator(final RepeatMode mode)
  {
    ImageView rep = (ImageView) findViewById(R.id.indicator_repeat);
    if (rep != null)
    {
      switch (mode)
      {
        case OFF:
        {
          rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          rep.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS:
        {
          rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary); 
          rep.setColorFilter(color);
          // The later SRC_IN filter takes effect, so ALL_TRACKS ends up in activeColor like
          // ONE_TRACK.
          rep.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK:
        {
          rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          rep.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          rep.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Set the repeat mode for the playlist.
   * @param mode The new repeat mode.
   * @param message Message to display with a toast, or null for none.
   */
  private void setRepeatMode(final RepeatMode mode, final String message)
  {
    // Change mode in the service, and in the selected playlist:
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    
    // Save repeat mode in preferences:
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Stop the blink animation that indicates media is paused.
   */
  private void stopBlink()
  {
    // Does nothing until the time view has been looked up. Otherwise it forces the view visible,
    // because the timer may have stopped while the view was hidden.
    if (blinkTimer != null && currentTimeView != null)
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Display a brief text message on the screen, reusing one toast.
   * @param text The text to display.
   */
  private void showToast(final String text)
  {
    // Empty or null text shows nothing. The toast is created once with blank text and then reused.
    if (text != null && text.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Update the buttons to show the current playback state.
   * While this playlist is playing, only the pause button is visible;
   * otherwise only the play button is visible.
   * @param playing True if media is playing, false if not.
   */
  private void updatePlayPauseButtons(final boolean playing)
  {
    // Playing alone is not enough: the pause button only appears when the service plays this list.
    // Exactly one of the two buttons stays visible.
    final boolean playingCurrentTrack = (playing && isPlayingPlaylist());
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playingCurrentTrack)
      {
        playButton.setVisibility(View.GONE);
      } else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (playingCurrentTrack)
      {
        pauseButton.setVisibility(View.VISIBLE);
      } else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onStart()
  {
    // Both services are bound only when neither a binding nor a pending bind exists. The cache
    // service is also started, so it outlives the unbinding done in onStop. Receivers are then
    // registered and the controls refreshed, which may restart the progress loop.
    super.onStart();
    
    // Get the latest player type, which might have changed:
    playerType = PodcastPreferences.getPlayerType(this); 

    if (!serviceBound && !bindRequested)
    {
      // Start and bind the playback service:
      bindRequested = true;
      // Binding with BIND_AUTO_CREATE creates the playback service if needed. The connection
      // callback sets serviceBound later.
      Intent intent = new Intent("com.mivorio.dev603083.app975210.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      // The cache service is also started, so downloads under way outlive this page.
      Intent cacheIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Each receiver is registered only while its field is null. onStop unregisters and nulls all
    // four, so every start and stop pair registers exactly once.
    if (audioReceiver == null)
    {
      IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev603083.app975210.broadcast.STATE_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev603083.app975210.broadcast.NOW_PLAYING_TEXT_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev603083.app975210.broadcast.POSITION_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev603083.app975210.broadcast.TRACK_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev603083.app975210.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
      }
    }

    if (ringtoneReceiver == null)
    {
        IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_SET");
        broadcastFilter.addAction("com.mivorio.dev603083.app975210.SetRingtoneService.ERROR");
        broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null)
        {
          broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
        }
    }

    if (playlistReceiver == null)
    {
      IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.broadcast.PLAYLIST_LOADED");
      broadcastFilter.addAction("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastFilter.addAction("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastFilter.addAction("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcastFilter.addAction("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
          broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
      }
    }

    if (cacheReceiver == null)
    {
      IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev603083.app975210.AudioCache.broadcast.STATUS_CHANGE");
      broadcastFilter.addAction("com.mivorio.dev603083.app975210.AudioCache.broadcast.LOADED");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, broadcastFilter);
    }

    updateControls();  // May need to re-start seekbar updates
  }

  /**
   * The empty override means the base class's handling of this callback is never run.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onStop()
  {
    // Saves an expandable playlist unless the manager is still busy with it. It then cancels cache
    // syncing, unbinds both services, and unregisters all four receivers. The cached view fields
    // are nulled so that the next start looks them up again.
    super.onStop();
    
    if (playlistExpandable && !Audio534401_PlaylistManager.isBusy(this))
    {
      savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding when bound or still binding. bindRequested is reset so onStart binds again.
    if (serviceBound || bindRequested)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (cacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed here. An EXPANDED status expands the list again. A
    // SAVED status reloads the file with a one-day age limit (86400000 ms = 24 × 60 × 60 × 1000).
    // Any other status leaves the list alone.
    if (playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Audio534401_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED)
      {
        final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;
        loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the scroll position and the playback cursor every time the page leaves the foreground.
    savePreferences();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onDestroy()
  {
      // Cancels any info lookup and stops the blink timer before the base teardown, so neither
      // touches a destroyed page. The service reference is also dropped here.
      if (infoTask != null)
      {
        infoTask.cancel(true);
        infoTask = null;
      }
      trackInfoItem = null;
      blinkTimer.stop();
      audioService = null;
      super.onDestroy();
  }

  @Override
  protected void onPrepareDialog(final int dialogId, final Dialog dialog)
  {
    // Dialog 2 is filled from the trackInfo fields, and each empty field hides its heading,
    // divider and text. Preparing dialog 3 is what starts the actual lookup. Either result path
    // removes dialog 3 and then shows dialog 2.
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId)
    {
      case 2:  // Track Info
      {
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title != null)
          {
            title.setText(
              (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          // Artist, album, year, Shoutcast and description all follow the same pattern: all three
          // views are shown together or hidden together, depending on whether the text is empty.
          View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
          View artistBorder = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistLabel != null)
              artistLabel.setVisibility(View.VISIBLE);
            if (artistBorder != null)
              artistBorder.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (artistLabel != null)
              artistLabel.setVisibility(View.GONE);
            if (artistBorder != null)
              artistBorder.setVisibility(View.GONE);
            if (artistText != null)
              artistText.setVisibility(View.GONE);
          }
          View albumLabel = trackInfoView.findViewById(R.id.album_heading);
          View albumBorder = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumLabel != null)
              albumLabel.setVisibility(View.VISIBLE);
            if (albumBorder != null)
              albumBorder.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (albumLabel != null)
              albumLabel.setVisibility(View.GONE);
            if (albumBorder != null)
              albumBorder.setVisibility(View.GONE);
            if (albumText != null)
              albumText.setVisibility(View.GONE);
          }
          View yearLabel = trackInfoView.findViewById(R.id.year_heading);
          View yearBorder = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearLabel != null)
              yearLabel.setVisibility(View.VISIBLE);
            if (yearBorder != null)
              yearBorder.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (yearLabel != null)
              yearLabel.setVisibility(View.GONE);
            if (yearBorder != null)
              yearBorder.setVisibility(View.GONE);
            if (yearText != null)
              yearText.setVisibility(View.GONE);
          }
          View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastBorder = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastLabel != null)
              shoutcastLabel.setVisibility(View.VISIBLE);
            if (shoutcastBorder != null)
              shoutcastBorder.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
          } else
          {
            if (shoutcastLabel != null)
              shoutcastLabel.setVisibility(View.GONE);
            if (shoutcastBorder != null)
              shoutcastBorder.setVisibility(View.GONE);
            if (shoutcastText != null)
              shoutcastText.setVisibility(View.GONE);
          }
          View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
          View descriptionBorder = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionLabel != null)
              descriptionLabel.setVisibility(View.VISIBLE);
            if (descriptionBorder != null)
              descriptionBorder.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // Scroll restoration is posted so that it runs after the dialog has laid out its new
              // text, and it only happens when a description is shown.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                {
                            public void run()
                            {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                            }
                });
              }
            }
          } else
          {
            if (descriptionLabel != null)
              descriptionLabel.setVisibility(View.GONE);
            if (descriptionBorder != null)
              descriptionBorder.setVisibility(View.GONE);
            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      }
      case 3:  // Wait for track info
      {
        // The final local copy is captured by the callbacks, because the field is cleared as soon
        // as a result arrives.
        final AudioItem trackInfoItem = this.trackInfoItem;
        if (trackInfoItem != null)
        {
          if (trackInfoItem.type.isLiveStream())
          {
              // A URI whose lookup already failed is not queried again; the dialog opens with
              // empty Shoutcast info instead.
              if (isNewUrl(trackInfoItem.uri))
              {
                this.trackInfoItem = trackInfoItem;
                LiveStreamInfoCallback callback = new LiveStreamInfoCallback()
                                                  {
                                                        public void onComplete(final ShoutcastInfo info)
                                                        {
                                                          if (info != null)
                                                          {
                                                            finishShowingTrackInfo(trackInfoItem, info);
                                                          } else
                                                          {
                                                            // A null result is recorded in failedUrl, and the
                                                            // dialog is still shown without Shoutcast details.
                                                            failedUrl = trackInfoItem.uri;
                                                            finishShowingTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                                                          }
                                                        }
                                                  };
                LiveStreamInfoTask streamInfoTask = new LiveStreamInfoTask(callback);
                infoTask = streamInfoTask;  // Save task so that it can be cancelled if needed
                streamInfoTask.execute(new String[]{trackInfoItem.uri});
              } else
              {
                finishShowingTrackInfo(trackInfoItem, ShoutcastInfo.empty());
              }
          } else
          {
              // Start a task and display track info when completed:
              this.trackInfoItem = trackInfoItem;
              AudioInfoCallback callback = new AudioInfoCallback()
              {
                    // Metadata fills the fields directly. An empty metadata title falls back to
                    // the item title, and the Shoutcast text is blank. A null result falls back to
                    // finishShowingTrackInfo with empty info.
                    public void onComplete(final AudioInfoMetadata metadata)
                    {
                      if (metadata != null)
                      {
                        removeDialog(3);
                        infoTask = null;
                        Audio534401.this.trackInfoItem = null;
                        trackInfoTitle = (metadata.title.length() > 0 ? metadata.title : trackInfoItem.title);
                        trackInfoArtist = metadata.artist;
                        trackInfoAlbum = metadata.album;
                        trackInfoYear = metadata.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackInfoItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                      } else
                      {
                        finishShowingTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                      }
                    }
              };
              if (trackInfoItem.isAsset())
              {
                // Get the info for an asset file:
                AssetInfoTask task = new AssetInfoTask(callback);
                infoTask = task;  // Save task so that it can be cancelled if needed
                try
                {
                  String fileName = trackInfoItem.uri;
                  // Null while a restored page still loads its playlist.
                  String folder = (playlist != null ? playlist.folder : null);
                  if (folder != null && !"".equals(folder))
                  {
                    // Asset tracks are relative to the playlist folder; for example, folder
                    // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                    fileName = folder + "/" + fileName;
                  }
                  AssetFileDescriptor fd = getAssets().openFd(fileName);
                  task.execute(new AssetFileDescriptor[]{fd});
                } catch (final IOException e)
                {
                  e.printStackTrace();
                  infoTask = null;
                  this.trackInfoItem = null;
                  if (handler != null)
                  {
                    handler.post(new Runnable()
                    {
                       public void run()
                       {
                          finishShowingTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                       }
                    });
                  }
                }
              } else
              {
                // Get the info for a remote file:
                FileInfoTask task = new FileInfoTask(callback);
                infoTask = task;  // Save task so that it can be cancelled if needed
                task.execute(new String[]{trackInfoItem.uri});
              }
          }
        } else
        {
          // Without a pending item there is nothing to look up, so the progress dialog is removed
          // after it has been shown.
          if (handler != null)
          {
            handler.post(new Runnable()
            {
               public void run()
               {
                  // Remove progress dialog:
                  removeDialog(3);
                  infoTask = null;
               }
            });
          }
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    MenuItem item;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction)
    {
      item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
    {
      menu.removeItem(R.id.share);
    }
    if (!needRefreshAction)
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    } else
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
          startRefreshAnimation();
      }
    }
    // Passes the inflater and false to the base class's three-argument overload.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    int id = item.getItemId();
    boolean handled = false;
    switch (id)
    {
      case R.id.refresh:
      {
        // Saves the scroll position before the list is rebuilt, so refreshList can scroll back to
        // it.
        savePreferences();  // Save View position
        expandPlaylist();   // Re-load list
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(ShuffleMode.SHUFFLE, null);  // null=suppress toast
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);  // null=suppress toast
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);  // null=suppress toast
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);  // null=suppress toast
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);  // null=suppress toast
          handled = true;
        }
        break;
      }
      case R.id.goto_current_track:
      {
        // A current index outside the list, including -1, produces a toast instead of a scroll.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
        {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
          handled = true;
          break;
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.share:
      {
        String text = "";
        // Uses the service's current track when there is one. The title is shared unless it is the
        // no_track text, and a shareable item adds its URI after a space. Otherwise the text comes
        // from the playlist's current item. Empty text falls back to the app name.
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable())
          {
            if (text.length() > 0)
            {
              text += " ";
            }
            text += currentItem.uri;
          }
        } else
        {
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            text = getNowPlayingText(currentItem);
          }
        }
        if (text.length() == 0)
        {
          text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
        }
        
        // Share the text using any available app:
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        
        handled = true;
        break;
      }
    }
    return (handled ? true : super.onOptionsItemSelected(item));
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
  {
    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
    if (shuffleMode != null)
    {
      SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
      if (shuffleSubmenu != null)
      {
        int checkedId = R.id.shuffle_mode_off;
        ShuffleMode currentMode = getShuffleMode();
        // Any mode other than SEQUENTIAL counts as shuffle on.
        if (currentMode != ShuffleMode.SEQUENTIAL)
        {
          checkedId = R.id.shuffle_mode_on;
        }
        MenuItem checkedItem = shuffleSubmenu.findItem(checkedId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if (repeatMode != null)
    {
      SubMenu repeatSubmenu = repeatMode.getSubMenu();
      if (repeatSubmenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        RepeatMode currentMode = getRepeatMode();
        switch (currentMode)
        {
          case ALL_TRACKS:
          {
            checkedId = R.id.repeat_mode_all;
            break;
          }
          case ONE_TRACK:
          {
            checkedId = R.id.repeat_mode_single;
            break;
          }
          case OFF:
          {
            checkedId = R.id.repeat_mode_off;
            break;
          }
        }
        MenuItem checkedItem = repeatSubmenu.findItem(checkedId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    // The item id carries the playlist index, set by onCreateItemContextMenu through menu.add(group,
    // index, ...). The group id selects the action, so both switches must use the same numbers.
    final int trackId = item.getItemId();
    // Known groups return true even when a guard skips the action. An unknown group, or an id of
    // -1, goes to the base class.
    if (trackId != -1)
    {
      final int groupId = item.getGroupId();
      switch (groupId)
      {
        case 1:
        {
          if (allowRingtone)
          {
            // Set the track as the ringtone:
            if (canWriteSettings() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
              setSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, trackId);
            } else
            {
              // Can only save after getting WRITE_SETTINGS permission:
              requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, trackId);
            }
          }
          break;
        }
        case 2:
        {
          if (allowNotificationSound)
          {
            // Set the track as the notification sound:
            if (canWriteSettings() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
              setSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION, trackId);
            } else
            {
              // Can only save after getting WRITE_SETTINGS permission:
              requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, trackId);
            }
          }
          break;
        }
        case 3:
        {
          if (allowAlarmSound)
          {
            // Set the track as the alarm sound:
            if (canWriteSettings() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
              setSoundWithPermission(REQUEST_PERMISSION_SET_ALARM, trackId);
            } else
            {
              // Can only save after getting WRITE_SETTINGS permission:
              requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, trackId);
            }
          }
          break;
        }
        case 4:
        {
          if (allowShare)
          {
            String text = "";
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(trackId);
              if (audioItem != null)
              {
                text = getNowPlayingText(audioItem);
                if (text.length() == 0)
                {
                  text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                }
                
                // Share the text using any available app:
                shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              } else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;
        }
        case 6:  // Track info
        {
          if (playlist != null)
          {
            final AudioItem audioItem = playlist.getItem(trackId);
            if (audioItem != null)
            {
              trackInfoItem = audioItem;
              showDialog(3);  // Get info via progress dialog
            }
          }
          break;
        }
        // Builds a PendingIntent that the cache service fires when the download finishes. It asks
        // the playback service to play this track of this playlist, and carries a nested
        // PendingIntent that reloads the saved playlist file. Each PendingIntent gets its own
        // RequestCodes.next() code, so they do not replace each other.
        case 11:  // Download, then auto-play
        {
          if (playlist != null)
          {
            final AudioItem audioItem = playlist.getItem(trackId);
            // Only allow download for remote media that is not live:
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
            {
              int requestCode = RequestCodes.next();
              final Playlist p = playlist;
              String itemTitle = audioItem.title;
              Intent autoPlay = new Intent("com.mivorio.dev603083.app975210.audio.action.PLAY", null, this, AudioService.class);
              autoPlay.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", trackId);
              autoPlay.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
              if (p != null)
              {
                autoPlay.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_ID", p.id);
              }
              autoPlay.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_MANAGER_PREFIX", Audio534401_PlaylistManager.getActionPrefix());
              if (itemTitle != null && !itemTitle.isEmpty())
              {
                autoPlay.putExtra("com.mivorio.dev603083.app975210.extra.TITLE", itemTitle);
              }
              Intent loadPlaylistIntent = Audio534401_PlaylistManager.createLoadIntent(this, "Audio534401_playlist.json");
              autoPlay.putExtra("com.mivorio.dev603083.app975210.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
              PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);  // Called when download completes
              if (autoPlayIntent != null)
              {
                // A bound cache service is called directly. Otherwise the same request goes out as
                // a DOWNLOAD intent with the auto-play PendingIntent attached.
                if (cacheService != null)
                {
                  cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                } else
                {
                  Intent intent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case 12:  // Download only
        {
          if (playlist != null)
          {
            final AudioItem audioItem = playlist.getItem(trackId);
            // Only allow download for remote media that is not live:
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
            {
              // Queues the download without auto-play. When the cache service is not bound, a
              // DOWNLOAD intent with AUTOPLAY false is sent instead.
              if (cacheService != null)
              {
                cacheService.queueDownload(audioItem.uri);
              } else
              {
                Intent intent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev603083.app975210.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case 13:  // Cancel the download of the selected track
        {
          // Cancelling needs the bound cache service; there is no intent fallback.
          if (playlist != null && cacheService != null)
          {
            final AudioItem audioItem = playlist.getItem(trackId);
            if (audioItem != null)
            {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 14:
        case 15:
        {
          // Play immediately:
          playTrack(trackId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 16:  // Pause playback
        {
          // Pause only acts when this row is the current track of the list the service is playing.
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId))
          {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case 17:  // Stop playback
        {
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId))
          {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case 18:  // Restart from beginning
        {
          // For the service's current track, playback seeks to 0 and the cached progress is reset.
          // For other rows only the cached progress is reset, which needs the cache service. Rows
          // are redrawn only when something changed.
          boolean updated = false;
          if (audioService != null && playlist != null)
          {
            boolean playingThisList = playlist.matches(audioService.getPlaylist());
            if (playingThisList && playlist.isCurrentIndex(trackId))
            {
              audioService.startPosition = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.updateProgress(playlist.getUriAt(trackId), 0);  // Reset progress to 0:00
              }
              updated = true;
            } else if (cacheService != null)
            {
              cacheService.updateProgress(playlist.getUriAt(trackId), 0);  // Reset progress to 0:00
              updated = true;
            }
            if (updated)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19:  // Delete cached file and info
        {
          if (playlist != null)
          {
            final AudioItem audioItem = playlist.getItem(trackId);
            if (audioItem != null)
            {
              // With the cache service bound it is called directly; otherwise a DELETE intent is
              // sent to the service.
              if (cacheService != null)
              {
                cacheService.deleteCached(audioItem.uri);
              } else
              {
                Intent sIntent = new Intent("com.mivorio.dev603083.app975210.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                sIntent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", audioItem.uri);
                startService(sIntent);
              }
            }
          }
          break;
        }
        default:
        {
          return super.onContextItemSelected(item);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Playback action. React to clicks on the music controls.
   * @param view The requesting view.
   */
  @Override
  public void onClick(final View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = (playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev)
      {
        // Use the service's PREV action if the player is playing this playlist:
        if (isPlayingPlaylist())
        {
          // isPlayingPlaylist has already checked that audioService is non-null.
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          } else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else
        {
          if (playlist != null)
          {
            playlist.next(AdvanceReason.MANUAL);  // User advance
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          } else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle)
      {
        ShuffleMode mode = getShuffleMode();
        if (mode == ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else
        {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat)
      {
        RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case OFF:
          {
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio534401_activity_title);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
      // Order matters here. The broadcast manager must exist before onStart registers receivers.
      // The controls must be inflated before listeners are attached. The RecyclerView and its
      // layout manager must exist before refreshList or any playlist code runs.
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio534401_activity_title);

        // Inflate the music controls:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
          stub.setLayoutResource(R.layout.music_controls);
          // With NO_ID the inflated root keeps the id from its own layout instead of taking the
          // stub's id.
          stub.setInflatedId(ViewStub.NO_ID);
          View inflated = stub.inflate();
          if (inflated == null)
          {
            stub.setVisibility(View.GONE);
          }
        }

        if (playButton == null)
        {
          playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
          playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
          pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
          pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
          prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
          nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
          shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
          repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appTitleId == -1)
        {
          appTitleId = AppInfo.getAppNameResId(this);
        }
        
        boolean restoredState = false;
        
        // Restores the info dialog state, the title, and the refresh flags. A pending lookup item
        // marks restoredState, which later forces an immediate playlist reload.
        if (savedInstanceState != null)
        {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                failedUrl = savedInstanceState.getString("LastBad7Html");
                
                AudioItem trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
                this.trackInfoItem = trackInfoItem;
                if (trackInfoItem != null)
                {
                  restoredState = true;
                }

                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null)
                {
                  setTrackTitle(statusText);
                }

                startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");  // Restore "Refresh" action
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Get the track to play automatically, if any:
        Intent intent = getIntent();
        
        if (intent != null)
        {
          autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstPending = false;
        
        // When the manager is already loading, nothing new is requested; its broadcast will
        // deliver the list. A fresh start still works out whether the list is expandable, and
        // turns on the refresh animation if an expansion is running.
        if (Audio534401_PlaylistManager.isLoading(this))
        {
          // Loading is already in progress; do not load the saved playlist again:
          if (savedInstanceState == null)
          {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio534401_track_types, R.array.Audio534401_track_files);
            needRefreshAction = playlistExpandable;
          }
          if (Audio534401_PlaylistManager.isExpanding(this))
          {
            // Playlist is already being expanded; activate Refresh animation:
            startRefreshAnimation();
          }
        } else
        {
          playlistExpandable = Playlist.isExpandable(this, R.array.Audio534401_track_types, R.array.Audio534401_track_files);
        
          if (playlistExpandable)
          {
            needRefreshAction = true;
            // Re-load the saved playlist:
            final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;  // Set to 0 to force refresh
            // The one-day limit is 24 × 60 × 60 × 1000 ms. Restored track info or a pending lookup
            // passes 0 instead.
            long maxAge = (showingTrackInfo || restoredState ? 0L : MAX_PLAYLIST_AGE_MILLIS);
            loadPlaylist(maxAge);
          } else
          {
             // Compile the resources into a playlist:
             PlaylistBuilder builder = new PlaylistBuilder(this);
             builder.name = "Audio534401/playlist_975210_603083_534401";
             PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                  R.array.Audio534401_track_files,
                                  R.array.Audio534401_track_titles,
                                  R.array.Audio534401_track_descriptions,
                                  R.array.Audio534401_track_types);
             resourceBuilder.source = PlaylistSource.AUTOMATIC;
             resourceBuilder.shuffleMode = getShuffleMode();
             resourceBuilder.repeatMode = getRepeatMode();
             resourceBuilder.id = getClass().getName();
          
             this.playlist = resourceBuilder.build();
             refreshList();
          }
        }

        // Control media volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads into the content ad layout:
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
          rotation = display.getRotation();
        }
        
        // Initialize colors of the music controls:
        applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id)
  {
         // Dialog 2 inflates trackInfoView once and keeps it for onPrepareDialog and
         // onSaveInstanceState. Dialog 3 is an indeterminate progress dialog; cancelling it stops
         // the running lookup and discards the dialog.
         switch (id)
         {
            case 2:  // Track info dialog
            {
              // Create an empty track info view, which will be populated by onPrepareDialog():
              LayoutInflater inflater = LayoutInflater.from(this);
              trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
              return new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                 {
                                      public void onClick(final DialogInterface dialog, final int which)
                                      {
                                        showingTrackInfo = false;
                                      }
                                 })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                 {
                                      public void onCancel(final DialogInterface dialog)
                                      {
                                         showingTrackInfo = false;
                                      }
                                 })
                                .create();
            }
            case 3:  // Progress dialog while waiting for track info
            {
              final ProgressDialog progressDialog = new ProgressDialog(this);
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
              {
                    public void onCancel(final DialogInterface dialog)
                    {
                      // Only acts while a task exists, so a cancel that comes after the result
                      // arrived changes nothing.
                      if (infoTask != null)  // Cancel any running info task
                      {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                      }
                    }
              });
              return progressDialog;
            }
            default:
              return super.onCreateDialog(id);
         }
  }

  @Override
  public void onDelayedAdLoad()
  {
          // Reloads the content ad into the same layout that onCreate filled.
          super.onDelayedAdLoad();
          LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
          AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }

  @Override
  protected boolean isParentReachable()
  {
          return parentChecker.isReachable(this, "material");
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
  protected boolean getHandleCustomWindowColor()
  {
          return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
          return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * True only when both exist and the service's list matches this one. The controls and the
   * playback receiver both use it to ignore playback that belongs to another list.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
  }

  @Override
  public final void onItemClick(final int position)
  {
          // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
          if (position < 0)
          {
            return;
          }
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
  }

  /**
   * Add the track info, sound and share options to the context menu of a track.
   * @param menu The menu to which items will be added.
   * @param index Index of the track in the playlist.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int index)
  {
          if (playlist != null && playlist.isValidIndex(index))
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              menu.setHeaderTitle(item.title);
              menu.add(6, index, 0, R.string.audio_context_menu_track_info);  // 6=track info
            } else
            {
              menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony())
            {
              menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound)
            {
              menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound)
            {
              menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
              menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
          }
  }

  /**
   * Process the result of a permission request to save a ringtone,
   * notification sound, or alarm sound.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
  {
    // A permission counts as granted only if the first result was granted. The stored
    // pendingItemIndex picks the track. The pending state is cleared afterwards in every case,
    // including unknown codes.
    switch (requestCode)
    {
        case REQUEST_PERMISSION_SET_RINGTONE:
        {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }

        case REQUEST_PERMISSION_SET_NOTIFICATION:
        {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }

        case REQUEST_PERMISSION_SET_ALARM:
        {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
          }
          break;
        }

        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    pendingPermissionRequest = -1;  // Success or failure: 
    pendingItemIndex = -1;          // permissions no longer needed
  }

  /**
   * Set a ringtone, notification sound, or alarm sound by
   * starting a service to do the work.
   * @param index The index of the track in the playlist.
   * @param ringtoneType The type of sound to set:
   *         RingtoneManager.TYPE_RINGTONE
   *         RingtoneManager.TYPE_NOTIFICATION
   *         RingtoneManager.TYPE_ALARM
   */
  private void setSoundFromTrack(final int index, final int ringtoneType)
  {
    boolean canSetSound = "mounted".equals(Environment.getExternalStorageState());
    if (canSetSound)
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String typeName = getSoundTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          } else
          {
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else
    {
      String soundType = getSoundTypeName(ringtoneType);
      String text = getString(R.string.unable_to_set_no_external_storage, soundType);
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException. Callers only pass the three types handled here.
   */
  private String getSoundTypeName(final int type)
  {
    int resourceId = R.string.ringtone;
    switch(type)
    {
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        resourceId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        resourceId = R.string.alarm_sound;
        break;
      }
      case RingtoneManager.TYPE_RINGTONE:
      {
        resourceId = R.string.ringtone;
        break;
      }
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  /**
   * Create a string containing the song title and album, artist and year, if available,
   * along with text indicating that the song is being listened to.
   * @param item The AudioItem.
   * @return A String.
   */
  private String getNowPlayingText(final AudioItem item)
  {
    String text = "";
    if (item != null)
    {
        String title = item.title;
        if (title != null && title.length() > 0)
        {
          String album = item.album;
          String artist = item.artist;
          String year = item.year;
          boolean hasAlbum = (album != null && album.length() > 0);
          boolean hasArtist = (artist != null && artist.length() > 0);
          boolean hasYear = (year != null && year.length() > 0);
          if (hasAlbum || hasArtist || hasYear)
          {
            title += " (";
            if (hasAlbum)
            {
              title += album;
              if (hasArtist)
              {
                title += ", " + artist;
              }
              if (hasYear)
              {
                title += ", " + year;
              }
            } else
            {
              if (hasArtist)
              {
                title += artist;
                if (hasYear)
                {
                  title += ", " + year;
                }
              } else
              {
                if (hasYear)
                {
                  title += year;
                }
              }
            }
            title += ")";
          }
          if (item.isShareable())
          {
            if (title.length() > 0)
            {
              title += " ";
            }
            title += item.uri;
          }
          text = title;
        } else
        {
          String uri = item.uri;
          if (uri != null && uri.length() > 0)
          {
            text = item.uri;
          }
        }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Apply the active and inactive colors to the music controls.
   * @param color The active color, or -1 to use the primary color of the toolbar theme.
   */
  private void applyToolbarColor(final int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else
    {
      activeColor = color;
    }

    // Default is the active color, but use a contrast color
    // if available for the current toolbar theme:
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }
    // Update controls to use the active color:
    ImageView iv;
    iv = (ImageView) findViewById(R.id.play);
    if (iv != null)
    {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null)
    {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv;
    tv = (TextView) findViewById(R.id.track_title);
    if (tv != null)
    {
      tv.setTextColor(activeColor);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null)
    {
      tv.setTextColor(activeColor);
    }
    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null)
    {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.next);
    if (iv != null)
    {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null)
    {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null)
    {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null)
    {
      tv.setTextColor(activeColor);
    }
  }

  /**
   * Use the toolbar swatch color as background of the music controls,
   * and apply the icon color to the controls.
   * @param toolbarColor The color obtained from the toolbar swatch, or -1.
   * @param iconColor The color for the controls.
   */
  @Override
  protected void onToolbarSwatchReady(final int toolbarColor, final int iconColor)
  {
    // A swatch color of -1 leaves the controls background as it was; the icon colors are applied
    // in either case.
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null)
      {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(iconColor);
  }

  /**
   * Determine whether the app can write system settings (including ringtone settings).
   */
  private boolean canWriteSettings()
  {
      // Before Android M no runtime check exists, so the result is true.
      boolean canWriteSettings = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
          canWriteSettings = Settings.System.canWrite(this);
      }
      return canWriteSettings;
  }

  /**
   * Determine whether the device has telephony. Return false only if known not to.
   * @return True if the device has telephony, or if unknown.
   */
  private boolean hasTelephony()
  {
      // A missing telephony manager counts as having telephony; only a phone type of NONE gives
      // false.
      TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Start expanding the playlist in the playlist manager service,
   * and show the refresh progress action.
   */
  private void expandPlaylist()
  {
      Context appContext = this.getApplicationContext();
      Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.action.EXPAND", null,  // no type
                                 appContext, Audio534401_PlaylistManager.class);
      PlaylistBuilder builder = new PlaylistBuilder(this);
      builder.name = "Audio534401/playlist_975210_603083_534401";
      builder.source = PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio534401_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534401_track_files);
      intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534401_track_titles);
      intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534401_track_descriptions);
      intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534401_track_types);
      intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534401_playlist.json");
      intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);  // Save after expanding
      startService(intent);
      startRefreshAnimation();
  }

  /**
   * Restore the playback state of the service playlist into a newly loaded playlist,
   * then hand the new playlist to the audio service.
   * @param newPlaylist The loaded or expanded playlist.
   */
  private void syncWithServicePlaylist(final Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.clearCache();
        // If the service already holds the activity's current list, the index search is skipped
        // and only the playback state is copied.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.matches(newPlaylist))
          {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            // The current track has changed; find the active track in the new playlist:
            AudioItem activeTrack = audioService.getCurrentItem();
            if (activeTrack != null)
            {
              currentIndex = newPlaylist.indexOf(activeTrack);
              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUri(activeTrack.uri);
              }
            } else
            {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Always replace the current playback state:
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Receiver for playlist manager events.
   */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                    String action = intent.getAction();
                    if ("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                    {
                      // Computed before the playlist field is replaced, so it compares against the
                      // old list. It is true when the service has no list or plays the old one.
                      boolean playing = (audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().matches(playlist)));
                      RepeatMode loopMode = getRepeatMode();
                      ShuffleMode shuffleMode = getShuffleMode();

                      Playlist newPlaylist = Audio534401_PlaylistManager.getCurrentPlaylist();
                      if (newPlaylist != null)
                      {
                        playlist = newPlaylist;
                        playlist.repeatMode = loopMode;
                        playlist.shuffleMode = shuffleMode;

                        syncWithServicePlaylist(playlist);

                        refreshList();

                        // Indicate shuffle mode and loop mode:
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        savePlaylist();   // Save runtime settings

                        if (playing)
                        {
                          audioService.setPlaylist(playlist);
                          audioService.startPosition = 0;
                        }

                        // Update controls (and re-start seekbar updates):
                        updateControls();
                        
                        // If required, restart blinker:
                        if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                          if (blinkTimer != null)
                          {
                            blinkTimer.start();
                          }
                        }
                      }
                    } else if ("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                    {
                            // No saved playlist; expand the resources:
                            expandPlaylist();
                    } else if ("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                      boolean playing = (audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().matches(playlist)));
                      RepeatMode loopMode = getRepeatMode();
                      ShuffleMode shuffleMode = getShuffleMode();

                      Playlist newPlaylist = Audio534401_PlaylistManager.getCurrentPlaylist();
                      if (newPlaylist != null)
                      {
                        playlist = newPlaylist;
                        playlist.repeatMode = loopMode;
                        playlist.shuffleMode = shuffleMode;

                        syncWithServicePlaylist(playlist);

                        refreshList();

                        // Indicate shuffle mode and loop mode:
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                      
                        if (playing)
                        {
                          audioService.setPlaylist(playlist);
                          audioService.startPosition = 0;
                        }
                      }

                      stopRefreshAnimation();
                    } else if ("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    {
                    } else if ("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.broadcast.ERROR".equals(action))  
                    {
                            String statusText = intent.getStringExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.STATUS");
                            if (statusText != null)
                            {
                                    // valueOf throws if the status name is not a PlaylistStatus
                                    // constant.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                                    switch (status)
                                    {
                                            case ERROR_EXPANDING:
                                            {
                                              stopRefreshAnimation();
                                              break;
                                            }
                                            case ERROR_SAVING:
                                            case ERROR_LOADING:
                                            default:
                                              break;
                                    }
                            }
                    }
            }
    }

    /**
     * Show the playlist in the list view and start the pending track, if any.
     */
    private void refreshList()
    {
      if (recyclerView == null)
      {
        return;
      }

      if (recyclerView.getAdapter() == null)
      {
        PlaylistAdapter adapter =
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534401);
        recyclerView.setAdapter(adapter);
      } else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      syncCache();
      
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
              // Read from the activity-private preferences that savePreferences writes; 0 when
              // nothing is saved.
              int listIndex = prefs.getInt("listIndex", 0);
              if (layoutManager != null)
              {
                layoutManager.scrollToPosition(listIndex);
              }
      }
      
      // Determine whether to start the selected playlist item:
      if (playlist != null && audioService != null)
      {
        if (autoPlayTrack >= 0)
        {
          boolean playingCurrentList = playlist.matches(audioService.getPlaylist());
          // A pending track starts only if the service is stopped, or is paused on another list.
          // Both flags are cleared either way.
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playingCurrentList))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playFirstPending = false;
        } else
        if (playFirstPending)
        {
          boolean playingCurrentList = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playingCurrentList))
          {
            playTrack(0);
          }
          playFirstPending = false;
        }
      }
    }

    /**
     * Moves the cursor, then plays only if the adapter can return the item and the service exists.
     * The PLAY intent carries the index. If the service is not bound yet, the same intent is used
     * to bind; otherwise the controls are refreshed straight away.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
        {
          playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = null;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null)
        {
          // Start playing this track:
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", trackIndex);
          startService(intent);
          // Clearing the cached title view makes the next update look it up again and pull the new
          // title.
          titleView = null;  // mark for update
          if (!serviceBound)
          {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
          } else
          {
            updateControls();
          }
        }
    }
    
  /**
   * This named preferences file holds the repeat and shuffle modes. The scroll position lives
   * separately, in getPreferences.
   */
  private SharedPreferences getPrefs()
  {
      return getSharedPreferences("com.mivorio.dev603083.app975210.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored name defaults to SEQUENTIAL. valueOf throws IllegalArgumentException for a name
   * that is not a constant. The playlist or service mode is consulted only when no preferences are
   * available.
   */
  private ShuffleMode getShuffleMode()
  {
      ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
        String s = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
        shuffleMode = ShuffleMode.valueOf(s);
      }
      if (shuffleMode == null)
      {
        shuffleMode = (playlist != null ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
      }
      return shuffleMode;
  }

  /**
   * Works like getShuffleMode, with OFF as the default for the stored name.
   */
  private RepeatMode getRepeatMode()
  {
      RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
        String s = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
        repeatMode = RepeatMode.valueOf(s);
      }
      if (repeatMode == null)
      {
        repeatMode = (playlist != null ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF);
      }
      return repeatMode;
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the manager to read the saved playlist file, passing the age limit along. The answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.action.LOAD", null,  // no type
                               Audio534401.this, Audio534401_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534401_playlist.json");
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  /**
   * Expands the refresh item's action view. If the menu is not built yet, the flag makes
   * onCreateOptionsMenu start the animation later.
   */
  private void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else
    {
      // Start when the menu item is ready:
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears the deferred flag, so a menu built later does not start an animation that already
   * finished.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The keys written here must match the ones read in onCreate. The scroll position is only
   * captured while the info dialog is showing; otherwise the key is absent and reads as 0.
   */
  @Override
  public void onSaveInstanceState(final Bundle b)
  {
      super.onSaveInstanceState(b);  // Always first

      // Track whose info is being retrieved:
      if (trackInfoItem != null)
      {
        b.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      
      b.putString("LastBad7Html", failedUrl);
      b.putBoolean("ShowingTrackInfo", showingTrackInfo);
      
      if (showingTrackInfo && trackInfoView != null)
      {
        // Save scrolling position:
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          int scrollY = scrollView.getScrollY();
          trackInfoScrollY = scrollY;
          b.putInt("TrackInfoScrollY", scrollY);
        }
      }
      b.putString("TrackInfoTitle", trackInfoTitle);
      b.putString("TrackInfoAlbum", trackInfoAlbum);
      b.putString("TrackInfoArtist", trackInfoArtist);
      b.putString("TrackInfoYear", trackInfoYear);
      b.putString("TrackInfoShoutcast", trackInfoShoutcast);
      b.putString("TrackInfoDescription", trackInfoDescription);
      
      b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      
      // Restore "Refresh" action if needed:
      b.putBoolean("NeedRefreshAction", needRefreshAction);
      
      // Record if this playlist should be expanded:
      b.putBoolean("PlaylistIsExpandable", playlistExpandable);
      
      b.putString("StatusText", statusText);
  }
  
  /**
   * Saves the first fully visible row, using 0 when none is fully visible. It also saves the
   * playlist's playback state and current index. commit writes synchronously while the page
   * pauses.
   */
  private void savePreferences()
  {
      if (layoutManager != null)
      {
        // -1 means no row is fully visible.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)  // No item completely visible
        {
          listIndex = 0;
        }
              SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
              if (prefs != null)
              {
                      SharedPreferences.Editor editor = prefs.edit();
                      if (editor != null)
                      {
                              editor.putInt("listIndex", listIndex);  
                              if (playlist != null)
                              {
                                      editor.putString("playerState", playlist.playbackState.name());  
                                      int currentTrack = playlist.getCurrentIndex();
                                      editor.putInt("currentTrack", currentTrack);
                              }
                              editor.commit();
                      }
              }
      }
  }

  /**
   * Save the playlist file in the playlist manager service.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534401.PlaylistManager.action.SAVE", null,  // no type
                               Audio534401.this, Audio534401_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", "Audio534401_playlist.json");
    Audio534401_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Check whether a cached file exists.
   * @param path The path of the cached file, as stored in the cache item.
   */
  private boolean cachedFileExists(final String path)
  {
    // Null, empty or missing files count as absent.
    return cacheService != null && path != null && path.length() > 0
           && new File(path).exists();
  }

  /**
   * Show the cache on the rows and synchronize the playlist with it, once both are there.
   */
  private void syncCache()
  {
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (playlist != null && cacheService != null && adapter != null)
    {
      adapter.setCache(cacheService);
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Synchronize the playlist with the state of the cache service.
   */
  final class CacheSyncTask extends AsyncTask
  {

    Audio534401 activity;
   
    @Override
    final protected Object doInBackground(Object... args)
    {
      Playlist list = activity.playlist;
      boolean cacheSynchronized = false;

      if (list != null && activity.cacheService != null)
      {
        // Downloads count as kept only when caching is enabled. Queued items are only downloaded
        // again when downloading is allowed.
        boolean keepDownloads = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.canDownload();
        if (activity.audioService != null)
        {
          boolean playingCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
          // When another list is playing, AudioItem.empty() is used for comparison, so the
          // active-row checks below apply only to this list.
          AudioItem currentItem = (playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int count = activity.playlist.size();
          for (int n = 0; n < count && !isCancelled(); n++)
          {
            AudioItem item = activity.playlist.getItem(n);
            if (item != null)
            {
              String key = item.uri;
              boolean isActiveTrack = item.isSameTrack(currentItem);
              if (activity.cacheService.hasEntry(key))
              {
                CacheItem cacheItem = activity.cacheService.getItem(key);
                // A downloaded flag is cleared when caching is off or the file is missing.
                if (cacheItem.downloaded)
                {
                  // Mark as not downloaded if the file is not available:
                  if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName)))
                  {
                    activity.cacheService.setDownloaded(key, false);
                    cacheSynchronized = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED)
                {
                  if (keepDownloads && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setDownloaded(key, true);
                  } else
                  {
                    activity.cacheService.updateStatus(key, CacheState.NONE);
                  }
                  cacheSynchronized = true;
                }
                CacheState cacheState = cacheItem.state;
                if (autoDownload && cacheState == CacheState.QUEUED)
                {
                  if (item.isRemote() && !item.type.isLiveStream())
                  {
                    activity.cacheService.queueDownload(item.uri);
                  }
                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                           && (!playingCurrentList || !isActiveTrack))
                {
                  activity.cacheService.updateStatus(key, CacheState.STOPPED);
                  cacheSynchronized = true;
                }
              }
              // The active row takes its state from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (playingCurrentList && isActiveTrack)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.updateStatus(key, CacheState.STREAMING);
                  } else
                  {
                    activity.cacheService.updateStatus(key, CacheState.PLAYING);
                  }
                  cacheSynchronized = true;
                } else if (activity.audioService.isPaused())
                {
                  activity.cacheService.updateStatus(key, CacheState.PAUSED);
                  cacheSynchronized = true;
                }
              }
            }
          }
        } else 
        {
          // Without the playback service only the download flags are reconciled. The continue
          // statements skip rows whose flag already agrees with the file.
          int count = activity.playlist.size();
          for (int n = 0; n < count && !isCancelled(); n++)
          {
            AudioItem item = activity.playlist.getItem(n);
            if (item != null)
            {
              String key = item.uri;
              if (activity.cacheService.hasEntry(key))
              {
                CacheItem cacheItem = activity.cacheService.getItem(key);
                if (cacheItem.downloaded)
                {
                  if (keepDownloads && activity.cachedFileExists(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.cacheService.setDownloaded(key, false);
                } else
                {
                  if (cacheItem.state != CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (keepDownloads && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setDownloaded(key, true);
                  } else
                  {
                    activity.cacheService.updateStatus(key, CacheState.NONE);
                  }
                }
                cacheSynchronized = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(cacheSynchronized);
    }  // Background thread

    @Override
    final protected void onPostExecute(Object response)
    {
      // Redraws only when the task was not cancelled and something changed.
      boolean cacheSynchronized = ((Boolean) response).booleanValue();
      if (!isCancelled() && cacheSynchronized && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }  // UI thread

    @Override
    final protected void onCancelled()
    {
    }
  }

    // Result of the system settings screen for the WRITE_SETTINGS permission:
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      // 50 is the request code used when opening the write-settings screen. Once the permission is
      // held, the pending sound moves on to the storage permission step; otherwise the pending
      // request is dropped.
      if (requestCode == 50)
      {
        if (canWriteSettings())
        {
          if (pendingPermissionRequest != -1 &&
              pendingItemIndex != -1)
          {
            setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
          }
        } else
        {
          pendingPermissionRequest = -1;
          pendingItemIndex = -1;
        }
      }
      super.onActivityResult(requestCode, resultCode, data);
    }

  /**
   * Show the track info dialog with the Shoutcast status, if available.
   * @param item The track.
   * @param info The Shoutcast status, or ShoutcastInfo.empty().
   */
  private void finishShowingTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          removeDialog(3);

          // Generate Shoutcast info, if available:
          String trackTitle;
          String shoutcast;
          // Compared by reference against the shared empty instance.
          if (info != null && info != ShoutcastInfo.empty())
          {
            String newLine = System.getProperty("line.separator");
            String title = info.getSongTitle();
            if (title.length() > 0)
            {
              // For example, an item titled "Radio" with song "Tune" becomes "Radio", two line
              // separators, then "Tune".
              trackTitle = item.title + newLine + newLine + title;
            } else
            {
              trackTitle = item.title;
            }
            // Any nonzero online value reads as online. The listener counts and bitrate each go on
            // their own line.
            shoutcast =
              (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
              getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
              getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
              getString(R.string.metadata_bitrate, info.bitrate);
          } else
          {
            trackTitle = item.title;
            shoutcast = "";
          }
          trackInfoTitle = trackTitle;
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;  // Reset scroll position
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Receiver for broadcasts from the media playback service. It updates
   * the UI when the playback state changes.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      boolean playingPlaylist = isPlayingPlaylist();
      if (!playingPlaylist)
      {
        return;
      }
      if ("com.mivorio.dev603083.app975210.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.STATE");
        // valueOf throws if the state extra is missing or not a constant name.
        AudioService.PlaybackState currentPlaybackState = AudioService.PlaybackState.valueOf(state);
        switch (currentPlaybackState)
        {
          case Preparing:
          {
            if (audioService != null)
            {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Playing:
          {
            updateControls();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          }
          // Only the buttons change here; the blinking time shows that playback is paused.
          case Paused:
          {
            updatePlayPauseButtons(false);
            
            // Blink the current time while paused:
            if (blinkTimer != null)
            {
              blinkTimer.start();
            }
            break;
          }
          case Stopped:
          {
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            
            stopBlink();

            // Blanks a real title on stop but keeps the no_track text.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }
          default:
            break;
        }
        // Indicate playlist status:
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.mivorio.dev603083.app975210.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra reads as 0.
          int position = intent.getIntExtra("com.mivorio.dev603083.app975210.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      } else if ("com.mivorio.dev603083.app975210.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string. A real title that arrives after playback stopped
        // is blanked instead, so a stale title does not come back.
        if (text == null || text.length() == 0)
        {
          // No track:
          text = getString(R.string.no_track);
        } else
        {
          // Clear the title when playback is stopped:
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev603083.app975210.broadcast.TRACK_CHANGED".equals(action))
      {
      } else if ("com.mivorio.dev603083.app975210.broadcast.ERROR".equals(action))
      {
          String message = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.ERROR_MESSAGE");
          if (message != null)
          {
            setTrackTitle(message);
          }
      }
    }
  }


  /**
   * Registered so that both ringtone result actions are received, but neither branch does anything
   * yet.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev603083.app975210.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      } else if ("com.mivorio.dev603083.app975210.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }


  /**
   * Receiver for broadcasts from the media cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      // Rows show their tracks' cache states. A loaded map is first checked against the files.
      if ("com.mivorio.dev603083.app975210.AudioCache.broadcast.LOADED".equals(intent.getAction()))
      {
        syncCache();
      }
      // Every cache broadcast redraws the rows, after the re-sync for a LOADED broadcast has been
      // started.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

}
