/*
 * Shows one radio playlist, plays its tracks through a bound AudioService and manages downloads
 * through AudioCacheService. The list comes either straight from resource arrays or from the
 * Radio257542_PlaylistManager service, whose LOADED and EXPANDED broadcasts install it, hand it to
 * the audio service and refresh the RecyclerView adapter. onStart binds the audio service and
 * registers three local receivers, and onStop unbinds and unregisters them. Playback broadcasts
 * update the title, elapsed time, play/pause buttons and blinking, but only while the service
 * holds this activity's list. The context menu starts downloads, track info dialogs, sharing, or a
 * chain of permission steps that ends in SetRingtoneService, with the pending sound type and
 * position kept in fields between steps.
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

public class Radio257542 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static and shared by every instance; isParentReachable asks it whether the parent named
	 * "material" can be reached from this activity.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	// Context menu command groups
	private final static int CGROUP_RINGTONE = 1;
	/**
	 * These are the group ids that menu.add stores and onContextItemSelected reads back with
	 * getGroupId; each menu entry's item id carries the playlist position rather than a command.
	 */
	private final static int CGROUP_NOTIFICATION_SOUND = 2;
	private final static int CGROUP_ALARM_SOUND = 3;
	private final static int CGROUP_SHARE = 4;
	private final static int CGROUP_TRACK_INFO = 6;
	private final static int CGROUP_DOWNLOAD_ID = 11;
	private final static int CGROUP_DOWNLOAD_OTHER_ID = 12;
	private final static int CGROUP_STOP_DOWNLOAD_ID = 13;
	private final static int CGROUP_LISTEN_ID = 14;
	private final static int CGROUP_STREAM_ID = 15;
	private final static int CGROUP_PAUSE_ID = 16;
	private final static int CGROUP_END_PLAYBACK_ID = 17;
	private final static int CGROUP_RESTART_PLAYBACK_ID = 18;
	private final static int CGROUP_DELETE_ID = 19;

	// Permission request types
	private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
	/**
	 * These values are stored in pendingPermissionType and passed as the requestCode to
	 * requestPermissions, so onRequestPermissionsResult can map a grant back to a RingtoneManager
	 * sound type.
	 */
	private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_WRITE_ALARM_SOUND = 3;

	// Request code for ACTION_MANAGE_WRITE_SETTINGS
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialog ids
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * showDialog with DIALOG_GETTING_TRACK_INFO shows an indeterminate progress dialog and starts
	 * a fetch in onPrepareDialog; the fetch result removes it and shows DIALOG_SHOW_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Used to save and restore the first fully visible row across pauses and refreshes.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private MenuItem refreshMenuItem;

	/**
	 * The list shown in the adapter. It is replaced whenever the playlist manager delivers a list,
	 * and onServiceConnected may swap it for the service's own instance when both describe the
	 * same list, so changes through either reference are then seen by both.
	 */
	private Playlist playlist;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; it is null before the first bind
	 * completes, so most callers check it first.
	 */
	private AudioService audioService;

	/**
	 * When this is null, cache commands are sent to AudioCacheService as startService intents
	 * instead of direct calls.
	 */
	private AudioCacheService audioCacheService;

	private boolean audioCacheBound;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener cacheTask;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound becomes true only when the connection arrives, while bindRequested is set as
	 * soon as bindService is called; onStart checks both so a bind still in flight is not
	 * requested twice, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Runs the base class behaviour first, then loads the ad into contentAdLayout.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Unwraps the cache service from the binder's serviceRef, then sets its current data file
	 * before asking it to load this activity's cache file if that file exists.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast assumes the cache service returns a ServiceBinder; any other binder type
			// throws ClassCastException here.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheBound = true;
			Radio257542.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Radio257542.this.audioCacheService.loadIfNotMissing("Radio257542_cache.dat");
		}

		// Dropping cacheTask here means it has to be rebuilt after a later reconnect.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Receives the audio service, syncs the controls with it, decides which playlist instance both
	 * sides use, then consumes any pending auto play request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// serviceBound is set first because updateNowPlaying and the steps after it rely on
			// audioService being present.
			updateNowPlaying();
			// Ensure progress ticker is right for current state
			if ((audioService != null) && isCurrentPlaylistPlaying()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				// A service paused on this activity's list makes the elapsed time blink straight
				// away, without waiting for the next STATE_CHANGED broadcast.
				startBlinking();
			}
			if ((playlist == null) || (audioService == null))
			{
				return;
			}
			// If the service has no list it receives this one with auto play turned off; if it
			// already holds the same list, the activity adopts the service's instance so both
			// share one current index and playback state, and the adapter is pointed at it. A
			// different non-empty list on the service is left alone.
			Playlist streamList = audioService.getPlaylist();
			if ((streamList == null) || (streamList.size() == 0))
			{
				// Supply the playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (playlist.isSameAs(streamList))
			{
				// Audio service has same list - update the reference while it is bound
				playlist = streamList;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
				if (adapter != null)
				{
					adapter.setPlaylist(streamList);
				}
			}
			// A track index from the launching intent takes priority over refreshOnResume and is
			// consumed once by resetting it to -1, so a later reconnect does not play it again.
			if (autoPlayTrack >= 0)
			{
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				refreshOnResume = false;
			}
			else if (refreshOnResume)
			{
				playTrack(0);
				refreshOnResume = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	// Local receiver class for audio service status changes and other events
	//
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// All five actions come from the audio service through LocalBroadcastManager; nothing
			// is updated while the service is playing some other playlist.
			String action = intent.getAction();

			// Only handle changes if this is the playlist currently bound to the service
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			// For STATE_CHANGED the new state arrives as an enum name in the STATE extra.
			if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
				intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws if the extra is missing or is not a PlaybackState
				// name, so the service must send the exact enum name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Playing re-reads the now-playing text and position, shows the pause button
					// and keeps the time steady.
					case Playing:
					{
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows the play button and starts the blinking time display.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					// On Stopped the title is blanked unless it already shows the no_track text,
					// so that message stays visible.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					}
					// Preparing already shows the pause button and resets progress to 0:00 while
					// the next track loads.
					case Preparing:
					{
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					default:
					{
						break;
					}
				}
				// Rows are redrawn after every state change so each row's playback indicator
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches read the same SEEK_POSITION extra; the seek bar is only moved when
				// it has been found.
				int position;
				if (seekBar != null)
				{
					position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text shows no_track. A non-empty text while the service is
				// stopped blanks the title, unless the title already reads no_track.
				String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTitleText(text);
			}
			else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title unchanged.
				String errorText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTitleText(errorText);
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, because onSaveInstanceState saves
	 * statusText and the Stopped and NOW_PLAYING_TEXT_CHANGED checks compare against it. The view
	 * is looked up lazily and again after trackTitleView has been reset to null.
	 */
	private void setTitleText(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	//
	// Local receiver class for setting ringtones
	//
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	//
	// Local receiver class for playlist manager status changes and other events
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// All actions use the activity-specific prefix; the intent filter registered in
			// onStart lists the same five names.
			String action = intent.getAction();
			if ("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before `playlist` is replaced, because the test compares the service's
				// list with the list this activity showed until now.
				boolean updateSvcPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// A delivered list always starts with repeat OFF, while the shuffle order comes
				// from preferences through getPlaylistOrder.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Radio257542_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current selection and state are moved onto the new list before
					// the adapter is refreshed, so the rows show the right current track.
					setCurrentPlaylistOnService(playlist);
					refreshAdapter();
					// A list that was loaded is saved again right away; an expanded list is not,
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (updateSvcPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list was available, so the list is rebuilt from the track resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED but without saving, and the refresh spinner is
				// hidden even when the manager returned no list.
				boolean updateSvcPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist expandedPlaylist = Radio257542_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistOnService(playlist);
					refreshAdapter();
					if (updateSvcPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden on every EXPANDED broadcast, whether or not a list
				// arrived.
				hideRefreshAction();
			}
			else if ("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status is an enum name; PlaylistStatus.valueOf throws for any other value.
				final String statusName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only an expansion error stops the refresh spinner; other error statuses
					// change nothing here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name, so the list itself is handed over through the
	 * manager's static setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.action.SAVE", null, this, Radio257542_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257542_playlist.json");
		Radio257542_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Keeps the service's playlist selection in step with a newly loaded playlist
	private void setCurrentPlaylistOnService(Playlist newPlaylist)
	{
		// Does nothing unless both the service and the new list exist.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no list on the service, the new list is installed as it is and no selection is
			// copied.
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// The selection is carried over only when servicePlaylist.matches(playlist) is
				// false. Callers assign `playlist` before this call, so it is compared with the
				// list being installed.
				if (!servicePlaylist.matches(playlist))
				{
					// A service list that describes some other playlist is left untouched: the
					// method returns before setPlaylist.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service list's own index is trusted only if the item at that index is
					// the service's current item; otherwise the current item is searched in the
					// new list, first by item and then by URI. Example: index 4 with a matching
					// item keeps 4, and if the new list has only 3 items isValidIndex(4) fails and
					// its selection is left unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the selection could not be matched.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Every list that gets this far becomes the service's list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Blinker for progress info
	//
	private boolean toastPending = false;
	/**
	 * Each tick shows timeCurrentView when toastPending was true, hides it otherwise, then flips
	 * the flag, so the elapsed time blinks while playback is paused.
	 */
	private Blinker progressTicker = new Blinker(new Runnable()
	{
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(toastPending ? View.VISIBLE : View.INVISIBLE);
				toastPending = !toastPending;
			}
		}
	});

	/**
	 * After stopping, the view is forced visible so the blink can never end in the hidden phase.
	 */
	private void stopBlinking()
	{
		if ((progressTicker != null) && (timeCurrentView != null))
		{
			progressTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (progressTicker != null)
		{
			progressTicker.start();
		}
	}

	/**
	 * Looks up the seek bar lazily, because onStop clears the cached reference.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// Runnable for progress updates
	//
	private Runnable progressRunnable = new Runnable()
	{
		// Copies the service position into the seek bar and time text, then reposts itself one
		// second later only while the service is playing, so the loop ends on its own after pause
		// or stop.
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has none, so the text falls back to 0:00.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					// Without a seek bar the view that setTimeText has just looked up carries the
					// repost instead.
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * These six fields hold the values shown in the track info dialog; they survive recreation
	 * through onSaveInstanceState and are filled either from TrackInfo results or by
	 * setStreamTrackInfo.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is saved as a Parcelable so that a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a stream URI by isNewHtml and saved under the LAST_BAD_HTML key; it is
	 * volatile so that a value written on another thread is seen here.
	 */
	volatile String lastFailedStreamUri;
	private int toolbarColor;
	private boolean playlistExpandable;
	/**
	 * Read by onServiceConnected and refreshAdapter to decide whether to start track 0.
	 */
	private boolean refreshOnResume;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can show
	 * the spinner later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Handles the return from the system write settings screen. The grant is checked with
	 * canWriteSettings instead of resultCode, and only a remembered type and position continue to
	 * the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both fields must still hold values; a dialog cancel in the meantime resets them
				// to -1.
				if ((pendingPermissionType != -1) && (pendingPermissionItem != -1))
				{
					requestSoundPermission(pendingPermissionType, pendingPermissionItem);
				}
			}
			else
			{
				// Settings access was refused, so the pending request is dropped.
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * These two fields carry the chosen sound type and track position across the settings screen,
	 * the explanation dialog and the runtime permission prompt; -1 means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * An empty grantResults array means the user dismissed the prompt, so no sound is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_WRITE_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending fields are cleared after every result, including codes passed on to the
		// superclass, and only after setAsSound has read the position.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Stores the request before anything else, since every later step, including the dialog
	 * callbacks, reads the pending fields instead of the parameters.
	 */
	private void requestSoundPermission(int permissionType, int position)
	{
		pendingPermissionType = permissionType;
		pendingPermissionItem = position;
		// WRITE_EXTERNAL_STORAGE is the permission checked for all three sound types.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingPermissionType is used as the request code, and it equals
								// permissionType unless a cancel reset it in between.
								ActivityCompat.requestPermissions(Radio257542.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}
				};
				// Dismissing the explanation dialog without a button drops the pending request,
				// just as Cancel does.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		}
		else
		{
			// The permission is already held, so the sound is set at once and the pending fields
			// are cleared here, because no result callback will follow.
			switch (permissionType)
			{
				case PERMISSION_REQUEST_WRITE_RINGTONE:
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND:
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_WRITE_ALARM_SOUND:
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Checks run in a fixed order: storage must be mounted, a playlist must exist, the position
	 * must be valid, the item must not be a live stream, and a ringtone also needs telephony. Only
	 * then is SetRingtoneService started with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int position, int soundType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					// Live streams are rejected with a message that names the sound type.
					if (item.type.isLiveStream())
					{
						String s = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, s, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Notification and alarm sounds are still allowed on devices without
						// telephony; only ringtones are refused.
						if (!hasPhoneTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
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
			String s = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED; states such as read-only mounted
	 * count as false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Maps a RingtoneManager type to its display string. Any other type throws
	 * IllegalArgumentException; in this class it is only called with the three types the
	 * permission paths use.
	 */
	private String getSoundTypeName(int soundType)
	{
		int id = R.string.ringtone;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
			}
		}
		return getString(id);
	}

	/**
	 * Each menu item's id is the track position and its group id is the command.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// -1 marks items that are not tied to a track, which go to the superclass.
		final int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group)
		{
			// Only the item is remembered here; the fetch itself starts in onPrepareDialog when
			// the progress dialog is shown.
			case CGROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Builds a PLAY intent for this track and wraps it in a PendingIntent that is given to
			// the cache download as its autoplay intent; a nested PendingIntent that reloads the
			// saved playlist travels with it. Items that cannot be downloaded and live streams are
			// skipped silently.
			case CGROUP_DOWNLOAD_ID:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code for each PendingIntent stops getService from
						// returning an earlier PendingIntent whose intent is equal but whose
						// extras differ.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
						if (playlist != null)
						{
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257542_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
						}

						// The nested load intent reads the same saved playlist file that
						// savePlaylist and startPlaylistLoad use.
						Intent loadIntent = Radio257542_PlaylistManager.createLoadIntent(this, "Radio257542_playlist.json");
						PendingIntent autoUpdateIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", autoUpdateIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with AUTOPLAY set and the
							// PendingIntent attached.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEvent();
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
			// Same checks as the download-and-play command, but the download starts without any
			// autoplay intent.
			case CGROUP_DOWNLOAD_OTHER_ID:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadDefault(audioItem.uri);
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
			// Cancelling needs the bound cache service; without it this command does nothing.
			case CGROUP_STOP_DOWNLOAD_ID:
			{
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Listen and stream both go through playTrack.
			case CGROUP_LISTEN_ID:
			case CGROUP_STREAM_ID:
			{
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and end are honoured only for the row that is the current track of the list
			// the service is playing.
			case CGROUP_PAUSE_ID:
			{
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CGROUP_END_PLAYBACK_ID:
			{
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Restarting a current track stops playback, and in every case with a bound cache
			// service the item's cached size is set to 0. Rows are redrawn only if one of these
			// steps ran.
			case CGROUP_RESTART_PLAYBACK_ID:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed)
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
			// A bound cache service deletes the file directly; otherwise a DELETE intent is sent
			// for the same URI.
			case CGROUP_DELETE_ID:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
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
			// Each sound command first needs settings write access, then storage permission; both
			// paths keep the position in the pending fields.
			case CGROUP_RINGTONE:
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(PERMISSION_REQUEST_WRITE_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, position);
					}
				}
				break;
			}
			case CGROUP_NOTIFICATION_SOUND:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, position);
					}
				}
				break;
			}
			case CGROUP_ALARM_SOUND:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(PERMISSION_REQUEST_WRITE_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM_SOUND, position);
					}
				}
				break;
			}
			// The share text comes from buildTrackLabel, falling back to a station name when it is
			// empty; an intent is only started when an item was found.
			case CGROUP_SHARE:
			{
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String text = buildTrackLabel(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, StationNames.getName(this, rotationSwatch));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(Radio257542.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Radio257542.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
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

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillisecs as
	 * MAX_AGE_MILLISECS; callers pass 0 or 86,400,000 (24 hours).
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.action.LOAD", null, this, Radio257542_PlaylistManager.class);
		loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257542_playlist.json");
		loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * True whenever the service holds the same list, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Selects the track in the local list, then, when the adapter has an item at that position and
	 * the service is known, hands the list to the service and sends PLAY with the track index.
	 */
	private void playTrack(final int position)
	{
		if (playlist != null)
		{
			// The selection is updated even when no service is available yet, so the adapter still
			// shows the chosen row.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if ((selectedItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached title view makes the next updateNowPlaying re-read the
			// now-playing text, because it only sets the title when this reference is null.
			trackTitleView = null;
			// While unbound, the play intent itself is used to bind, and onServiceConnected then
			// refreshes the controls; while bound the refresh happens at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * Does nothing unless the service is playing this activity's list. It refreshes the elapsed
	 * time and the buttons, sets the title only when the title view reference was cleared, and
	 * starts the one-second progress loop while the service is playing.
	 */
	void updateNowPlaying()
	{
		if ((audioService != null) && isCurrentPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}
				// -1 from getPosition means no position is known yet, which shows as 0:00.
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				// Each call posts another progress loop while playing.
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Looked up lazily by setTimeText; the blinker and the progress loop both use it.
	 */
	private TextView timeCurrentView;

	/**
	 * Found only by resetSeekBar and cleared in onStop; the position code checks it for null.
	 */
	private SeekBar seekBar;

	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * The view is looked up lazily so that time updates can arrive before or after the controls
	 * are inflated.
	 */
	private void setTimeText(final String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	private TextView trackTitleView;

	/**
	 * The last title text; it survives recreation and is compared with the no_track string.
	 */
	private String statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * One reused Toast, so quick mode toggles replace its text instead of queuing separate toasts.
	 */
	private Toast trackToast = null;

	/**
	 * Creates the adapter on the first call and only swaps its list afterwards, restores the saved
	 * scroll position, then decides whether a pending auto play or refresh should start a track.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio257542));
		}
		else
		{
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll restoring runs after the adapter has its data, so the saved row index refers to
		// rows that exist.
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null))
		{
			// A pending track plays only if the service is stopped, or paused on a different list.
			// Example: service paused on this same list means the track is not started, but
			// autoPlayTrack is still reset to -1.
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSameAs(servicePlaylist);
				boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
				if (shouldPlay)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (refreshOnResume)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSameAs(servicePlaylist);
				boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
				if (shouldPlay)
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending, the method returns before touching refreshOnResume.
				return;
			}
			refreshOnResume = false;
		}
	}

	/**
	 * Play, pause and stop go to the service as intents; previous and next go to the service when
	 * it holds this list, and otherwise only move the local selection; the indicator views toggle
	 * shuffle or cycle repeat.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// PLAY resumes at the list's current index, or 0 when there is no list.
				playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				// With the service on another list, only the highlighted row moves; no playback
				// starts.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other stored order also
			// becomes SEQUENTIAL.
			Playlist.ShuffleMode order = getPlaylistOrder();
			if (order == Playlist.ShuffleMode.SEQUENTIAL)
			{
				order = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				setPlaylistOrder(order, message);
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setPlaylistOrder(order, message);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
			// list's mode or OFF when there is no list.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF:
				{
					mode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;
				}
				case ONE_TRACK:
				{
					mode = Playlist.RepeatMode.ALL_TRACKS;
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;
				}
				case ALL_TRACKS:
				{
					mode = Playlist.RepeatMode.OFF;
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, looking both buttons up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playback of another list counts as not playing, so this screen shows play.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		// Update play/pause buttons
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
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
			if (isPlaying)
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
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
	 * bound, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row; every entry stores the row position as its item id,
	 * which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);
			// Track info is offered only when the row has an item.
			menu.add(CGROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, matching the check in setAsSound.
		if (ringtoneAllowed && hasPhoneTelephony())
		{
			menu.add(CGROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(CGROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(CGROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(CGROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A saved PLAYLIST_MODE preference wins; otherwise the order comes from the list, then the
	 * service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrder()
	{
		SharedPreferences prefs = getPrefs();
		String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// ShuffleMode.valueOf throws if the stored string is not an enum name.
		Playlist.ShuffleMode order = (savedOrder != null) ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				order = audioService.getShuffleMode();
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Applies the order to the local list and to the service's list (often the same object), then
	 * stores it with commit, which writes synchronously.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode order, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = order;
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = order;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and the local list, and stores it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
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
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (trackToast == null)
			{
				trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (trackToast != null)
			{
				trackToast.setText(message);
				trackToast.show();
			}
		}
	}

	/**
	 * Seeds the manager, through its static setCurrentPlaylist, with a list that carries the id,
	 * modes and owner class, then passes the four track resource arrays for it to expand and save.
	 * The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent pmIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257542_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio257542/radio_playlist_1581";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio257542_PlaylistManager.setCurrentPlaylist(builder.build());
		// The four arrays are read by position, so the files, titles, descriptions and track types
		// must list the tracks in the same order.
		pmIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257542_track_files);
		pmIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257542_track_titles);
		pmIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257542_track_descriptions);
		pmIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257542_track_types);
		pmIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257542_playlist.json");
		pmIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);
		// The spinner is shown now, or deferred until the options menu exists.
		showRefreshAction();
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the request, then offers to open the system write settings screen for this app;
	 * the outcome returns through onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int permissionType, int position)
	{
		pendingPermissionType = permissionType;
		pendingPermissionItem = position;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						String packageName = "package:com.welletec.biblia.nvi.emportugues";
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(packageName));
						// startActivityForResult makes the return from the settings screen arrive
						// in onActivityResult.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * A named preferences file that holds the shuffle and repeat modes, separate from the
	 * activity-private file getPreferences uses for the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing value scrolls to row 0.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int firstItemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstItemIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the list's playback state and current track, into
	 * this activity's private preferences.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example with an empty list, is stored as row 0.
			if (firstItemIndex == RecyclerView.NO_POSITION)
			{
				firstItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", firstItemIndex);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * The refresh item may not exist yet during onCreate, so startProgressWhenReady records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared even when no menu item exists.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Builds "title (artist, album, year)" from the parts that are non-empty, appends the URI for
	 * remote items, and wraps the result in listening_to. Example: title "Song", artist "A", year
	 * "1999" and no album gives "Song (A, 1999)"; an item with no title uses its URI alone.
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
		String text = "";
		if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
		{
			text = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			// The bracket is added only when at least one of artist, album or year is present.
			if (hasArtist || hasAlbum || hasYear)
			{
				text += " (";
				if (hasArtist)
				{
					text += artist;
					if (hasAlbum)
					{
						text += ", " + album;
					}
					if (hasYear)
					{
						text += ", " + year;
					}
				}
				else if (hasAlbum)
				{
					text += album;
					if (hasYear)
					{
						text += ", " + year;
					}
				}
				else if (hasYear)
				{
					text += year;
				}
				text += ")";
			}
			// For remote items a space separates the label from the URI.
			if (audioItem.isRemote())
			{
				text = (text.length() > 0) ? text + " " : text;
				text = text + audioItem.uri;
			}
		}
		else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
		{
			text = audioItem.uri;
		}
		// Even an empty label is wrapped, so callers always receive the listening_to text.
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll view.
	 */
	private View trackInfoView;

	/**
	 * The scroll offset of the info dialog, saved while the dialog shows and restored after it is
	 * laid out.
	 */
	int trackInfoScrollY;

	int rotationSwatch = -1;

	/**
	 * True while the info dialog is open; both of its close paths set it back to false.
	 */
	boolean showingTrackInfo;

	/**
	 * These keys name the Bundle entries written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String LAST_BAD_HTML = "LastBad7Html";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	private static final String STATUS_TEXT = "StatusText";

	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String NEED_REFRESH = "NeedRefreshAction";

	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Lowercasing "Radio" gives "radio", so this always returns "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
		String temp = "Radio".toLowerCase();
		return temp + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257542_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Setup order: inflate the player controls, wire the buttons, set up the list, restore saved
	 * state, read the auto play extra, and then either ask the playlist manager for a list or
	 * build one from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257542_activity_title);

		ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null)
		{
			playerControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// one from the stub.
			playerControls.setInflatedId(View.NO_ID);
			if (playerControls.inflate() == null)
			{
				playerControls.setVisibility(View.GONE);
			}
		}

		// Only play, pause and stop get a click listener here.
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

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// recyclerView must exist in audio_main, since it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean getTrackInfo = false;

		// A recreated activity restores its dialog data and title; a non-null pendingItem means a
		// track info fetch was under way.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastFailedStreamUri = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			getTrackInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		Intent startingIntent = getIntent();
		if (startingIntent != null)
		{
			// -1 means no auto play; a request is consumed by onServiceConnected or
			// refreshAdapter.
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		refreshOnResume = false;

		// While the manager is already loading or expanding, no new request is started; its
		// broadcast will deliver the list.
		boolean playlistBusy = Radio257542_PlaylistManager.isLoadingOrExpanding(this);

		if (!playlistBusy)
		{
			// Expandable lists are loaded from the saved file with a max age of 0 when a track
			// info dialog has to come back, and 86,400,000 ms (24 hours) otherwise.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257542_track_types, R.array.Radio257542_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				if (showingTrackInfo || getTrackInfo)
				{
					startPlaylistLoad(0L);
				}
				else
				{
					startPlaylistLoad(86400000L);
				}
			}
			else
			{
				// A list that cannot be expanded is built straight from the four resource arrays
				// and shown at once, with no playlist manager involved.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Radio257542/radio_playlist_1581";
				Playlist.PlaylistExpander resourceBuilder = builder
						.withResources(this, R.array.Radio257542_track_files, R.array.Radio257542_track_titles, R.array.Radio257542_track_descriptions, R.array.Radio257542_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start with the manager busy, expandability is still worked out so the
			// refresh item appears; after recreation the restored values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257542_track_types, R.array.Radio257542_track_files);
				needRefresh = playlistExpandable;
			}
			// A running expansion shows the spinner now, or once the menu exists.
			if (Radio257542_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation is stored in lastRotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 means the control tint comes from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * The share item stays only when shareInActionBar is set, and the refresh item only when
	 * needRefresh is set; a spinner deferred by showRefreshAction is shown once the refresh item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInActionBar)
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
		// refreshMenuItem is reset to null when the item is removed, so showRefreshAction falls
		// back to deferring.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean useDefault = true;
		return super.onCreateOptionsMenu(inflater, menu, useDefault);
	}

	/**
	 * rc stays false for the shuffle items and for repeat items with no list, so those selections
	 * also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rc = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track)
		{
			rc = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.shuffle_mode_off)
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistOrder(mode, null);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistOrder(mode, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				rc = true;
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				rc = true;
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				rc = true;
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
			}
		}
		else if (id == R.id.refresh)
		{
			rc = true;
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.stop)
		{
			rc = true;
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.share)
		{
			// The share text prefers the service's now-playing text (ignoring no_track) plus a
			// remote URI, then the list's current item, then the station name.
			rc = true;
			String text = "";
			if ((audioService != null) && audioService.hasTrack())
			{
				String currentTrack = audioService.getNowPlayingText();
				if ((currentTrack != null) && (currentTrack.length() > 0) && !currentTrack.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, currentTrack);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				// This path is used only when the service has no track and the list has a current
				// index.
				AudioItem currentItem = playlist.getCurrentItem();
				text = buildTrackLabel(currentItem);
			}
			// Example: no service track and no current index leaves the text empty, so the station
			// name is shared.
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, StationNames.getName(this, rotationSwatch));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
		}

		return rc ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The scroll position and current track are saved on every pause, so refreshAdapter can
	 * restore them later.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainedInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the track info dialog state, the status text and the refresh flags; onCreate reads
	 * them back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// pendingItem is written only while a fetch is under way, so onCreate can tell whether to
		// restart one.
		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_HTML, lastFailedStreamUri);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is taken only while the info dialog is showing; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View nestedScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (nestedScrollView != null)
			{
				trackInfoScrollY = nestedScrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH, needRefresh);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * These five flags start false and are not set elsewhere in this class, so the share,
	 * ringtone, notification and alarm menu entries stay hidden and their commands return early.
	 */
	private boolean shareInActionBar = false;

	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = false;

	/**
	 * Binds the audio service with a START intent unless a bind exists or is in flight, registers
	 * the three local receivers if onStop has cleared them, and refreshes the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Reloaded on each start so a changed preference takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null; onStop unregisters it and sets
		// it back to null, so registrations never pile up.
		if (audioServiceReceiver == null)
		{
			// Intent filter for audio service events of interest
			IntentFilter filtDev = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
			filtDev.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filtDev.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
			filtDev.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
			filtDev.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
			filtDev.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filtDev);
			}
		}
		if (setRingtoneReceiver == null)
		{
			// Intent filter for set ringtone events of interest
			IntentFilter filtDev = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			filtDev.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			filtDev.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filtDev);
			}
		}
		if (playlistManagerReceiver == null)
		{
			// Intent filter for playlist manager events of interest
			IntentFilter filtDev = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filtDev.addAction("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filtDev.addAction("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filtDev.addAction("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filtDev.addAction("com.welletec.biblia.nvi.emportugues.Radio257542.PlaylistManager.broadcast.ERROR");
			filtDev.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filtDev);
			}
		}

		// Refreshes only when the service is already bound; otherwise onServiceConnected does it.
		updateNowPlaying();
	}

	/**
	 * Returning to an expandable list re-expands it if the manager finished expanding, or reloads
	 * the saved file with a 24-hour max age if it finished saving; other statuses start nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			// Refresh ads
			AdManager.refresh();
			// Asynchronously load or expand the playlist
			PlaylistStatus status = Radio257542_PlaylistManager.getStatus(this);
			// The status is read from the manager before deciding between expanding and loading.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Saves the list, cancels the cache sync task, unbinds the audio service and unregisters the
	 * receivers. Cached views are dropped so they are looked up again after a restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Save the playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Radio257542_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested is reset together with serviceBound so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Clearing the title view makes the next updateNowPlaying set the title again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels any running track info fetch before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A primary color of -1 leaves the controls' background unchanged; the secondary color is
	 * still applied to the tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(secondaryColor);
	}

	// Tints the player controls; -1 takes the color from the toolbar theme
	private void applyToolbarColor(int color)
	{
		// If color is -1 and the theme attribute does not resolve, primaryColor keeps its previous
		// value.
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		// The secondary color is derived from the primary color, but only primaryColor is used for
		// the tints below.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}
		// Play, pause and stop are tinted with SRC_IN, so the icon shapes keep their alpha and
		// take the primary color.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does nothing
	}

	/**
	 * Runs on every showDialog, so the info dialog is refilled from the trackInfo fields each time
	 * and the progress dialog starts a new fetch each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
			{
				// Each section (artist, album, year, stream status, description) shows its
				// heading, rule and text only when its value is non-empty; an empty title shows
				// track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null))
				{
					final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog is laid out; it is
							// restored only when a description is shown.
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
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the fetch for pendingItem: live streams use StreamInfoTask, assets are read
			// through an AssetFileDescriptor, and anything else is fetched by URI; a null item
			// just closes the progress dialog.
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A stream whose URI equals lastFailedStreamUri skips the station lookup and shows
						// empty metadata.
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(final StreamMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							pendingTask = streamTask;
							streamTask.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
						break;
					}
					// The callback can run off the UI thread, so it clears the pending fields and
					// posts all view work to mainHandler.
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo metadata)
						{
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Remove the progress dialog
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										String title = (metadata != null) ? metadata.title : null;
										String album = (metadata != null) ? metadata.getAlbum() : null;
										String artist = (metadata != null) ? metadata.getArtist() : null;
										String year = (metadata != null) ? metadata.year : null;
										String description = (metadata != null) ? metadata.getDescription() : null;
										// Missing fields fall back to the item's own title and
										// description, or to empty strings; the stream status is
										// always empty for these tracks.
										trackInfoTitle = (title != null) ? title : item.title;
										trackInfoAlbum = (album != null) ? album : "";
										trackInfoArtist = (artist != null) ? artist : "";
										trackInfoYear = (year != null) ? year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = (description != null) ? description : item.description;
										trackInfoScrollY = 0;
										// Show the dialog
										showingTrackInfo = true;
										showDialog(DIALOG_SHOW_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset paths are relative to the playlist folder. Example: folder "audio" and
					// URI "a.mp3" open "audio/a.mp3"; an empty or null folder opens the URI as it
					// is.
					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						pendingTask = assetTask;
						try
						{
							String trackFile = item.uri;
							String audioFolder = (playlist != null) ? playlist.folder : null;
							if ((audioFolder != null) && !"".equals(audioFolder))
							{
								trackFile = audioFolder + "/" + trackFile;
							}
							AssetFileDescriptor afd = getAssets().openFd(trackFile);
							assetTask.execute(afd);
						}
						catch (IOException ioe)
						{
							// If the asset cannot be opened, the fetch is abandoned and the
							// progress dialog is removed.
							ioe.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
				else
				{
					// Without an item there is nothing to fetch, so the progress dialog is closed.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the pending fields at once, then on the UI thread swaps the progress dialog for the
	 * info dialog filled from the stream metadata.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					// Show the dialog
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Fills the track info fields from a stream's status
	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;
		// Any metadata other than the instance returned by StreamMetadata.empty() fills the title
		// and the stream status summary.
		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			String nl = System.getProperty("line.separator");
			// The song title goes under the item title after two line separators; without one, the
			// item title is used alone.
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + nl + nl + metadata.getSongTitle() : item.title;
			// The summary lists online or offline status, current and unique listeners, peak and
			// maximum listeners and the bitrate, one per line.
			shoutcast =
					getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
							+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + nl
							+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + nl
							+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + nl
							+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False for a null URI or one equal to lastFailedStreamUri.
	 */
	private boolean isNewHtml(String sourceUri)
	{
		return ((sourceUri != null) && !sourceUri.equals(lastFailedStreamUri));
	}

	/**
	 * True only with a bound cache service, a non-empty file name and a file at the path that
	 * service reports for it.
	 */
	private static boolean isStoredFile(Radio257542 radio, String fileName)
	{
		return (radio.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(radio.audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * The framework keeps each dialog until removeDialog is called, so onCreateDialog builds its
	 * views once and onPrepareDialog refills them.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch, if any, and removes
				// the dialog so its next display is built again.
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				};
				progressDialog.setOnCancelListener(onCancelListener);
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Defaults to true when no TelephonyManager is available; otherwise any phone type except NONE
	 * counts as telephony.
	 */
	private boolean hasPhoneTelephony()
	{
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
		{
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before API 23 (M) settings writes need no grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Filled from the AutoPlayTrack extra; -1 means nothing to play.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Stores the display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Reconciles each cache entry of the playlist with storage and playback in the background, and
	 * returns whether anything changed so onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since every step reads state through it.
		 */
		Radio257542 radio;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = radio.playlist;
			boolean rc = false;
			if ((currentPlaylist != null) && (radio.audioCacheService != null))
			{
				// Storage and network state are read once, before the loop.
				boolean storageMounted = isExternalStorageMounted();
				boolean mobileConnected = NetworkState.isConnected();
				if (radio.audioService != null)
				{
					// Off this list, AudioItem.empty() stands in for the current item, so no row
					// is treated as current.
					boolean isSamePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = radio.playlist.size();
					// isCancelled is checked before each item, so the cancel in onStop ends the
					// loop early.
					for (int index = 0; (index < itemCount) && !isCancelled(); index++)
					{
						AudioItem item = radio.playlist.getItem(index);
						if (item != null)
						{
							String sourceUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// A flagged entry stays flagged only with storage mounted and its file
							// present; example: storage mounted and the file present for a
							// DOWNLOADED entry sets the flag and returns true.
							if (radio.audioCacheService.isCached(sourceUri))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(sourceUri);
								// A flagged entry stays flagged only with storage mounted and
								// its file present. A downloaded entry is flagged under the same
								// test, or reset to NONE.
								if (cacheItem.flagged)
								{
									boolean keep = storageMounted && isStoredFile(radio, cacheItem.fileName);
									if (!keep)
									{
										radio.audioCacheService.setItemFlag(sourceUri, false);
										rc = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean store = storageMounted && isStoredFile(radio, cacheItem.fileName);
									if (store)
									{
										radio.audioCacheService.setItemFlag(sourceUri, true);
									}
									else
									{
										radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
									}
									rc = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start a default download only when connected, and
								// never for live streams or items that cannot be downloaded.
								if (mobileConnected && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										radio.audioCacheService.downloadDefault(item.uri);
									}
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)))
								{
									// A PLAYING or STREAMING mark on any item that is not the
									// service's current item becomes STOPPED.
									if (!isSamePlaylist || !isCurrentItem)
									{
										radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.STOPPED);
										rc = true;
									}
								}
							}
							// The service's current item is marked STREAMING or PLAYING while
							// playing, or PAUSED while paused.
							if (isSamePlaylist && isCurrentItem)
							{
								if (radio.audioService.isPlaying())
								{
									boolean isStream = radio.audioService.isStreaming();
									if (isStream)
									{
										radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.PLAYING);
									}
									rc = true;
								}
								else if (radio.audioService.isPaused())
								{
									radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.PAUSED);
									rc = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the storage checks run; playback marks are
					// left unchanged.
					int itemCount = radio.playlist.size();
					for (int index = 0; (index < itemCount) && !isCancelled(); index++)
					{
						AudioItem item = radio.playlist.getItem(index);
						if (item != null)
						{
							String sourceUri = item.uri;
							if (radio.audioCacheService.isCached(sourceUri))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(sourceUri);
								if (cacheItem.flagged)
								{
									boolean keep = storageMounted && isStoredFile(radio, cacheItem.fileName);
									if (!keep)
									{
										radio.audioCacheService.setItemFlag(sourceUri, false);
										rc = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean store = storageMounted && isStoredFile(radio, cacheItem.fileName);
									if (store)
									{
										radio.audioCacheService.setItemFlag(sourceUri, true);
									}
									else
									{
										radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
									}
									rc = true;
								}
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}
			// Boxed as a Boolean, which onPostExecute casts back.
			return rc;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Rows are redrawn only if the task was not cancelled and something changed.
			if (!isCancelled() && (Boolean) result && (radio.recyclerView != null))
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
