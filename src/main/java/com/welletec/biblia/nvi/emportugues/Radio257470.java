/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * using an AudioCacheService, when one is connected, for download, play-when-downloaded and delete
 * actions. The playlist comes from the Radio257470_PlaylistManager service. onCreate either asks
 * it to load the saved JSON file or builds the list directly from resource arrays, and the
 * manager's local broadcasts then hand the result to the activity and, when the service is free or
 * on the same list, to the service. AudioServiceReceiver turns playback broadcasts into button
 * visibility, the time text, the progress bar and a blinking paused display. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * broadcasts are only handled between those two calls. Context menu groups route each row to track
 * info, set-as-sound permission flows, sharing or cache actions.
 */
package com.welletec.biblia.nvi.emportugues;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Implements the control-button click listener and both adapter callbacks, so refreshList can pass
 * this activity as the item click listener and as the context menu listener of the PlaylistAdapter
 * it creates.
 */
public class Radio257470 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;

	/// Checks whether the parent activity can be reached
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


	/// Index of the station used for the share text
	int stationIndex = -1;

	/// Flag for the Set As Ringtone functionality
	private boolean ringtoneEnabled = false;

	/// Flag for the Set As Notification functionality
	private boolean notificationEnabled = false;

	/// Flag for the Set As Alarm Sound functionality
	private boolean alarmEnabled = false;

	/// Flag for the Share functionality
	private boolean shareEnabled = false;

	/// Flag for the Share Info item in the options menu
	private boolean showShareOption = false;

	/// The pending permission request code
	private int permissionRequestCode = -1;
	/**
	 * Playlist index waiting for a permission outcome. It is always set together with
	 * permissionRequestCode, and both are reset to -1 once the request is answered, refused or
	 * cancelled.
	 */
	private int pendingTrackIndex = -1;


	/// The audio cache service component
	private AudioCacheService cacheService;
	/// Task that synchronizes the cache states with the playlist
	private CacheSyncTask cacheTask;

	/**
	 * True from cacheConnection's onServiceConnected until its onServiceDisconnected; cacheService
	 * is what the code checks before using the cache.
	 */
	private boolean cacheBound;

	/// The task for getting track info
	TrackInfoTask currentTask;
	/**
	 * Non-null only while registered: onStart creates and registers each receiver when its field
	 * is null, and onStop unregisters it and nulls the field, so a repeated onStart does not
	 * register twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/// Manager for local broadcasts
	private LocalBroadcastManager broadcastManager;

	/// The status text shown as the track title
	private String statusText;


	/// Bundle keys for the track info dialog
	private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
	private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
	/**
	 * These keys are written in onSaveInstanceState and read back in onCreate, so a recreated
	 * activity can redraw the track info dialog from the saved text instead of fetching the data
	 * again.
	 */
	private static final String TitleKey = "TrackInfoTitle";
	private static final String AlbumKey = "TrackInfoAlbum";
	private static final String ArtistKey = "TrackInfoArtist";
	private static final String YearKey = "TrackInfoYear";
	private static final String ShoutcastKey = "TrackInfoShoutcast";
	private static final String DescriptionKey = "TrackInfoDescription";

	/// Dialog IDs
	private static final int TrackInfoDialog = 2;
	/**
	 * onCreateDialog builds an indeterminate progress dialog for this ID; it is shown while track
	 * info is fetched and removed by loadTrackInfo or on failure.
	 */
	private static final int ConfirmDialog = 3;

	/// Keys for saving activity state to bundle
	private static final String LastBad7Html = "LastBad7Html";
	/**
	 * Stores pendingItem across recreation; when onCreate finds it, autoLoad is set and the
	 * playlist is loaded with a max age of 0 instead of one day.
	 */
	private static final String GettingTrackInfo = "GettingTrackInfo";
	private static final String NeedRefreshAction = "NeedRefreshAction";
	private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
	/**
	 * Keeps playlistExpandable across recreation, because onCreate recomputes it only when the
	 * manager is idle or on a fresh start.
	 */
	private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
	private static final String StatusText = "StatusText";

	/// Preference keys
	private static final String ListIndexKey = "listIndex";

	/// The layout manager for the recycler view
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Display rotation captured in onCreate; -1 means the display could not be read.
	 */
	private int rotation = -1;

	/// Track to play automatically once the playlist is ready
	private int autoPlayTrack = -1;

	/// Flag for auto-play after starting service
	private boolean autoPlayPending;

	/// The playlist shown by this activity
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects so no loader outlives the connection.
	 */
	private CacheListener pendingLoader;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/// Reference to the activity information display Toast
	private Toast toast = null;

	/// Color for toolbar text and icons
	private int iconColor = 0xdfffffff;
	/// Color for highlighted text
	private int highlightColor = 0xdfffffff;

	/**
	 * View references are looked up lazily with findViewById where they are used; onStop nulls
	 * progressBar and titleView so they are found again, and titleView being null is what makes
	 * updatePlaybackUi rewrite the title.
	 */
	private SeekBar progressBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Options menu refresh item; null when the menu is not yet created or the refresh item was
	 * removed because the list is not expandable.
	 */
	private MenuItem refreshItem;
	// Only true if the service is successfully bound
	private boolean serviceBound = false;
	// Flag that the service is binding
	private boolean serviceBinding = false;
	// Flag that the configuration is changing
	private boolean configChanging;
	/**
	 * Set when startRefreshAnimation runs before refreshItem exists. onCreateOptionsMenu replays
	 * the animation once the item is found, and the flag is saved across recreation.
	 */
	private boolean refreshStarted;
	/**
	 * Whether the refresh menu item is kept; onCreate sets it only when the resource arrays
	 * describe an expandable playlist.
	 */
	private boolean refreshVisible;
	/**
	 * Gates saving the playlist in onStop and the reload or re-expansion in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track info dialog is meant to be visible. loadTrackInfo sets it, and the
	 * dialog's OK and cancel listeners clear it. onPrepareDialog fills the dialog only while it is
	 * true.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated content of the track info dialog; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info description; reset to 0 for each new result and restored
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched, set by the context menu before showing the progress
	 * dialog and cleared when a result, failure or cancel arrives.
	 */
	AudioItem pendingItem;
	/**
	 * URI compared by isNewPageHtml: a live stream whose URI equals it skips the metadata fetch.
	 * It is saved under LastBad7Html and restored in onCreate, and volatile makes writes from one
	 * thread visible to the others.
	 */
	volatile String lastFailedStreamUri;
	private int backgroundColor;
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	// Flag that blinker should show time text
	private boolean blinkVisible = false;
	/**
	 * A no-argument Handler binds to the looper of the constructing thread, which for an activity
	 * is the main thread, so runnables posted to it can touch views and dialogs.
	 */
	private final Handler handler = new Handler();


	/// The service connection to the main service
	private ServiceConnection connection = new ServiceConnection()
	{
		// The order matters: the service is stored and marked bound, the UI is updated for
		// whatever the service already plays, and only then are the service and local playlists
		// reconciled and any pending autoplay consumed.
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice)
		{
			// Get the binder and a reference to the service
			audioService = (AudioService)((ServiceBinder)iservice).serviceRef.get();

			serviceBound = true;

			// Does nothing unless isPlayingCurrentPlaylist holds, so a service busy with another
			// list leaves this screen's controls untouched.
			updatePlaybackUi();

			// Check for a paused playlist
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				// Start the blinking timer
				if(blinker != null)
				{
					blinker.start();
				}
			}

			// Check for playlist reset
			if(playlist != null && audioService != null)
			{
				// Get the playlist used by the service
				Playlist serviceList = audioService.getPlaylist();

				// A service with no list, or an empty one, takes the local playlist without
				// starting playback.
				if(serviceList == null || serviceList.size() == 0)
				{
					// The service has no valid playlist; set to local playlist
					audioService.setPlaylist(playlist);
					// The value 3 is passed as player type every time this activity hands a
					// playlist or play intent to the service.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSameAs(serviceList))
				{
					// The playlists are the same; set to service playlist
					playlist = serviceList;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
					{
						// Switch to the service playlist
						adapter.setPlaylist(serviceList);
					}
				}

				// An explicit AutoPlayTrack index from the launching intent wins over
				// autoPlayPending, which starts at index 0. Both are one-shot and reset after use,
				// and neither runs while playlist is still null.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					// Start playing the new list
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/// The service connection to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice)
		{
			// Get the binder and a reference to the service
			cacheService = (AudioCacheService)((ServiceBinder)iservice).serviceRef.get();

			cacheBound = true;

			// Get the saved file items
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Radio257470_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Drops the pending loader along with the connection.
			pendingLoader = null;
		}
	};

	/// Blinks the time text while the playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips blinkVisible after applying it: starting from false, the first tick
			// hides the time text and the second shows it again. The tick rate belongs to Blinker.
			if(timeView != null)
			{
				if(blinkVisible)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/// Periodically runs on the UI thread to update the progress bar
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself every 1000 ms only while the service reports playing, so the loop
			// ends by itself after a pause or stop; updatePlaybackUi and the Playing broadcast
			// start it again.
			if(audioService != null)
			{
				// Check for the progress bar
				if(progressBar != null)
				{
					// Get the seek position
					int seekPosition = audioService.getPosition();

					// getPosition returns -1 when there is no position; the bar is still set to
					// that value while the text falls back to 0:00.
					if(seekPosition != -1)
					{
						// Update the track progress
						progressBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						progressBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// Repeat if the playlist is still playing
					if(audioService.isPlaying())
					{
						progressBar.postDelayed(progressRunnable, 1000L);
					}
					// Returning here keeps the bar path and the text-only path below from both
					// running and posting twice.
					return;
				}

				// The progress bar is not available; only update the time text
				int seekPosition = audioService.getPosition();

				if(seekPosition != -1)
				{
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				// Repeat if the playlist is still playing
				if(audioService.isPlaying())
				{
					timeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/// Task for synchronizing the cache states with the playlist
	final class CacheSyncTask extends AsyncTask<AndromoActivity, Void, Boolean>
	{
		/**
		 * Must be set before execute: doInBackground reads the playlist and both services through
		 * it with no null check on it. The task as a whole checks each playlist item's cache
		 * record against the files on disk and against what the service plays. It returns true
		 * when any record changed, so onPostExecute redraws the list.
		 */
		Radio257470 activity;

		@Override
		protected Boolean doInBackground(AndromoActivity[] params)
		{
			boolean cacheListChanged = false;

			// Until both the playlist and the cache service exist the task changes nothing and
			// returns false; a later run picks the work up.
			if(activity.playlist == null || activity.cacheService == null)
			{
				if(activity.playlist != null)
				{
					// Playlist ready, waiting for cache ready
				}

				return cacheListChanged;
			}

			// File checks run only with external storage mounted. Otherwise exists stays false, so
			// every flagged record is unflagged and every downloaded record is reset to NONE.
			boolean writeAllowed = isExternalStorageMounted();
			// Queued downloads are started only while the network is connected.
			boolean cacheAllowed = NetworkState.isConnected();

			if(activity.audioService != null)
			{
				// serviceItem falls back to AudioItem.empty() when the service is on a different
				// list. The playback-state updates below require serviceTrack as well as
				// serviceMatch.
				boolean serviceTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem serviceItem = serviceTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();

				// Cancellation is checked once per item, so a cancelled task stops within one
				// item's work.
				for(int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if(item == null)
					{
						continue;
					}

					String key = item.uri;
					boolean serviceMatch = item.isSameAs(serviceItem);

					if(activity.cacheService.isCached(key))
					{
						// Item is cached
						CacheItem cacheItem = activity.cacheService.getItem(key);
						// A flagged record is kept only if its file exists. Example: a flagged
						// record with a file name while storage is unmounted gives exists false,
						// so the flag is cleared and the list is marked changed.
						if(cacheItem.flagged)
						{
							// Item is listed to be cached; check for actual file existence
							boolean exists = false;
							if(writeAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
							{
								String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
								File file = new File(filePath);
								exists = file.exists();
							}

							if(exists == false)
							{
								// Item file does not exist; uncheck the flag
								activity.cacheService.setItemFlag(key, false);

								cacheListChanged = true;
							}
						}
						else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							// Item is not listed to be cached, but is downloaded
							// check for actual file existence
							boolean exists = false;
							if(writeAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
							{
								String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
								File file = new File(filePath);
								exists = file.exists();
							}

							if(exists == true)
							{
								// Item file exists; check the flag
								activity.cacheService.setItemFlag(key, true);
							}
							else
							{
								// Item file does not exist; set state to none
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}

							cacheListChanged = true;
						}

						CacheItem.CacheState state = cacheItem.state;
						// Only downloadable, non-live items are started from the queue. A record
						// marked PLAYING or STREAMING that is not the service's current track on
						// this list is set to STOPPED.
						if(cacheAllowed == true && state == CacheItem.CacheState.QUEUED)
						{
							// Item is queued for download
							if(item.isDownloadable() && !item.type.isLiveStream())
							{
								activity.cacheService.downloadDefault(item.uri);
							}
						}
						else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!serviceTrack || !serviceMatch))
						{
							// Item is streaming or playing but not meant to
							// Set state to stopped; we don't know if the file is complete
							activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
							cacheListChanged = true;
						}
					}

					// Service item matches local item; update its state
					if(serviceTrack && serviceMatch)
					{
						CacheItem.CacheState state;
						if(activity.audioService.isPlaying())
						{
							if(activity.audioService.isStreaming())
							{
								state = CacheItem.CacheState.STREAMING;
							}
							else
							{
								state = CacheItem.CacheState.PLAYING;
							}
						}
						else if(activity.audioService.isPaused())
						{
							state = CacheItem.CacheState.PAUSED;
						}
						else
						{
							continue;
						}
						activity.cacheService.setItemStatus(key, state);
						cacheListChanged = true;
					}
				}
			}
			else
			{
				// With no audio service bound, only the file-existence checks run and no playback
				// state is written.
				int count = activity.playlist.size();

				for(int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if(item == null)
					{
						continue;
					}

					String key = item.uri;

					if(activity.cacheService.isCached(key))
					{
						// Item is cached
						CacheItem cacheItem = activity.cacheService.getItem(key);
						if(cacheItem.flagged)
						{
							// Item is listed to be cached; check for actual file existence
							boolean exists = false;
							if(writeAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
							{
								String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
								File file = new File(filePath);
								exists = file.exists();
							}

							if(exists == false)
							{
								// Item file does not exist; uncheck the flag
								activity.cacheService.setItemFlag(key, false);

								cacheListChanged = true;
							}
						}
						else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							// Item is not listed to be cached, but is downloaded
							// check for actual file existence
							boolean exists = false;
							if(writeAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
							{
								String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
								File file = new File(filePath);
								exists = file.exists();
							}

							if(exists == true)
							{
								// Item file exists; check the flag
								activity.cacheService.setItemFlag(key, true);
							}
							else
							{
								// Item file does not exist; set state to none
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}

							cacheListChanged = true;
						}
					}
				}
			}

			return cacheListChanged;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task must not touch the adapter, since onStop cancels it when the
			// activity is going away.
			if(isCancelled())
			{
				// The task was cancelled
				return;
			}

			// Redraws every row so the changed cache states show at once.
			if(result && activity.recyclerView != null)
			{
				// Cache list is dirty; refresh the display
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent message)
		{
			String action = message.getAction();

			if(!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receiver for broadcasts from the AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent message)
		{
		}
	}

	// Receiver for broadcasts from the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent message)
		{
			// Registered for the five AudioService broadcast actions. Every broadcast is dropped
			// unless the service is playing this activity's playlist, so another list's events
			// never change these controls.
			String action = message.getAction();
			if(!isPlayingCurrentPlaylist())
			{
				// This doesn't refer to our activity's playlist
				return;
			}

			String status;

			// The STATE extra must hold the name of a PlaybackState constant, because Enum.valueOf
			// throws on a missing or unknown name.
			if("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = message.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
				message.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch(state)
				{
					case Preparing:
						// The playlist is preparing to play the current track
						if(audioService != null)
						{
							// Update the now playing text
							String text = audioService.getNowPlayingText();
							Radio257470.this.setTrackTitle(text);
						}

						// The button passed true still shows pause only if
						// isPlayingCurrentPlaylist holds; updatePlayPauseButtons checks it again.
						updatePlayPauseButtons(true);

						// Stop blinking the time text
						if(blinker != null)
						{
							if(timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						if(progressBar != null)
						{
							progressBar.setProgress(0);
						}

						Radio257470.this.setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The playlist has stopped
						if(progressBar == null)
						{
							// onStop nulls progressBar, so it is looked up again here before the
							// reset to 0.
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if(progressBar != null)
						{
							progressBar.setProgress(0);
						}

						Radio257470.this.setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						// Stop blinking the time text
						if(blinker != null)
						{
							if(timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						// The title is blanked on stop unless it already shows the no_track text,
						// so that placeholder stays visible.
						if(statusText != null && !statusText.equals(Radio257470.this.getString(R.string.no_track)))
						{
							Radio257470.this.setTrackTitle("");
						}
						break;
					case Playing:
						// The playlist is playing the current track
						Radio257470.this.updatePlaybackUi();

						updatePlayPauseButtons(true);

						// Stop blinking the time text
						if(blinker != null)
						{
							if(timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						// The list is paused
						updatePlayPauseButtons(false);

						// Start blinking the time text
						if(blinker != null)
						{
							blinker.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws all rows so the list follows the service's state.
				RecyclerView.Adapter adapter = Radio257470.this.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action))
			{
				if(progressBar != null)
				{
					// Update the playhead position
					int position = message.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);

					// Report the new position to the user
					Radio257470.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = message.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);

					// Report the new position to the user
					Radio257470.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Update the track title
				String text = message.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. Non-empty text while the service is
				// stopped, and the title is not already no_track, blanks the title instead,
				// matching the Stopped case.
				if(text == null || text.length() == 0)
				{
					text = Radio257470.this.getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Radio257470.this.getString(R.string.no_track)))
				{
					text = "";
				}

				Radio257470.this.setTrackTitle(text);
			}
			else if(!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action) && "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action))
			{
				// Get the error message
				status = message.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
				if(status != null)
				{
					// Display the error message
					Radio257470.this.setTrackTitle(status);
				}
			}
		}
	}

	// Receiver for broadcasts from the PlaylistManager service
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent message)
		{
			// A loaded or expanded list replaces the activity's playlist, a failed load falls back
			// to expanding from resources, and an expansion error stops the refresh animation.
			String action = message.getAction();
			if("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The playlist loaded; check whether the service should take it
				boolean setService = true;
				// By operator precedence this reads null service OR (service has a list AND it
				// differs). So setService stays true only when a service exists and either has no
				// list or holds one the same as the current local playlist.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					setService = false;
				}
				// A loaded list always gets repeat OFF and the shuffle mode from preferences, the
				// local list or the service, whatever it was saved with.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio257470.this.getShuffleMode();

				Playlist newList = Radio257470_PlaylistManager.getCurrentPlaylist();
				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The order matters: the service is moved to the new list first, then the
					// adapter and autoplay are refreshed, then the merged list is written back
					// through the manager.
					syncServicePlaylist(playlist);

					// Update the UI to the current playlist
					refreshList();
					Radio257470.this.savePlaylist();

					// setService was computed against the previous local playlist, before the swap
					// above, so it reflects whether the service was on this activity's list.
					if(setService == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					Radio257470.this.updatePlaybackUi();

					// Resume the blinker if necessary
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if(blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist did not load; expand
				Radio257470.this.expandPlaylist();
			}
			else if("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The playlist expanded; check whether the service should take it
				boolean setService = true;
				// Same reconciliation as for PLAYLIST_LOADED but without saving or blinker
				// handling; the refresh animation is stopped even when the manager had no list.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					setService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio257470.this.getShuffleMode();

				Playlist newList = Radio257470_PlaylistManager.getCurrentPlaylist();
				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the UI to the current playlist
					refreshList();

					if(setService == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				Radio257470.this.stopRefreshAnimation();
			}
			else if(!"com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String jsonStatus = message.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
				if(jsonStatus != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(jsonStatus);
					switch(status)
					{
						case ERROR_EXPANDING:
							Radio257470.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/// Hands a newly loaded playlist to the service, keeping the current track and state
	private void syncServicePlaylist(Playlist newList)
	{
		// Carries the service's track over to newList. If the service's list neither matches
		// playlist nor isSameAs newList, the method returns and leaves the service alone. A null
		// old list just hands newList over with no index or state copied.
		if(audioService != null && newList != null)
		{
			Playlist oldList = audioService.getPlaylist();
			if(oldList != null)
			{
				Playlist.ensureInitialized();
				if(!oldList.matches(playlist))
				{
					if(!oldList.isSameAs(newList))
					{
						return;
					}

					// Try to find the current item in the new list
					int index = oldList.getCurrentIndex();
					// The old index is trusted only when it still points at the service's current
					// item. Otherwise the item is searched in newList by identity, then by URI.
					// Example: old index 3 but the item now at position 5 gives indexOf 5.
					if(index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if(oldItem != null)
						{
							index = newList.indexOf(oldItem);
							if(index == -1)
							{
								index = newList.indexOfUri(oldItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1, or any index outside newList, leaves newList's own current
					// index unchanged.
					if(newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}

				// Sync playback state
				newList.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private String describeItem(AudioItem item)
	{
		// Builds "Title (Artist, Album, Year)" with absent parts skipped, plus the URI for remote
		// items, all wrapped in the listening_to string. Example: title T, artist A, year 1999, no
		// album gives "T (A, 1999)". An untitled item falls back to its URI, and a null item
		// formats listening_to with empty text.
		String text = "";

		if(item != null)
		{
			String track = item.title;
			if(track != null && track.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if(hasArtist || hasAlbum || hasYear)
				{
					// Merge the details like this: Title (Artist, Album, Year)
					text = track + " (";
					if(hasArtist)
					{
						text += artist;
						if(hasAlbum)
						{
							text += ", " + album;
						}
						if(hasYear)
						{
							text += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						text += album;
						if(hasYear)
						{
							text += ", " + year;
						}
					}
					else if(hasYear)
					{
						text += year;
					}
					text += ")";
				}
				else
				{
					text = track;
				}

				if(item.isRemote())
				{
					// Include a break if the URL comes after the item name
					if(text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else if(item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	private void requestSetAsSound(int type, int index)
	{
		// type 1, 2 or 3 doubles as the permission request code. Storing type and index first lets
		// the rationale dialog and onRequestPermissionsResult carry on with the same track.
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		permissionRequestCode = type;
		pendingTrackIndex = index;

		if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// Check for direct grant
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				// Show the rationale
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code, not type, so a cancel between showing and
								// clicking, which resets it to -1, is also reflected here.
								ActivityCompat.requestPermissions(Radio257470.this, new String[]{permission}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else
			{
				// No rationale; direct permission request
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			}
		}
		else
		{
			// Request codes 1, 2 and 3 map to the ringtone types 1, 2 and 4
			switch(type)
			{
				case 1:
					startSetRingtone(index, 1);
					break;
				case 2:
					startSetRingtone(index, 2);
					break;
				case 3:
					startSetRingtone(index, 4);
					break;
			}

			// With permission already granted the request is finished, so the pending fields are
			// cleared right after starting the service.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is in
		// milliseconds: callers pass 86400000, which is one day, or 0 when track info is shown or
		// pending.
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.action.LOAD", null, this, Radio257470_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257470_playlist.json");
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	void loadTrackInfo(final AudioItem item, final StreamMetadata meta)
	{
		// The task and pending item are cleared at once, so a recreation after this point does not
		// restart the fetch.
		currentTask = null;
		pendingItem = null;

		if(this.handler == null)
		{
			return;
		}

		// All dialog work is posted to handler, so it runs on the UI thread whichever thread the
		// listener calls from.
		Runnable resultRunnable = new Runnable() {
			@Override
			public void run()
			{
				// Remove the loading dialog
				removeDialog(ConfirmDialog);

				// StreamMetadata.empty() is compared by reference, so only that exact instance or
				// null counts as "no stream data".
				if(meta == null || meta == StreamMetadata.empty())
				{
					// The item is not a stream or
					// stream info could not be loaded
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else
				{
					// Received Shoutcast data
					String lineBreak = System.getProperty("line.separator");

					// Include the stream name
					if(meta.getSongTitle().length() > 0)
					{
						// Example: item title "Radio" and song "X" give "Radio", a blank line,
						// then "X".
						trackInfoTitle = item.title + lineBreak + lineBreak + meta.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// Status is online when meta.status is non-zero; the following lines give
					// current and unique listeners, peak, maximum and bitrate, each on its own
					// line.
					String shoutcast = Radio257470.this.getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + Radio257470.this.getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + lineBreak + Radio257470.this.getString(R.string.metadata_peak_listeners, meta.peakListeners) + lineBreak + Radio257470.this.getString(R.string.metadata_max_listeners, meta.maxListeners) + lineBreak + Radio257470.this.getString(R.string.metadata_bitrate, meta.bitrate);

					trackInfoShoutcast = shoutcast;
				}

				// Artist, album and year are blanked so onPrepareDialog hides their rows; only
				// title, stream block and description are shown.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				// Reset the scroll position
				trackInfoScrollY = 0;

				// Create and show the track info dialog
				showingTrackInfo = true;
				// showDialog reuses the dialog once created, and onPrepareDialog fills it from the
				// trackInfo fields before each show.
				showDialog(TrackInfoDialog);

				isNewPageHtml(item.uri);
			}
		};

		handler.post(resultRunnable);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String status)
	{
		// Sets the mode on both the local and the service list objects, which can be the same
		// instance, and saves PLAYLIST_MODE, the value getShuffleMode reads first. The toast
		// appears only for a non-empty status, so the options menu passes null to stay silent.
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist list = null;
		if(audioService != null)
		{
			list = audioService.getPlaylist();
		}
		if(list != null)
		{
			list.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(status != null && status.length() > 0)
		{
			showToast(status);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String status)
	{
		// Set the repeat mode
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(status != null && status.length() > 0)
		{
			showToast(status);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel; callers tell them apart by switching on the
		// button value, and back or outside touches go to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Only show the playing state if the service is playing our playlist
		playing = (playing && isPlayingCurrentPlaylist());

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewPageHtml(String url)
	{
		// True for a non-null URI that differs from lastFailedStreamUri. A null URI gives false,
		// and while lastFailedStreamUri is null every non-null URI counts as new.
		if(url != null && !url.equals(lastFailedStreamUri))
		{
			return true;
		}

		return false;
	}

	private void requestWriteSettingsPermission(int type, int index)
	{
		// Stores the request like requestSetAsSound, then offers the system write-settings screen
		// for this package; onActivityResult receives code 50 and resumes on grant.
		permissionRequestCode = type;
		pendingTrackIndex = index;

		// Show a rationale
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Toasts a status message to the user.
	 * @param status The status message to display
	 */
	private void showToast(String status)
	{
		// Blank statuses are ignored. One Toast instance is reused with its text replaced, so
		// quick changes show the latest status.
		if(status != null && status.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(status);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int color)
	{
		// Passing 0xffffffff means "take the color from the toolbar theme". If the theme attribute
		// does not resolve, iconColor keeps its previous value.
		if(color == 0xffffffff)
		{
			// Get a proper toolbar color
			int current_toolbar = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if(current_toolbar != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, current_toolbar));
				iconColor = color;
			}
		}
		else
		{
			iconColor = color;
		}

		// highlightColor defaults to iconColor and becomes the theme's secondary color when the
		// toolbar theme resolves.
		highlightColor = iconColor;

		int current_toolbar = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if(current_toolbar != 0)
		{
			highlightColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, current_toolbar), iconColor);
		}

		// Color the icons
		ImageView button;
		button = (ImageView)findViewById(R.id.play);
		if(button != null)
		{
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if(button != null)
		{
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text;
		text = (TextView)findViewById(R.id.track_title);
		if(text != null)
		{
			text.setTextColor(iconColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if(text != null)
		{
			text.setTextColor(iconColor);
		}
		button = (ImageView)findViewById(R.id.stop);
		if(button != null)
		{
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void startSetRingtone(int index, int type)
	{
		// Checks run in order: storage, playlist, index, live stream, then telephony for a
		// ringtone, each stopping with its own toast. type is 1, 2 or 4 here, the values
		// getRingtoneTypeName accepts.
		if(isExternalStorageMounted() == false)
		{
			// There is no external storage; can't set the sound
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if(playlist.isValidIndex(index))
		{
			item = playlist.getItem(index);
		}

		if(item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Check for streams and use a message
		if(item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		else if(!hasTelephony() && type == 1)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService gets the item, the playlist folder and the type, and reports through
		// the broadcasts SetRingtoneReceiver listens for.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	private void setCurrentTimeText(String text)
	{
		// Looks the view up again when the cached reference is null, for example after onStop
		// cleared the other views.
		if(timeView == null)
		{
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if(timeView != null)
		{
			timeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is kept even when the view is missing, because it is saved across recreation
		// and compared with no_track by the Stopped handling.
		statusText = text;

		if(titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void playTrack(int index)
	{
		// The local current index moves even when nothing ends up playing. The item comes from the
		// adapter, so adapter and playlist positions must agree.
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}

		if(item == null || audioService == null)
		{
			// A playable item could not be found
			return;
		}

		// Set the current playlist for the service
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		// Create the play intent
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
		// Play the file
		startService(intent);

		// Clearing titleView makes updatePlaybackUi, which writes the title only when titleView is
		// null, refresh the now-playing text.
		titleView = null;
		// When unbound, the play intent is also used to bind; onServiceConnected then updates the
		// UI.
		if(serviceBound == false)
		{
			// Bind to the service now
			serviceBinding = true;
			bindService(intent, connection, BIND_AUTO_CREATE);
		}
		else
		{
			// Service is ready, update the interface
			updatePlaybackUi();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String name = "";

		// Accepts the ringtone types 1, 2 and 4 and throws for anything else, so request code 3
		// must be mapped to 4 before reaching here.
		switch(type)
		{
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return name;
	}

	private static String getAnalyticsEventName()
	{
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// Unlike onCreate's direct build, this expander gets no resource arrays. The resource IDs
		// travel in the intent for the manager to fill the list and save it, and PLAYLIST_EXPANDED
		// or an ERROR broadcast ends the refresh animation.
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257470_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio257470/radio_playlist_1534";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// Publishes the new list as the manager's current playlist before the service starts, so
		// the manager works on this list.
		Radio257470_PlaylistManager.setCurrentPlaylist(expander.build());

		// Resources have their own order
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257470_track_files);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257470_track_titles);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257470_track_descriptions);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257470_track_types);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257470_playlist.json");
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	private void refreshList()
	{
		// The adapter is created once with this activity as both listeners; later calls only swap
		// its playlist, then scroll to the saved position.
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			// Create a new adapter for the recycler
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257470);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to previous position
		restoreListPosition();

		// A pending autoplay starts only when the service is stopped, or paused on a different
		// list, so it never interrupts this list's own playback. autoPlayTrack is reset even when
		// it was skipped.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isSameAsService))
				{
					// Play the specified track on the new list
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending start, returning here leaves autoPlayPending untouched.
				if(!autoPlayPending)
				{
					return;
				}

				boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isSameAsService))
				{
					// Start playing the new playlist
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The order is saved preference, local list, service, then SEQUENTIAL. A saved string that
		// is not a ShuffleMode name makes valueOf throw.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if(mode == null)
		{
			if(playlist != null)
			{
				// Check the list for a previous setting
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				// Get the service for a previous playlist setting
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			// Defaults to the top row when nothing was saved.
			int listIndex = prefs.getInt(ListIndexKey, 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState()
	{
		if(layoutManager == null)
		{
			return;
		}

		// Save the preferred list settings
		int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(firstItem == -1)
		{
			firstItem = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt(ListIndexKey, firstItem);

				if(playlist != null)
				{
					// Save playback session state
					editor.putString("playerState", playlist.playbackState.name());
					// Alongside the scroll position, the local list's state and current index are
					// stored.
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Most control updates go through this check: the service must exist and play a list that
		// isSameAs this activity's playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean permit = false;

		// From Android 6.0 onward, changing system sounds needs the special write-settings grant;
		// older versions allow it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// System settings requires special permission
			permit = Settings.System.canWrite(this);
		}
		else
		{
			permit = true;
		}

		return permit;
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony = false;

		// Check for telephony support
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
		// as no phone.
		if(manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			hasTelephony = true;
		}

		return hasTelephony;
	}

	/**
	 * Determines whether the external storage is mounted.
	 *
	 * @return True if the external storage is mounted, false otherwise.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet the request is remembered in refreshStarted for
		// onCreateOptionsMenu to replay.
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshStarted = false;
		}
		else
		{
			// Start once the menu item is available
			refreshStarted = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshStarted = false;
	}

	void updatePlaybackUi()
	{
		// Does nothing unless the service plays this list. It updates the title only when
		// titleView is null, then the time and buttons, and starts the one-second progress loop
		// while playing.
		if(audioService != null && isPlayingCurrentPlaylist())
		{
			if(audioService.hasTrack())
			{
				if(titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Update the time text
				int seekPosition = audioService.getPosition();
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				if(audioService.isPlaying() && timeView != null)
				{
					timeView.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		// The list is published to the manager before the SAVE intent starts the service, so the
		// manager saves this list to the JSON file.
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.action.SAVE", null, this, Radio257470_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257470_playlist.json");

		Radio257470_PlaylistManager.setCurrentPlaylist(playlist);

		this.startService(intent);
	}

	@Override
	public void onItemClick(int position)
	{
		// A negative position means no row was hit.
		if(position < 0)
		{
			// A valid position was not clicked
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group ID picks the action and the item ID carries the row position.
		// onContextItemSelected switches on the group, and the ringtone entry needs telephony too.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257470_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent activities, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// parentChecker is shared by all instances since it is static.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes from requestWriteSettingsPermission. After a grant, requestSetAsSound
		// continues and may still ask for the storage permission.
		switch(requestCode)
		{
			// Returned from the write settings screen
			case 50:
				if(canWriteSettings())
				{
					// The user granted the permission
					if(permissionRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestSetAsSound(permissionRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					// The user did not grant the permission
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Controls callbacks
	@Override
	public void onClick(View view)
	{
		// Play hands the list to the service and starts from its current index, or 0 without a
		// list. Prev and next go through the service only while it plays this list, else just move
		// the local index and redraw.
		if(view == null)
		{
			return;
		}

		int id = view.getId();

		if(id == R.id.play)
		{
			// Start playing the playlist
			if(audioService != null)
			{
				// Set the playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Determine starting position
				int position = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);

				intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

				// Play the file
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			// Pause the playlist
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			// Stop the playlist
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// Move to the previous track
			if(isPlayingCurrentPlaylist())
			{
				// Let the service control the playlist
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			// Move to the next track
			if(isPlayingCurrentPlaylist())
			{
				// Let the service control the playlist
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				// The playlist will control the playback
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any other mode is treated as SHUFFLE and
			// turns into SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();

			switch(mode)
			{
				case SEQUENTIAL:
					mode = Playlist.ShuffleMode.SHUFFLE;
					String shufflingStatus = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(mode, shufflingStatus);
					break;
				case SHUFFLE:
				default:
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String sequentialStatus = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(mode, sequentialStatus);
					break;
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode;

			// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, starting from OFF when no playlist exists.
			mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch(mode)
			{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					String singleStatus = getString(R.string.repeating_current_song);
					setRepeatMode(mode, singleStatus);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					String allStatus = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, allStatus);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					String offStatus = getString(R.string.repeat_is_off);
					setRepeatMode(mode, offStatus);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the row position; -1 goes to the default handling.
		int index = item.getItemId();

		if(index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

		switch(group)
		{
			case 6:
				// Track info
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						// Stores the item, then shows the progress dialog; onPrepareDialog for
						// that ID starts the fetch for pendingItem.
						pendingItem = audioItem;
						showDialog(ConfirmDialog);
					}
				}
				break;
			case 1:
				// Ringtone
				if(ringtoneEnabled)
				{
					// Set-as-sound needs the write-settings grant first, then the storage
					// permission from requestSetAsSound; both paths store type and index.
					if(canWriteSettings())
					{
						requestSetAsSound(1, index);
					}
					else
					{
						// Permission to write settings is needed
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				// Notification sound
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						requestSetAsSound(2, index);
					}
					else
					{
						// Permission to write settings is needed
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				// Alarm sound
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						requestSetAsSound(3, index);
					}
					else
					{
						// Permission to write settings is needed
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				// Sharing
				if(shareEnabled)
				{
					Intent intent = null;

					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							// Get the track info
							String trackInfo = describeItem(audioItem);
							String text;

							// Falls back to naming the station by stationIndex when the
							// description comes out empty.
							if(trackInfo.length() != 0)
							{
								text = trackInfo;
							}
							else
							{
								// Identify the station
								text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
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

					if(intent != null)
					{
						// Display the Share app chooser
						startActivity(intent);
					}
				}
				break;
			case 11:
			{
				// Cache the item and play it when ready
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code per download keeps this PendingIntent from
						// replacing one made for an earlier download.
						int requestCode = IdGenerator.next();

						Playlist playlist = this.playlist;
						String title = audioItem.title;

						// Create a play intent
						Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

						// Provide information about the playlist to retrieve
						if(playlist != null)
						{
							// The play intent carries enough to rebuild the list in AudioService:
							// playlist ID, the manager's action prefix, title and a PendingIntent
							// that reloads the saved JSON file.
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257470_PlaylistManager.getActionPrefix());

						if(title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
						}

						// Create the pending intent to load the playlist
						Intent loadIntent = Radio257470_PlaylistManager.createLoadIntent(this, "Radio257470_playlist.json");
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// Create the pending intent to play the file
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if(pendingIntent != null)
						{
							// With the cache service bound the download is queued directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY true starts the service
							// and passes the PendingIntent to it.
							if(cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Cache item
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same as group 11 but with no play intent, and AUTOPLAY false when
						// started through an intent.
						if(cacheService != null)
						{
							cacheService.downloadDefault(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
				// Save item
				if(playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Play
				playTrack(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Cancel download
				if(audioService != null && playlist != null)
				{
					boolean changed = false;

					// If the row is the service's current track, playback stops first. Either way
					// the cached size is set to 0 and the rows are redrawn.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if(cacheService != null)
						{
							cacheService.setItemSize(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if(cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(index), 0);
						changed = true;
					}

					if(changed)
					{
						// Update the list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
			{
				// Delete item
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						// Deletes through the bound cache service, or starts it with a DELETE
						// intent when unbound.
						if(cacheService != null)
						{
							cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);

							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the manager for local broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);

		final int titleResource = R.string.Radio257470_activity_title;
		setToolbarTitle(titleResource);

		// Apply the music controls resource
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsStub != null)
		{
			// Fills the controls stub with the radio layout. NO_ID lets the inflated view keep the
			// ID from its own layout, such as the music_controls ID onToolbarSwatchReady looks up.
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View musicControls = musicControlsStub.inflate();

			if(musicControls == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Prepare playback controls
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// recyclerView is used without a null check, so the layout must contain the recycler ID.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean autoLoad = false;

		// Restores the dialog text, status title and refresh flags saved by onSaveInstanceState.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
			lastFailedStreamUri = savedInstanceState.getString(LastBad7Html);

			// Restore the pending track info item
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GettingTrackInfo);
			if(pendingItem != null)
			{
				autoLoad = true;
			}

			// Restore the track info text
			trackInfoTitle = savedInstanceState.getString(TitleKey);
			trackInfoAlbum = savedInstanceState.getString(AlbumKey);
			trackInfoArtist = savedInstanceState.getString(ArtistKey);
			trackInfoYear = savedInstanceState.getString(YearKey);
			trackInfoShoutcast = savedInstanceState.getString(ShoutcastKey);
			trackInfoDescription = savedInstanceState.getString(DescriptionKey);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);

			// Restore the status text
			statusText = savedInstanceState.getString(StatusText);
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshStarted = savedInstanceState.getBoolean(StartProgressWhenActionReady);
			refreshVisible = savedInstanceState.getBoolean(NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// Get the track that will play automatically
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Set the initial playlist loading flag
		autoPlayPending = false;

		// Prepare the initial view of the playlist
		if(Radio257470_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			boolean hasResourceTracks = Playlist.isExpandable(this, R.array.Radio257470_track_types, R.array.Radio257470_track_files);
			playlistExpandable = hasResourceTracks;
			if(hasResourceTracks)
			{
				refreshVisible = true;

				// Reload an expired playlist
				// Ignore the age if track info is being shown
				long maxAge = (showingTrackInfo || autoLoad ? 0L : 86400000L);
				loadPlaylist(maxAge);
			}
			else
			{
				// Create the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio257470/radio_playlist_1534";
				expander = expander.withResources(this, R.array.Radio257470_track_files, R.array.Radio257470_track_titles, R.array.Radio257470_track_descriptions, R.array.Radio257470_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy its broadcast will bring the list; the flags are
			// recomputed only on a fresh start and the animation resumes if it is expanding.
			if(savedInstanceState == null)
			{
				// Check for resource tracks
				boolean hasResourceTracks = Playlist.isExpandable(this, R.array.Radio257470_track_types, R.array.Radio257470_track_files);
				playlistExpandable = (hasResourceTracks);
				refreshVisible = (hasResourceTracks);
			}

			if(Radio257470_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Set the volume buttons to control the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the current rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null)
		{
			rotation = display.getRotation();
		}

		// Use the default toolbar color
		applyToolbarColor(0xffffffff);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			// Built once per dialog ID; its content is filled in onPrepareDialog. The OK and
			// cancel listeners both clear showingTrackInfo so it is not reopened after recreation.
			case TrackInfoDialog:
				// Provide a dialog to display track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Track info dialog is dismissed
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Track info dialog is dismissed
						showingTrackInfo = false;
					}
				};

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
				break;
			case ConfirmDialog:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling cancels the running task, clears the pending item and removes
						// the dialog, so it is rebuilt fresh next time; with no task, only the
						// dialog closes.
						if(currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;

							removeDialog(ConfirmDialog);
						}
					}
				};

				progressDialog.setOnCancelListener(progressCancelListener);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar when enabled and removed from the menu
		// otherwise.
		if(showShareOption)
		{
			// Always display the share icon
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only while refreshVisible, and a deferred animation is started now
		// that the item exists.
		if(refreshVisible)
		{
			// Show the refresh button
			refreshItem = menu.findItem(R.id.refresh);

			if(refreshStarted)
			{
				// Start the animation
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancel track info fetching and clear it
		if(currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Use repeating sequential list
				if(playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				// Don't use repeating list
				if(playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// Repeat one track
				if(playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.share:
			{
				// Display the Share app chooser
				String text = "";
				Intent intent = null;

				// Share text prefers the service's now-playing text, when it is not no_track, plus
				// the URI of a remote current item. Without a track it uses describeItem on the
				// local current item, and empty text falls back to the station name.
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem trackInfo = audioService.getCurrentItem();
					if(trackInfo != null && trackInfo.isRemote())
					{
						// Include a break if the title comes before the URL
						if(text.length() > 0)
						{
							text += " ";
						}

						text += trackInfo.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Get the track info
					text = describeItem(playlist.getCurrentItem());
				}

				if(text.length() == 0)
				{
					text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);

				handled = true;
				break;
			}
			// The shuffle items leave handled false, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_off:
				// Use sequential list
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

					setShuffleMode(mode, null);
				}
				break;
			case R.id.shuffle_mode_on:
				// Use shuffled list
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

					setShuffleMode(mode, null);
				}
				break;
			case R.id.stop:
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving scroll position and list state here keeps them current whenever the activity
		// leaves the foreground.
		saveListState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case TrackInfoDialog:
				// Show the cached track info
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView text;

					// Explicitly display the title
					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(text != null)
					{
						String value = trackInfoTitle;

						if(value == null || value.length() == 0)
						{
							value = getString(R.string.track_has_no_title);
						}

						text.setText(value);
					}

					View heading;
					View line;

					// Show or hide the artist
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Show or hide the album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Show or hide the year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Show or hide the Shoutcast info
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Show or hide the description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(text != null)
						{
							// Explicitly display the description
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable() {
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
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case ConfirmDialog:
				// Starts the fetch for pendingItem. Live streams use StreamInfoTask unless their
				// URI equals lastFailedStreamUri, assets use AssetTrackInfoTask, and everything
				// else uses RemoteTrackInfoTask. Each result reaches loadTrackInfo.
				final AudioItem item = pendingItem;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// Stream info is fetched only when the URL differs from lastFailedStreamUri.
						// Otherwise the dialog opens with empty metadata.
						if(isNewPageHtml(item.uri))
						{
							pendingItem = item;

							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(StreamMetadata meta)
								{
									loadTrackInfo(item, meta);
								}

								public void onTrackInfoReceived(TrackInfo trackInfo)
								{
								}

								public void onTrackInfoLoadFailed()
								{
									loadTrackInfo(item, StreamMetadata.empty());
								}

								public void onTrackInfoLoadCancelled()
								{
								}
							};

							// Get Shoutcast info
							StreamInfoTask task = new StreamInfoTask(listener);
							currentTask = task;
							task.execute(item.uri);
						}
						else
						{
							// Can't get stream info; use currently available info
							loadTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							public void onTrackInfoReceived(TrackInfo trackInfo)
							{
								loadTrackInfo(item, StreamMetadata.empty());
							}

							@Override
							public void onTrackInfo(StreamMetadata meta)
							{
								loadTrackInfo(item, meta);
							}

							// Failure clears the task and pending item and closes the progress
							// dialog on the UI thread without opening the info dialog.
							public void onTrackInfoLoadFailed()
							{
								// The track info could not be loaded
								currentTask = null;
								pendingItem = null;

								if(handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(ConfirmDialog);
										}
									});
								}
							}

							public void onTrackInfoLoadCancelled()
							{
							}
						};

						if(item.isAsset())
						{
							// Read the track info from the asset file
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							currentTask = task;

							try
							{
								String fileName = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;

								String fullPath;
								// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
								// null or empty folder opens the URI as given.
								if(folder == null || "".equals(folder))
								{
									fullPath = fileName;
								}
								else
								{
									fullPath = folder + "/" + fileName;
								}

								AssetFileDescriptor fd = getAssets().openFd(fullPath);

								task.execute(fd);
							}
							catch(IOException e)
							{
								// The asset file could not be opened
								e.printStackTrace();

								currentTask = null;
								pendingItem = null;

								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(ConfirmDialog);
										}
									});
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							currentTask = task;

							task.execute(item.uri);
						}
					}
				}
				else
				{
					// The item may have been removed
					if(handler != null)
					{
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeDialog(ConfirmDialog);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The codes 1, 2 and 3 come from requestSetAsSound and are mapped to ringtone types 1, 2
		// and 4. Other codes go to the superclass, and the pending fields are cleared in every
		// case.
		switch(requestCode)
		{
			case 1:
				// If someone cancelled the request, the results will be empty
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Permission result processed; clear the request
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable list, an EXPANDED status expands again and a SAVED status reloads the
		// saved file with a one-day max age.
		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio257470_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				// Refresh the playlist content from saved playlist
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flag that the activity will be recreated
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save any pending track info operation
		if(pendingItem != null)
		{
			savedInstanceState.putParcelable(GettingTrackInfo, pendingItem);
		}

		savedInstanceState.putString(LastBad7Html, lastFailedStreamUri);

		// Persist the cached track info dialog
		savedInstanceState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);

		// The scroll offset is read live from the dialog, so the restored dialog reopens at the
		// same place.
		if(showingTrackInfo && trackInfoView != null)
		{
			// Persist the scroll position
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();

				savedInstanceState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
			}
		}

		// Persist the track info text
		savedInstanceState.putString(TitleKey, trackInfoTitle);
		savedInstanceState.putString(AlbumKey, trackInfoAlbum);
		savedInstanceState.putString(ArtistKey, trackInfoArtist);
		savedInstanceState.putString(YearKey, trackInfoYear);
		savedInstanceState.putString(ShoutcastKey, trackInfoShoutcast);
		savedInstanceState.putString(DescriptionKey, trackInfoDescription);

		savedInstanceState.putBoolean(StartProgressWhenActionReady, refreshStarted);
		savedInstanceState.putBoolean(NeedRefreshAction, refreshVisible);
		savedInstanceState.putBoolean(PlaylistIsExpandable, playlistExpandable);

		// Save the status text
		savedInstanceState.putString(StatusText, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service
		if(serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
			bindService(intent, connection, BIND_AUTO_CREATE);
		}

		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257470.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date at once if the service is already bound, instead of
		// waiting for the next broadcast.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the current playlist
		if(playlistExpandable && !Radio257470_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancel the cache task
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds and clears both flags, so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(connection);

			serviceBound = false;
			serviceBinding = false;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views cleared here are looked up again on demand; a null titleView also makes
		// updatePlaybackUi rewrite the title.
		titleView = null;

		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int background_color, int text_color) {
		// A background of 0xffffffff leaves the controls' color unchanged; the text color is
		// applied in either case.
		if(background_color != 0xffffffff)
		{
			backgroundColor = background_color;

			LinearLayout controls;
			controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(backgroundColor);
			}
		}

		applyToolbarColor(text_color);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Uses the shared audio_main layout, whose music_controls stub onCreate fills with the
		// radio controls.
		setContentView(R.layout.audio_main);
	}
}
