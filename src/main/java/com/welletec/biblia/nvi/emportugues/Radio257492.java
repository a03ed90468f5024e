/*
 * Runs a radio playlist screen that lists the tracks of one playlist in a RecyclerView and drives
 * an AudioService bound in onStart and unbound in onStop, with its controls kept in step by local
 * broadcasts from that service. The playlist comes from a playlist manager service, which loads,
 * expands and saves it and reports back by broadcast; when the service already holds a playlist
 * that isSameAs the activity's, the activity adopts that same object, so cursor and mode changes
 * made on either side are seen by both. Row context menus lead to track info lookups, sharing,
 * cache downloads and setting a track as ringtone, notification or alarm sound. Setting a sound
 * can pass through a settings screen and a storage permission request, and the pending request is
 * held in two fields until it completes or is dropped. Transient screen state such as the track
 * info text, the status line and the refresh flags is written to the instance bundle and read back
 * in onCreate.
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

/**
 * The activity itself is the click listener for the player control views and for the adapter's row
 * clicks and row context menus, so every user action lands in onClick, onItemClick or
 * onContextItemSelected and is routed by view id or menu group id.
 */
public class Radio257492 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// ==============
	// Constants
	// ==============

	private static final String PLAYLIST_FILENAME = "Radio257492_playlist.json";

	/**
	 * Passed to loadIfNotMissing once the audio cache service connects.
	 */
	private static final String CACHE_FILENAME = "Radio257492_cache.dat";

	/**
	 * These ids go through showDialog, onCreateDialog and onPrepareDialog. Preparing
	 * PROGRESS_DIALOG_ID starts the track info lookup, and the lookup's result removes that dialog
	 * and shows TRACK_INFO_DIALOG_ID.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;

	// request code passed to startActivityForResult
	private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;

	// ==============
	// Member Variables
	// ==============

	private boolean retainingConfig;

	/**
	 * The activity's own playlist, null until it is built or loaded. It can be swapped for the
	 * service's instance or for the manager's current playlist, so other code must not hold on to
	 * an earlier reference.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Starting tint for the control icons and texts; applyToolbarColor overwrites it as soon as a
	 * theme or toolbar text color is known.
	 */
	private int iconColor = -536870913;

	// audio service interface
	private boolean serviceBound = false;
	/**
	 * Set before bindService is called so that a second onStart during a pending bind does not
	 * bind again; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Bridges the bound AudioService to this screen. Connecting reconciles the two playlists and
	 * then runs any auto-play that was waiting for the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and the service is read from serviceRef; the
			// null checks that follow cover the case where get() yields no service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// set initial controls
			syncPlayerUi();

			if (audioService != null) {
				// When the service is already paused on this playlist, the elapsed-time blinking
				// is resumed at once, without waiting for the next STATE_CHANGED broadcast.
				if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				// now that we have a service connection, make sure the playlist
				// we are using is the same one as the service is using
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given the activity's playlist
				// with auto-play off. If the two playlists match instead, the activity and its
				// adapter take over the service's object so the list shows the cursor that is
				// really playing; in any other case both are left as they are.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;  // reconcile with audio service playlist
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the launching intent wins over a general pending
				// auto-play, which starts at index 0. Both are cleared here, so a later reconnect
				// does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Audio Cache Service Interface
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheListener infoRequest;
	/**
	 * Connecting points the cache service at its current file and loads CACHE_FILENAME into it;
	 * disconnecting also drops infoRequest.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// make sure service uses the same cache file we do
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoRequest = null;
		}
	};

	// receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and nulls the field, so there is at most one registration per start.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// local broadcast
	private LocalBroadcastManager broadcastManager;

	// autoplay
	private int autoPlayTrack = -1;
	/**
	 * When true, refreshList or the service connection starts track 0 as soon as both the playlist
	 * and the service are available; it is cleared once that is acted on.
	 */
	private boolean autoPlayPending;

	// menu items
	private boolean canRefresh;
	/**
	 * Records a request to show the refresh spinner that came before the options menu existed;
	 * onCreateOptionsMenu shows the spinner and showRefreshAction clears the flag.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;

	// Ringtone Context Menu
	private int pendingRingtoneType = -1;
	/**
	 * These two fields carry a ringtone request across the settings screen, the rationale dialog
	 * and the permission callback. The type is 1, 2 or 3 and the item is a playlist index; -1 in
	 * either field means nothing is pending, and every outcome resets both.
	 */
	private int pendingItemId = -1;

	// Sync to service task
	private CacheSyncTask cacheSyncTask;

	// ==============
	// Lifecycle Methods
	// ==============

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// After the base setup, onCreate inflates the controls, wires the buttons and the list,
		// restores the saved state, reads the auto-play extra and then either asks the manager for
		// the playlist or builds it from resources.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257492_activity_title);

		// add the radio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if the field is still empty, and all three report to this
		// activity's onClick.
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

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// set up list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// restore activity state
		boolean backgroundSwatchCreated = false;
		// The keys read here mirror the ones written in onSaveInstanceState.
		// backgroundSwatchCreated is set when a track info request was still pending
		// (trackInfoItem was saved), and it later stops the playlist from being refreshed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				backgroundSwatchCreated = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Re-applying statusText makes the now-playing line survive a configuration change
			// even before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			canRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// are we supposed to play a certain track when the AudioService is ready?
		Intent newIntent = getIntent();
		if (newIntent != null) {
			// -1 means no track was requested; refreshList and the service connection only act on
			// values of 0 or more.
			autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
			newIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so nothing is started here. Otherwise the activity either asks the manager to
		// load the saved copy or builds a fixed playlist straight from the resource arrays.
		if (!Radio257492_PlaylistManager.isLoadingOrExpanding(this)) {

			// no playlist manager -- we need to load the playlist

			expandable = Playlist.isExpandable(this, R.array.Radio257492_track_types, R.array.Radio257492_track_files);
			if (expandable) {
				// playlist is expandable

				canRefresh = true;

				final long fdelta;
				// fdelta is sent as MAX_AGE_MILLISECS. It is 0 when the user was in the track info
				// flow, and otherwise 1000*60*60*24 = 86,400,000 ms, that is 24 hours.
				if (showingTrackInfo || backgroundSwatchCreated) {
					// user was looking at track info dialog, so don't refresh playlist
					fdelta = 0;
				}
				else {
					// don't refresh playlist unless it is 24 hours old
					fdelta = 1000*60*60*24;
				}

				loadPlaylist(fdelta);
			}
			else {
				// use default playlist

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The id is assigned twice, and the later assignment is the one that is built, so
				// the playlist's id is the class name, the same value expandPlaylist ends with.
				// refreshList then attaches the adapter and handles auto-play.
				expander.id = "Radio257492/radio_playlist_1550";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio257492_track_files, R.array.Radio257492_track_titles, R.array.Radio257492_track_descriptions, R.array.Radio257492_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			// playlist manager exists

			if (savedInstanceState == null) {
				// determine if we should allow playlist to be expanded
				expandable = canRefresh = Playlist.isExpandable(this, R.array.Radio257492_track_types, R.array.Radio257492_track_files);
			}

			// The refresh menu item shows a spinner while the manager works; if the menu is not
			// built yet, refreshPending holds the request.
			if (Radio257492_PlaylistManager.isExpanding(this)) {
				// manager is expanding the playlist so show animated refresh action icon

				showRefreshAction();
			}
		}

		// handle device volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// cache display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// use default icon color until the toolbar background is known
		applyToolbarColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start, so a player type changed elsewhere takes effect when the user
		// returns.
		playbackSource = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running. Player type 3 is the value
		// this screen sends the service in every request.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Registration is through LocalBroadcastManager, so only broadcasts sent inside this app
		// process are received. The filter lists the five service actions that
		// AudioServiceReceiver tells apart.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This only updates anything once the service is bound and playing this playlist; before
		// that, onServiceConnected does the sync.
		syncPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked. EXPANDED means the manager expanded the list
		// while this screen was away, so it is expanded again and the method returns. SAVED
		// triggers a load with the same 24-hour limit that onCreate uses.
		if (expandable) {
			AdManager.refresh();

			// see if playlist was expanded or saved since we last looked

			PlaylistStatus status = Radio257492_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// playlist was expanded -- expand it again so it's fresh

				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// playlist was expanded and saved -- reload it if it is more than a day old

				loadPlaylist(1000*60*60*24);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position and playlist cursor are written to the activity's preferences here, so
		// every exit path saves them.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable, and it is skipped while the manager is
		// itself saving or expanding.
		if (expandable && !Radio257492_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling with true lets CacheSyncTask stop between items, because its loops check
		// isCancelled.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset, so the next onStart binds again. audioService keeps its reference
		// until onDestroy.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Dropping these view references makes the next setTrackTitle and resetProgress find the
		// views again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {

		// A running info lookup is cancelled so its listener does not post dialog work to a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset of the track info dialog is read only while that dialog is showing;
		// otherwise the last stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", canRefresh);
		outState.putBoolean("PlaylistIsExpandable", expandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar and given an icon when it is enabled, and
		// removed from the menu otherwise.
		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only while refreshing is allowed; showRefreshAction and
		// hideRefreshAction do nothing to the menu when it is null. A spinner requested before the
		// menu existed is applied here.
		if (canRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean state = false;
		int id = item.getItemId();

		switch (id) {
			case R.id.share: {
				// The share text is built in order of preference. First comes the service's
				// now-playing text, unless it is the no_track placeholder, followed by the item's
				// uri when the item is remote. Next comes a description of the local playlist's
				// current item. The last fallback is the station name for stationIndex. For
				// example, now-playing text "Morning Show" on a remote item gives
				// listening_to("Morning Show"), a space, and that item's uri.
				String about = "";

				if (audioService != null && audioService.hasTrack()) {
					String stationName = audioService.getNowPlayingText();
					if (stationName != null && stationName.length() > 0 && !stationName.equals(getString(R.string.no_track))) {
						about = getString(R.string.listening_to, stationName);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (about.length() > 0) {
							about += " ";
						}
						about += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					about = describeItem(playlist.getCurrentItem());
				}

				if (about.length() == 0) {
					about = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, about);
				startActivity(intent);
				state = true;
				break;
			}
			// Stop is sent as a start request carrying the service's stop action, so it reaches
			// the service even when it is not bound.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				state = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				state = true;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					state = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					state = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					state = true;
				}
				break;
			}

			// The shuffle cases leave state false, so the item is also passed to the base class's
			// onOptionsItemSelected; no toast is shown because the message is null.
			case R.id.shuffle_mode_on: {
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			// The list position is saved first so that refreshList can scroll back to it when the
			// expanded playlist arrives.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				state = true;
				break;
			}
			default: {
				break;
			}
		}

		return state || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int textColor) {
		// -1 means the toolbar swatch gave no color. The control bar background is then left as it
		// is, and only the text color is applied.
		if (defaultColor != -1) {
			toolbarColor = defaultColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return sHelper.isReachable(this, "material");
	}

	@Override
	public String [] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257492_activity_title);
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		int viewId = view.getId();
		// The service is given this playlist before the play request, so play always starts from
		// this screen's list. The track index is the playlist's cursor, or 0 when there is no
		// playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
				intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// When the service is on another playlist, or is not bound, prev and next only move
			// the local cursor and redraw the rows; no playback starts. isPlayingThisPlaylist
			// being true guarantees audioService is not null here.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// the service is not playing this playlist, so move the local cursor
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// the service is not playing this playlist, so move the local cursor
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// The toggle reads the saved mode, so a mode stored in preferences wins over the
			// playlist's own field. SEQUENTIAL becomes SHUFFLE, and any other mode becomes
			// SEQUENTIAL.
			if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF. The modes then cycle OFF,
			// ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF: {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}

				default: {
					break;
				}
			}
		}
	}

	// ==============
	// Events and Callbacks
	// ==============

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every service broadcast is ignored unless the service is playing this screen's
			// playlist, so another screen's playback never changes these controls.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
				// get player state
				String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
				intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
				// throws for a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Playing: {
						syncPlayerUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					// After a stop the seek bar and time are reset and the title is blanked,
					// unless it already shows the no_track placeholder.
					case Stopped: {
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Paused: {
						updatePlayButtons(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}

				// Every state change redraws the rows so their play and pause markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text is updated even when the seek bar is missing; the seek bar only
				// receives the position when it exists.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					setTimeText(timeText);
				}
				else {
					int seekPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(seekPosition);
					setTimeText(timeText);
				}
			}
			else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track placeholder. While the service is stopped, a
				// real title that is already showing is replaced with an empty one. For example,
				// with the service stopped and "Song A" on screen, an incoming "Song B" leaves the
				// title blank.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
				// The error message replaces the title line, and statusText keeps it for the
				// instance state.
				String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// get data from the broadcast
			String action = intent.getAction();

			// sync is computed before playlist is replaced, so it compares the service's playlist
			// with the old one. It is true when the service had none or was on that same list. The
			// new playlist gets repeat OFF and the saved shuffle mode, inherits the service's
			// cursor, is shown and saved, and is then handed to the service.
			if ("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sync = false;
				if ((audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					sync = true;
				}

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode newPlaybackMode = getPlaybackMode();
				Playlist newPlaylist = Radio257492_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = newPlaybackMode;
					syncWithServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					if (sync) {
						// the service was using an older version of the playlist
						// (or hadn't started yet), so hand it the new one
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// create playlist by expanding source data

				expandPlaylist();
			}
			else if ("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, but without a save, because expandPlaylist already
				// asked the manager to save after expanding. The spinner is hidden even when no
				// playlist came back.
				boolean sync = false;
				if ((audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					sync = true;
				}

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode newPlaybackMode = getPlaybackMode();
				Playlist newPlaylist = Radio257492_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = newPlaybackMode;
					syncWithServicePlaylist(playlist);

					refreshList();

					if (sync) {
						// the service was using an older version of the playlist
						// (or hadn't started yet), so hand it the newly expanded one
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, which is to stop the spinner. The STATUS
				// extra must name a PlaylistStatus constant, or valueOf throws.
				String statusName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	// ==============
	// Helper Methods
	// ==============

	private void expandPlaylist() {

		// The manager is seeded with an empty playlist that carries the id, shuffle mode and
		// repeat mode, then receives the resource array ids, the file name and a
		// save-after-expanding flag. The expanded result comes back as a PLAYLIST_EXPANDED
		// broadcast, and the spinner stays up until then or until an ERROR_EXPANDING broadcast
		// arrives.
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257492_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio257492/radio_playlist_1550";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist emptyPlaylist = expander.build();
		Radio257492_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257492_track_files);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257492_track_titles);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257492_track_descriptions);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257492_track_types);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * The intent names only the file. The playlist itself is handed over through the manager's
	 * static current playlist, which is set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.action.SAVE", null, this, Radio257492_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio257492_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts from this request are handled by
	 * PlaylistManagerReceiver; the second one leads to expandPlaylist.
	 */
	private void loadPlaylist(long fdelta) {
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257492.PlaylistManager.action.LOAD", null, this, Radio257492_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", fdelta);
		startService(intent);
	}

	private static String getEventName() {
		// Lowercases "Radio" and appends a suffix, giving "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Creates the adapter once, on the first call, and afterwards only hands it the new playlist.
	 * It then restores the scroll position and, if the service is bound, carries out any pending
	 * auto-play.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		// try to set list adapter

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257492);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to last position
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// A requested track is played only when the service is stopped, or paused on a
			// different playlist, so playback of this same list is never interrupted. For example,
			// a service paused on this list skips the play, while a stopped service plays the
			// track. autoPlayTrack is cleared in both cases.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file shared under one fixed name, holding the shuffle and repeat modes.
	 * List position goes to the activity-private getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins. Without one, the mode comes from the playlist, then from the
	 * service, and finally defaults to SEQUENTIAL. For example, with no saved value, no playlist
	 * yet and a bound service in SHUFFLE, the result is SHUFFLE. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			// initialize shuffle mode from current playlist instance (if possible)
			// or from audio service if no playlist instance is available

			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void restoreListPosition() {
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Defaults to the top row when no position was saved yet.
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {

		if (layoutManager != null) {
			// save list view position

			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// save current playlist cursor and state

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {

		// True only when the service is bound, a playlist exists and the two playlists are the
		// same by isSameAs; most UI updates from the service are gated on it.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for writing system settings, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasCellularService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only an explicit
		// PHONE_TYPE_NONE returns false.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshAction() {

		// The menu item's action view is swapped for an indeterminate progress layout, which makes
		// the item show a spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else {
			// the menu is not ready yet, so show the action once it is
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshPending = false;
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is written only when the
	 * view reference was dropped (by onStop or playTrack), a position of -1 is shown as "0:00",
	 * and the progress loop is started one second later while playing.
	 */
	void syncPlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			// dynamically change the UI to match the current player state if the player is active
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getPosition();
				String timeText = "0:00";
				if (currentTime != -1) {
					timeText = TimeFormatter.format(currentTime);
				}
				setTimeText(timeText);
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// The pause button is shown only when the service is playing and is playing this playlist;
		// in every other case the play button is shown.
		boolean playable = false;

		if (isPlaying) {
			if (isPlayingThisPlaylist()) {
				playable = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playable) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playable) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String nowPlayingText) {
		// statusText is saved in the instance state so the title can be restored after a
		// configuration change.
		statusText = nowPlayingText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlayingText);
		}
	}

	private void setTimeText(String timeText) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private String getRingtoneTypeName(int type) {
		int stringId;
		// Maps a RingtoneManager type to its display name. Any other type throws, but
		// setAsRingtone only passes TYPE_RINGTONE, TYPE_ALARM or TYPE_NOTIFICATION.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(stringId);
	}

	/**
	 * The mode is applied to the service first, then to the local playlist, and is then stored
	 * under REPEAT_MODE. A null or empty message, as the options menu passes, means no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String fredMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		// set shared preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (fredMessage != null && fredMessage.length() > 0) {
			showToast(fredMessage);
		}
	}

	/**
	 * The mode is written to both the local playlist and the service's playlist, which may be the
	 * same object. It is stored under PLAYLIST_MODE, which getPlaybackMode reads first, so the
	 * choice persists across launches.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode newMode, String fredMessage) {

		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
		}

		// set shared preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (fredMessage != null && fredMessage.length() > 0) {
			showToast(fredMessage);
		}
	}

	/**
	 * One listener serves both buttons, so the caller tells them apart through the which argument;
	 * back or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * One Toast instance is kept and reused; each call replaces its text and shows it again.
	 */
	private void showToast(String fredMessage) {
		if (fredMessage != null && fredMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(fredMessage);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int textColor) {
		// this color is used for all the control icons and text

		if (textColor == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context color = ThemeUtils.getThemedContext(this, resId);
				textColor = ThemeUtils.getPrimaryColor(color);
				iconColor = textColor;
			}
		}
		else {
			iconColor = textColor;
		}

		blendedColor = iconColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context color = ThemeUtils.getThemedContext(this, theme);
			blendedColor = ThemeUtils.getSecondaryColor(color, iconColor);
		}

		ImageView view;

		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(iconColor);
		}

		TextView timeElapsedView = (TextView) findViewById(R.id.time_current);
		if (timeElapsedView != null) {
			timeElapsedView.setTextColor(iconColor);
		}

		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
	 * and phone service for the ringtone type. The first one that fails shows a toast and stops.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int itemId, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(itemId)) {
			item = playlist.getItem(itemId);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	// ==============
	// Required Interface Methods
	// ==============

	@Override
	public void onItemClick(int itemId) {
		// Negative ids are ignored.
		if (itemId < 0) return;

		playTrack(itemId);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId) {

		// The playlist index becomes the menu item id and the group id selects the action: 6 for
		// track info, 1 for ringtone (offered only with phone service), 2 for notification sound,
		// 3 for alarm sound and 4 for share. onContextItemSelected switches on the same numbers.
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu) {
				if (hasCellularService()) {
					menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}

			if (showNotificationMenu) {
				menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
				menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareContextMenu) {
				menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Items with no playlist index go straight to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// Setting trackInfoItem before showing the progress dialog matters, because
		// onPrepareDialog reads it to start the lookup.
		if (groupId == 6) {
			// track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					trackInfoItem = item;
					showDialog(PROGRESS_DIALOG_ID);
				}
			}
			return true;
		}

		Intent intent = null;
		boolean trackEvent = false;

		switch (groupId) {
			// Writing settings is checked first. If it is not allowed, the settings screen flow
			// runs and continues to the storage permission afterwards. The group numbers 1, 2 and
			// 3 also serve as the permission request codes that onRequestPermissionsResult maps
			// back to a ringtone type.
			case 1: // set audio track as phone ringtone
			{
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}

			case 2: // set audio track as notification sound
			{
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}

			case 3: // set audio track as alarm sound
			{
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}

			// Share text for one row uses describeItem, whose result is wrapped in listening_to;
			// the station name fallback applies if that text were empty.
			case 4:  // share url of audio track to other apps
			{
				if (showShareContextMenu) {
					Intent share = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String about = describeItem(item);
							if (about.length() == 0) {
								about = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, about);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null) {
						startActivity(share);
					}
				}
				break;
			}

			case 11: // download and play item
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// A PLAY intent for the chosen track, this playlist's id, the manager
						// prefix, the title and a pending reload of the playlist is wrapped in a
						// PendingIntent for the cache service to fire once the download finishes.
						// The platform treats PendingIntents as the same when their intents match
						// and their request codes are equal, and the extras do not count in that
						// match, so with flags 0 a fresh request code from IdGenerator.next() is
						// what keeps each download's PLAY intent and extras separate.
						int requestCode = IdGenerator.next();
						Playlist thisPlaylist = playlist;
						String defaultTitle = item.title;

						Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
						if (thisPlaylist != null) {
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257492_PlaylistManager.getPrefix());
						if (defaultTitle != null && !defaultTitle.isEmpty()) {
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", defaultTitle);
						}

						Intent loadIntent = Radio257492_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent with AUTOPLAY set and the PendingIntent
							// attached.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, pendingIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							trackEvent = true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: // download item
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Without a bound cache service, the download is sent as an intent that is
						// started after the switch; AUTOPLAY false means the file is only cached.
						if (audioCacheService == null) {
							intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
						}
						else {
							audioCacheService.downloadDefault(item.uri);
						}
					}
				}
				break;
			}

			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}

			case 14:
			case 15: {
				playTrack(itemId);
				trackEvent = true;
				break;
			}

			case 16: // pause
			{
				// Pause and stop apply only when the service is playing this playlist and the row
				// is its current track; otherwise no intent is built and nothing is sent.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				break;
			}

			case 17: // stop
			{
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				break;
			}

			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track, playback is stopped before the cached size is reset
					// to 0. For any other row, only the size is reset, and only when the cache
					// service is bound. The rows are redrawn when either change happened.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: // delete item from cache
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri);
						}
						else {
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(menuItem);
			}
		}

		// The cases above only set intent; it is started once here.
		if (intent != null) {
			startService(intent);
		}

		if (trackEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Builds "title (artist, album, year)" using only the parts present, adds the uri for remote
	 * items and wraps the whole in listening_to. For example, title "Hymn", artist "Choir", no
	 * album and year "1999" gives "Hymn (Choir, 1999)". With no title the uri is used, and a null
	 * item gives listening_to of an empty string.
	 */
	private String describeItem(AudioItem item) {
		String about = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + item.artist;
						if (hasAlbum) {
							details = details + ", " + item.album;
						}
						if (hasYear) {
							details = details + ", " + item.year;
						}
					}
					else if (hasAlbum) {
						details = details + item.album;
						if (hasYear) {
							details = details + ", " + item.year;
						}
					}
					else if (hasYear) {
						details = details + item.year;
					}
					title = details + ")";
				}

				if (item.isRemote()) {
					about = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					about = title;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					about = item.uri;
				}
			}
		}

		about = getString(R.string.listening_to, about);
		return about;
	}

	private void playTrack(int itemId) {

		// The local cursor moves even when nothing ends up playing.
		if (playlist != null) {
			// save the index of the current song.

			playlist.setCurrentIndex(itemId);
		}

		AudioItem item = null;
		// The item is taken from the adapter, so nothing plays before refreshList has attached one
		// or when the adapter returns no item for that index.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(itemId);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemId);

			startService(intent);

			// Clearing the title view makes the next syncPlayerUi write the new track's title.
			// Without a binding, the play intent is also used to bind, and onServiceConnected then
			// syncs the UI.
			trackTitleView = null;

			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * The pending fields are set first because the dialog, the permission callback and the granted
	 * branch all read them. Without storage permission the user either sees a rationale dialog or
	 * gets the system request directly, with the type as request code. With permission already
	 * granted, the sound is set at once and the pending fields are cleared.
	 */
	private void requestRingtonePermission(int type, int itemId) {
		pendingRingtoneType = type;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio257492.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
										break;
									}

									default:
									case Dialog.BUTTON_NEGATIVE: {
										pendingRingtoneType = -1;
										pendingItemId = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemId = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			switch (type) {
				case 1:
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Confirming opens the system screen for this app's write-settings permission. Its result
	 * returns to onActivityResult under WRITE_SETTINGS_PERMISSION_CODE, which is 50 and cannot
	 * collide with the request codes 1 to 3.
	 */
	private void requestWriteSettingsPermission(int type, int itemId) {
		pendingRingtoneType = type;
		pendingItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
								break;
							}

							default:
							case Dialog.BUTTON_NEGATIVE: {
								pendingRingtoneType = -1;
								pendingItemId = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_CODE: {
				// Returning from the settings screen re-checks the permission. If it is now
				// granted, the stored request moves on to the storage permission step; otherwise
				// it is dropped.
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingItemId != -1) {
						requestRingtonePermission(pendingRingtoneType, pendingItemId);
					}
				}
				else {
					pendingRingtoneType = -1;
					pendingItemId = -1;
				}
				break;
			}

			default: {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 map back to the ringtone, notification and alarm types. A
		// denial or an empty result does nothing, and the pending request is cleared afterwards
		// for every code, including those passed to the base class.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	// ==============
	// Dialogs
	// ==============

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset. Both OK and cancel clear
				// showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case PROGRESS_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog creates and prepares it again and starts a fresh lookup.
						// Nothing happens if no lookup is running.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				// Each field is shown as a heading, a line and a text that are all visible when
				// the text is non-empty and all GONE otherwise. An empty title is replaced by the
				// track_has_no_title string instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String text = trackInfoTitle;
						if (text == null || text.length() == 0) {
							text = getString(R.string.track_has_no_title);
						}
						titleText.setText(text);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					String text = trackInfoArtist;
					if (text != null && text.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(text);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					text = trackInfoAlbum;
					if (text != null && text.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(text);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					text = trackInfoYear;
					if (text != null && text.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(text);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					text = trackInfoShoutcast;
					if (text != null && text.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(text);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					text = trackInfoDescription;
					if (text != null && text.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(text);
							descriptionText.setVisibility(View.VISIBLE);

							// restore the scroll position once the text is laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the new text has been laid
							// out; an offset applied earlier would be clamped against the old
							// content height.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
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
				}
				break;
			}

			case PROGRESS_DIALOG_ID: {
				// The lookup starts here, each time the progress dialog is shown. A live stream is
				// queried unless its uri equals lastFailedStreamUri, in which case empty metadata
				// is shown at once. Null metadata from a query records the uri, so the next
				// request for that stream skips the query.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							trackInfoItem = item;

							StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(StreamMetadata metadata) {
									if (metadata == null) {
										// remember the stream so it is not queried again
										lastFailedStreamUri = item.uri;
									}
									showTrackInfo(item, metadata);
								}
							});
							infoTask = task;
							task.execute(new String[]{item.uri});
							return;
						}

						// the stream could not be queried before, so show what we have
						showTrackInfo(item, StreamMetadata.empty());
						return;
					}

					trackInfoItem = item;

					// The listener may run off the main thread, so it clears the task state and
					// posts the dialog work to handler. The title and description come from the
					// playlist item, while artist, album and year come from the lookup.
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG_ID);
										trackInfoTitle = item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						infoTask = task;

						try {
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The asset path joins the playlist folder and the item's uri. For
							// example, folder "audio" with uri "track1.mp3" gives
							// "audio/track1.mp3", and a null or empty folder leaves "track1.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException ex) {
							ex.printStackTrace();

							infoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
							return;
						}
					}

					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
					infoTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				// With no item, for example after the lookup was cancelled, the progress dialog is
				// removed on the next main-loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG_ID);
						}
					});
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	// makes the given playlist continue where the audio service's copy of it is
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist does not match the activity's, newPlaylist must be the same
		// list as the service's or the method returns and leaves the service untouched. The cursor
		// then follows the service, searching newPlaylist by item and then by uri when the
		// service's cursor no longer points at its current item. The service's playback state is
		// copied, and the service is handed newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Clears the request state at once and posts the dialog swap to handler, so it may be called
	 * from any thread. The scroll offset is reset so the new dialog opens at the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastText;
		// Metadata is compared by reference with StreamMetadata.empty(), so only the shared empty
		// instance and null count as no data. With data, a song title is appended after two line
		// separators; for example, "Radio One" and "Track X" become "Radio One", two line breaks,
		// "Track X". The status block lists online state, listeners, peak, maximum and bitrate on
		// separate lines.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String ln = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + ln + ln + metadata.getSongTitle() : item.title;

			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ln
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + ln
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + ln
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + ln
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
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
	 * True for any non-null uri other than the last stream whose query failed; a null uri gives
	 * false.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastFailedStreamUri);
	}

	/**
	 * The file path comes from the cache service, so this is false whenever that service is not
	 * bound, or the name is null or empty.
	 */
	private boolean isCachedFileOnDisk(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getItemPath(filename)).exists();
	}

	private void startBlinking() {
		if (timerRunner != null) {
			timerRunner.start();
		}
	}

	/**
	 * The time view is forced back to visible so blinking cannot stop while the text is hidden.
	 */
	private void stopBlinking() {
		if (timerRunner != null && timeCurrentView != null) {
			timerRunner.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again when onStop has dropped it, then reset to 0 with the time
	 * set to "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Walks the playlist and reconciles each cache entry with the files on disk and with the
	 * player, returning whether anything changed. activity must be set before execute, since every
	 * step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257492 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] arguments) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageMounted = isExternalStorageMounted();
				boolean autoCache = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in for the
					// current one, so no row counts as the player's current audio.
					AudioItem currentAudio = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();  // service player cursor

					int playlistLength = activity.playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						boolean isCurrentAudio = item.isSameAs(currentAudio);  // player cursor
						if (activity.audioCacheService.isCached(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// update cache status of any item that has been removed from the cache since we last checked

							if (cacheItem.flagged) {
								// With storage unmounted, exists is always false, so pinned items have their
								// flag cleared.
								boolean exists = storageMounted && activity.isCachedFileOnDisk(cacheItem.fileName);
								if (!exists) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = storageMounted && activity.isCachedFileOnDisk(cacheItem.fileName);
								if (exists) {
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							// queue any uri's that appear in the playlist that are non-local and not queued for download yet

							if (autoCache && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadDefault(item.uri);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!isCurrent || !isCurrentAudio)) {
								// item is not player's current audio

								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item's cache state follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped player leaves the entry
						// unchanged and does not count as a change.
						if (isCurrent && isCurrentAudio) {
							// translate player status into cache status

							CacheItem.CacheState newStatus;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newStatus = CacheItem.CacheState.STREAMING;
								}
								else {
									newStatus = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newStatus = CacheItem.CacheState.PAUSED;
							}

							activity.audioCacheService.setItemStatus(uri, newStatus);
							changed = true;
						}
					}
				}
				else {
					// update cache flags after media service has been stopped

					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						if (activity.audioCacheService.isCached(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							if (cacheItem.flagged) {
								boolean exists = storageMounted && activity.isCachedFileOnDisk(cacheItem.fileName);
								if (exists) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean exists = storageMounted && activity.isCachedFileOnDisk(cacheItem.fileName);
								if (exists) {
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object retval) {
			// The rows are redrawn only when the task finished uncancelled and reported a change.
			Boolean changed = (Boolean) retval;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Created when the activity is constructed, on that thread, so runnables posted by the info
	 * task listeners run there and can touch the dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Flips on each Blinker run, so the time text alternates between visible and invisible.
	 */
	private boolean blinkOn = false;

	// blinks the elapsed time while playback is paused
	private Blinker timerRunner = new Blinker(new Runnable() {
		@Override
		public final void run() {

			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time, then re-posts itself 1000 ms later while the service is
	 * playing; the chain ends on the first run after playback stops. A position of -1 is shown as
	 * "0:00". syncPlayerUi starts the chain.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				int curPos = audioService.getPosition();
				if (curPos != -1) {
					seekBar.setProgress(curPos);
					String timeText = TimeFormatter.format(curPos);
					setTimeText(timeText);
				}
				else {
					seekBar.setProgress(curPos);
					setTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				int curPos = audioService.getPosition();
				if (curPos != -1) {
					String timeText = TimeFormatter.format(curPos);
					setTimeText(timeText);
				}
				else {
					setTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	private static boolean sFirstRun = true;
	/**
	 * Static, so it is shared by every instance of this activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static ParentChecker sHelper = new ParentChecker();

	/**
	 * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
	 * first start.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	private int toolbarColor;
	/**
	 * Derived from iconColor in applyToolbarColor.
	 */
	private int blendedColor = -536870913;

	// playlist activity fields
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * True when the track resources can be expanded by the manager. It gates the refresh action,
	 * the save in onStop and the status check in onRestart, and it is kept across configuration
	 * changes.
	 */
	private boolean expandable;

	private TextView trackTitleView;
	private TextView timeCurrentView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Toast toast = null;

	/**
	 * Filled just before the track info dialog is shown, saved in the instance state and read by
	 * onPrepareDialog to fill the dialog's fields.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// track info request state
	AudioItem trackInfoItem;
	/**
	 * The running lookup; the progress dialog's cancel listener and onDestroy cancel it, and every
	 * completion path sets it back to null.
	 */
	TrackInfoTask infoTask;
	boolean showingTrackInfo;
	/**
	 * Saved under "LastBad7Html". volatile makes a write from a lookup callback's thread visible
	 * to the main thread.
	 */
	volatile String lastFailedStreamUri;

	// saved whenever updating currently playing title textbox, so it can be restored on configuration changes
	private String statusText;

	/**
	 * These flags decide which context menu and toolbar entries exist, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareContextMenu = false;
	private boolean showShareOption = false;

	/**
	 * Passed to StationNames.getName for the fallback share text.
	 */
	int stationIndex = -1;
}
