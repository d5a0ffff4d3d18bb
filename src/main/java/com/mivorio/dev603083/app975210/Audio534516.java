/*
 * Plays a playlist of audio tracks and shows details of any one of them. onCreate asks the
 * playlist manager service to load a saved playlist; its broadcasts reach PlaylistManagerReceiver,
 * which either starts an expansion from resource arrays or takes the manager's playlist and shows
 * it in the RecyclerView. A tapped row plays through the AudioService bound in onStart. Choosing a
 * track's info stores the track and shows progress dialog 3, whose onPrepareDialog starts a lookup
 * under a timeout that ends by filling the trackInfo fields and showing dialog 2, or through
 * failTrackInfo or a cancel.
 */
package com.mivorio.dev603083.app975210;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev603083.app975210.Playlist.PlaylistBuilder;
import com.mivorio.dev603083.app975210.Playlist.PlaylistSource;

import java.io.IOException;

/**
 * Audio player activity with a playlist: it loads the playlist through its playlist manager, plays
 * a tapped track through the audio service and shows a track's info from the track's menu.
 */
public class Audio534516 extends MivorioActivity
     implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  /**
   * Static, so one checker serves every instance; isParentReachable asks it with "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  // The saved playlist, written by the manager after expanding:
  private static final String PLAYLIST_FILE = "Audio534516_playlist.json";

  // A track info lookup that has not ended by then counts as failed:
  private static final long TRACK_INFO_TIMEOUT_MILLIS = 30000L;

  private LocalBroadcastManager broadcastManager;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Null until the manager broadcasts a loaded or expanded playlist; every reader but refreshList
   * checks for null, and refreshList runs only after it is set.
   */
  private Playlist playlist;

  // Receiver for playlist manager events:
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Read in onPrepareDialog: a stream whose URI equals it is shown without a status lookup.
   * Volatile so a write made on another thread is seen by the UI thread.
   */
  volatile String failedUrl;  // Last stream URL whose status could not be read

  // View displaying current track info and Shoutcast status
  private View trackInfoView;
  int trackInfoScrollY;  // Restore position after screen orientation change

  // Text (title, artist, album, year, Shoutcast status, and description) for display when "Track info" is invoked
  String trackInfoTitle;
  /**
   * Any of these texts may be null or empty; onPrepareDialog then hides that row, or for the title
   * shows the no-title text.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Set when track info is chosen and cleared when a lookup ends; a non-null value after
   * recreation makes the restored dialog 3 look it up again.
   */
  AudioItem trackInfoItem;  // Track whose info is being retrieved
  /**
   * The running lookup, kept so endTrackInfoLookup and onDestroy can cancel it; saveTrackInfo
   * drops it once a result is shown.
   */
  AudioInfoTask infoTask;
  boolean showingTrackInfo;  // True while track info is showing (or preparing to show)

  /**
   * Created with the activity on the main thread, so runnables posted to it, the timer included,
   * run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Runs when a lookup has taken TRACK_INFO_TIMEOUT_MILLIS; every end of a lookup stops it first.
   */
  private final Runnable trackInfoTimer = new Runnable()
  {
    public final void run()
    {
      failTrackInfo();
    }
  };

  /**
   * Null until the service connects, and cleared in onDestroy.
   */
  private AudioService audioService;
  /**
   * True only between onServiceConnected and either onServiceDisconnected or onStop.
   */
  private boolean serviceBound;
  /**
   * Set as soon as bindService is called, so onStart does not bind twice while the connection is
   * pending; onStop resets it.
   */
  private boolean bindRequested;

  // Service connection for the playback service:
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
      // The binder must be a ServiceBinder or the cast throws; its service reference gives the
      // AudioService that playTrack uses.
      audioService = (AudioService) ((ServiceBinder) service).service.get();
      serviceBound = true;
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
      // audioService keeps its last value here; only onDestroy sets it to null.
      serviceBound = false;
    }
  };

  @Override
  protected void setContentView()
  {
    // The layout must hold R.id.recycler and R.id.contentAdLayout, which onCreate and
    // onDelayedAdLoad look up.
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
    return getString(R.string.Audio534516_activity_title);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers the receiver with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio534516_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row changes then do not make the RecyclerView measure itself again.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (savedInstanceState != null)
    {
      // The keys match those written in onSaveInstanceState; a key never written reads as false,
      // null or, for the scroll position, 0.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      failedUrl = savedInstanceState.getString("LastBad7Html");
      // A lookup in progress when the state was saved starts again in onPrepareDialog.
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    }

    // Load the saved playlist; the manager accepts it at any age, and without one the page
    // expands the playlist (PLAYLIST_NOT_LOADED):
    startService(Audio534516_PlaylistManager.loadIntent(this, PLAYLIST_FILE));

    // Control media volume:
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ads into the content ad layout:
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    if (!serviceBound && !bindRequested)
    {
      // Start and bind the playback service:
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev603083.app975210.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev603083.app975210.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Registered once per start; onStop unregisters it and sets it to null so the next onStart
    // registers again.
    if (playlistReceiver == null)
    {
      // Only these three manager broadcasts reach the receiver; the default category is listed so
      // broadcasts carrying it still match.
      IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.broadcast.PLAYLIST_LOADED");
      broadcastFilter.addAction("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastFilter.addAction("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Unbinding when bound or still binding. bindRequested is reset so onStart binds again.
    if (serviceBound || bindRequested)
    {
      unbindService(playbackConnection);
      serviceBound = false;
    }
    bindRequested = false;
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
  }

  @Override
  protected void onDestroy()
  {
    // Stops any running info lookup before the activity goes away, and drops the references.
    stopTrackInfoTimer();
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(final Bundle b)
  {
    super.onSaveInstanceState(b);  // Always first

    // Track whose info is being retrieved:
    if (trackInfoItem != null)
    {
      // Written only while a lookup is pending, so a restore without it reads null and nothing is
      // looked up again.
      b.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    b.putString("LastBad7Html", failedUrl);
    b.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read only while dialog 2 is up; otherwise it is not written and a
    // restore reads 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      // Save scrolling position:
      trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
      b.putInt("TrackInfoScrollY", trackInfoScrollY);
    }
    // These are written even when null and restored as they are.
    b.putString("TrackInfoTitle", trackInfoTitle);
    b.putString("TrackInfoAlbum", trackInfoAlbum);
    b.putString("TrackInfoArtist", trackInfoArtist);
    b.putString("TrackInfoYear", trackInfoYear);
    b.putString("TrackInfoShoutcast", trackInfoShoutcast);
    b.putString("TrackInfoDescription", trackInfoDescription);
  }

  @Override
  public void onDelayedAdLoad()
  {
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

  @Override
  public final void onItemClick(final int position)
  {
    // Negative positions are ignored.
    if (position < 0)
    {
      return;
    }
    // Out-of-range positions are dropped inside playTrack.
    playTrack(position);
  }

  /**
   * Add the track info option to the context menu of a track.
   * @param menu The menu to which items will be added.
   * @param index Index of the track in the playlist.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int index)
  {
    // The group id (6 = track info) must match onContextItemSelected; the index is passed as the
    // item id so the handler can read it back.
    AudioItem item = (playlist != null ? playlist.getItem(index) : null);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    // The event counts as handled whenever the group matches, even when no track is at that index.
    if (item.getGroupId() == 6 && playlist != null)  // Track info
    {
      AudioItem track = playlist.getItem(item.getItemId());
      if (track != null)
      {
        trackInfoItem = track;
        // The lookup itself starts in onPrepareDialog for dialog 3.
        showDialog(3);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected Dialog onCreateDialog(final int id)
  {
    switch (id)
    {
      // Built on the first showDialog(2) and reused until removed; onPrepareDialog fills it on
      // every show.
      case 2:  // Track info dialog
      {
        // Create an empty track info view, which will be populated by onPrepareDialog():
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
          public void onClick(final DialogInterface dialog, final int which)
          {
            // Leaving by OK or by cancel clears the flag, so a later recreation does not fill the
            // dialog again.
            showingTrackInfo = false;
          }
        };
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, okListener)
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
        // A cancel, by the back key for example, runs the listener below.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(final DialogInterface dialog)
          {
            // Cancelling the wait ends the lookup without showing anything.
            endTrackInfoLookup();
            // Removing rather than dismissing drops the managed dialog, so it is not shown again
            // after recreation and the next showDialog(3) builds a new one.
            removeDialog(3);
          }
        });
        return progress;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(final int dialogId, final Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId)
    {
      case 2:  // Track info
      {
        // After recreation the restored dialog 2 is filled from the bundled fields only if the
        // flag was saved as true.
        if (showingTrackInfo && trackInfoView != null)
        {
          ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
              (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                  trackInfoTitle : getString(R.string.track_has_no_title));
          showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
          showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
          showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
          showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
          showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          // Posted so it runs after the dialog has laid out the text.
          scrollView.post(new Runnable()
          {
            public void run()
            {
              // trackInfoScrollY is the restored position, or 0 after a fresh lookup.
              scrollView.scrollTo(0, trackInfoScrollY);
            }
          });
        }
        break;
      }
      case 3:  // Wait for track info
      {
        // Read once, so later clearing of the field does not change which track this lookup is
        // for.
        final AudioItem item = trackInfoItem;
        if (item == null)
        {
          // Nothing to look up, as after a restore with nothing pending:
          handler.post(new Runnable()
          {
            public void run()
            {
              removeDialog(3);
            }
          });
          break;
        }
        // The screen keeps its orientation while the lookup runs, and the lookup runs against
        // the timer; both end with it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        handler.postDelayed(trackInfoTimer, TRACK_INFO_TIMEOUT_MILLIS);
        // Three kinds of track: a live stream is asked for its status, while an asset or any other
        // item has its tags read.
        if (item.type.isLiveStream())
        {
          // A stream whose status could not be read last time is not asked again.
          if (item.uri != null && !item.uri.equals(failedUrl))
          {
            // The listener shows the status; on an error it only keeps the URL, so the lookup
            // ends as failed here.
            LiveStreamInfoTask task = new LiveStreamInfoTask(new TrackInfoFetchListener(this, item))
            {
              @Override
              protected void onPostExecute(final ShoutcastInfo info)
              {
                super.onPostExecute(info);
                if (info == null)
                {
                  failTrackInfo();
                }
              }
            };
            // Kept so a cancel or onDestroy can stop it.
            infoTask = task;
            task.execute(item.uri);
          } else
          {
            // Reached for a null URI or one equal to failedUrl: the item's own title and
            // description are shown without a lookup.
            handler.post(new ShowTrackInfoRunnable(this, item));
          }
        } else if (item.isAsset())
        {
          try
          {
            // The asset path depends on the playlist's folder, or null before a playlist is
            // loaded; openFd throws IOException when the asset cannot be opened, and the item's
            // own text is shown instead.
            AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist != null ? playlist.folder : null));
            // AssetInfoTask closes the descriptor once it has read the tags, and passes null to
            // the callback when reading throws.
            AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
            infoTask = task;
            task.execute(fd);
          } catch (final IOException e)
          {
            handler.post(new ShowTrackInfoRunnable(this, item));
          }
        } else
        {
          // Any other item is read from its URI.
          FileInfoTask task = new FileInfoTask(new TrackInfoCallback(this, item));
          infoTask = task;
          task.execute(item.uri);
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Show a row of the track info view (heading, line and text) with its value, or hide it when
   * the value is empty.
   */
  private void showTrackInfoRow(final int heading, final int line, final int text, final String value)
  {
    // Example: a year of "1999" shows heading, line and text; null or "" hides all three.
    int visibility = (value != null && value.length() > 0 ? View.VISIBLE : View.GONE);
    trackInfoView.findViewById(heading).setVisibility(visibility);
    trackInfoView.findViewById(line).setVisibility(visibility);
    TextView textView = (TextView) trackInfoView.findViewById(text);
    textView.setText(value);
    textView.setVisibility(visibility);
  }

  /**
   * Show the track info dialog with a live stream's status.
   * @param item The stream.
   * @param info Its status.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    // Stopping the timer here keeps it from later firing failTrackInfo for a lookup that has
    // already succeeded.
    removeDialog(3);
    stopTrackInfoTimer();
    restoreOrientation();
    String newLine = System.getProperty("line.separator");
    // info and its song title must not be null, since the title's length is read.
    String title = info.getSongTitle();
    // Example: item title "Radio" and stream title "Song" give "Radio", a blank line, then "Song".
    trackInfoTitle = (title.length() > 0 ? item.title + newLine + newLine + title : item.title);
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // Five lines: online or offline by whether info.online is nonzero, then current and unique
    // listeners, peak, maximum and bitrate from their format strings.
    trackInfoShoutcast =
        (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
        getString(R.string.metadata_bitrate, info.bitrate);
    trackInfoDescription = item.description;
    // Runs before dialog 2 is shown, so a recreation from here on does not restart the lookup.
    saveTrackInfo();
    showingTrackInfo = true;
    showDialog(2);
  }

  /**
   * Keep the track info just filled in as the info to show: the lookup is over, so neither its task
   * nor its track is kept to be started again, and the dialog opens at its top.
   */
  void saveTrackInfo()
  {
    infoTask = null;
    trackInfoItem = null;
    trackInfoScrollY = 0;
  }

  void stopTrackInfoTimer()
  {
    // Removes any pending run of the timer; with none pending it does nothing.
    handler.removeCallbacks(trackInfoTimer);
  }

  /**
   * Let the screen turn again after a lookup.
   */
  void restoreOrientation()
  {
    // UNSPECIFIED lets the system choose again, undoing the lock set in onPrepareDialog.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /**
   * End a lookup that failed or ran out of time: the progress dialog goes with a toast, and the
   * track info stays as it was.
   */
  private void failTrackInfo()
  {
    endTrackInfoLookup();
    // The lookup ends at once; the toast and the removal of dialog 3 follow in a posted runnable.
    handler.post(new TrackInfoErrorRunnable(this));
  }

  /**
   * End a lookup that shows nothing: its timer, task and track go, and the screen may turn again.
   */
  private void endTrackInfoLookup()
  {
    stopTrackInfoTimer();
    restoreOrientation();
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    // With no track kept, neither onSaveInstanceState nor a later dialog 3 restarts this lookup.
    trackInfoItem = null;
  }

  /**
   * Start expanding the playlist in the playlist manager service, which saves it afterwards.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.action.EXPAND", null,  // no type
                               getApplicationContext(), Audio534516_PlaylistManager.class);
    PlaylistBuilder builder = new PlaylistBuilder(this);
    builder.name = "Audio534516/playlist_975210_603083_534516";
    builder.source = PlaylistSource.AUTOMATIC;
    builder.id = getClass().getName();
    // The manager expands the playlist set here, so it must be set before the service starts.
    Audio534516_PlaylistManager.setCurrentPlaylist(builder.build());
    // The manager builds the tracks from these array resources and saves the result under
    // PLAYLIST_FILE.
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534516_track_files);
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534516_track_titles);
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534516_track_descriptions);
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534516_track_types);
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev603083.app975210.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);  // Save after expanding
    startService(intent);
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
      if ("com.mivorio.dev603083.app975210.Audio534516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist; expand the resources:
        expandPlaylist();
      } else
      {
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the playlist.
        Playlist newPlaylist = Audio534516_PlaylistManager.getCurrentPlaylist();
        // A null playlist is ignored and the one already shown stays.
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          refreshList();
        }
      }
    }
  }

  /**
   * Show the playlist in the list view.
   */
  private void refreshList()
  {
    // The adapter is created once and then only given the new playlist.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Null only when the first playlist arrives.
    if (adapter == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534401));
    } else
    {
      adapter.setPlaylist(playlist);
    }
  }

  private void playTrack(final int trackIndex)
  {
    // Without a track at that index, or without the service, nothing plays.
    if (playlist != null && playlist.isValidIndex(trackIndex) && audioService != null)
    {
      // The current index is set on the playlist before the service receives it.
      playlist.setCurrentIndex(trackIndex);
      // Start playing this track:
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev603083.app975210.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // The rows are redrawn so the current-track mark follows.
      recyclerView.getAdapter().notifyDataSetChanged();
    }
  }

/**
 * Shows only the item's own title and description, with the fetched fields cleared. Orientation is
 * restored before the fields are filled.
 */
static final class ShowTrackInfoRunnable implements Runnable {
	final Audio534516 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio534516 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 goes and the timer stops before the fields change, so the timer cannot fail
		// this lookup later.
		owner.removeDialog(3);	
		owner.stopTrackInfoTimer();
		owner.restoreOrientation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Drops the task and track so the finished lookup is not started again.
		owner.saveTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}    		
}

/**
 * Closes dialog 3, fills the owner's track info fields from the item and the fetched info, saves
 * them, then opens dialog 2.
 */
static final class TrackInfoCallback implements AudioInfoCallback {
	final Audio534516 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio534516 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    
	@Override
	public final void onComplete(AudioInfoMetadata trackInfo) {
		owner.removeDialog(3);
		// The timer stops at once, while orientation is restored only after the fields are set.
		owner.stopTrackInfoTimer();
		owner.trackInfoTitle = item.title;
    		
		// Without track info, these fields become empty strings rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// As on the other success paths, the lookup's task and track are dropped before dialog 2
		// opens.
		owner.saveTrackInfo();
		owner.showingTrackInfo = true;
		owner.restoreOrientation();
		owner.showDialog(2);
	}	
}

/**
 * Closes dialog 3 and shows a long toast; track info fields stay unchanged.
 */
static final class TrackInfoErrorRunnable implements Runnable {
	final Audio534516 owner;
	
	TrackInfoErrorRunnable(Audio534516 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG);
		toast.show();
	}
}
}
