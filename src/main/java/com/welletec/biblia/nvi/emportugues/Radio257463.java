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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own item-click and context-menu listener, which is why refreshPlaylistView passes
 * this activity to PlaylistAdapter three times, alongside the playlist and the row layout.
 */
public class Radio257463 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Keys in the file returned by getAudioPreferences. PLAYLIST_MODE holds a ShuffleMode constant
	 * name that resolvePlayMode reads first, and setRepeatMode writes REPEAT_MODE.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys in the activity's own getPreferences file, written together by saveListPosition;
	 * restoreListPosition reads back only the list index.
	 */
	private static final String STATE_ACTUAL_LIST_INDEX = "listIndex";
	private static final String STATE_ACTUAL_PLAYER_STATE = "playerState";
	private static final String STATE_ACTUAL_TRACK_NUMBER = "currentTrack";

	/**
	 * Every playlist manager request from this screen uses this one name: load, expand-and-save,
	 * save, and the load intent built for cached playback. All of them therefore read and write
	 * the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio257463_playlist.json";

	/**
	 * These codes have three roles. They are stored in pendingRingtoneType, they are the request
	 * code given to ActivityCompat.requestPermissions, and the switches in
	 * setRingtoneWithPermission and onRequestPermissionsResult map them to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;

	/**
	 * Context menu group ids. Each entry is added with the list position as its item id, so
	 * onContextItemSelected picks the action from getGroupId() and the track from getItemId().
	 */
	private static final int TRACK_RINGTONE = Menu.FIRST;
	private static final int TRACK_NOTIFICATION = Menu.FIRST + 1;
	private static final int TRACK_ALARM = Menu.FIRST + 2;
	private static final int TRACK_INFO = Menu.FIRST + 5;
	private static final int TRACK_SHARE = Menu.FIRST + 3;
	private static final int TRACK_PLAY_CACHED = Menu.FIRST + 10;
	private static final int TRACK_CACHE = Menu.FIRST + 11;
	private static final int TRACK_REMOVE_FROM_CACHE = Menu.FIRST + 12;
	private static final int TRACK_ADD_TO_QUEUE = Menu.FIRST + 13;
	private static final int TRACK_INSERT_INTO_QUEUE = Menu.FIRST + 14;
	private static final int TRACK_PAUSE = Menu.FIRST + 15;
	private static final int TRACK_STOP = Menu.FIRST + 16;
	private static final int TRACK_REMOVE_FROM_QUEUE = Menu.FIRST + 17;
	private static final int TRACK_DELETE = Menu.FIRST + 18;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
	 * DIALOG_GETTING_TRACK_INFO starts the lookup, and DIALOG_TRACK_INFO shows the result.
	 */
	static private final int DIALOG_TRACK_INFO = 2;
	static private final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * when onActivityResult sees this code it resumes the parked ringtone request.
	 */
	static private final int WRITE_SETTINGS_REQUEST = 50;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this screen shares one checker, which isParentReachable
	 * queries.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Filled in by audioConnection when the bind completes and cleared in onDestroy; most playback
	 * actions do nothing while it is null.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop unbinds. onStart checks it so that a bind already
	 * in progress, such as one started by playTrackAt, is not repeated.
	 */
	private boolean bindPending = false;
	/**
	 * Set by cacheConnection. While it is null, cache actions are sent as intents to
	 * AudioCacheService instead of direct calls.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track-info dialog should be on screen. It is saved in the bundle so
	 * onPrepareDialog refills the dialog after recreation, and onCreate also checks it to choose
	 * the playlist load age.
	 */
	boolean showingTrackInfo;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Asks for track 0 to start once the service is bound and the playlist is shown;
	 * refreshPlaylistView and audioConnection clear it after acting on it.
	 */
	private boolean autoPlayPending;
	/**
	 * A ringtone request held while the user visits the write-settings screen or a permission
	 * prompt: the type code (one of the *_PERMISSION_REQUEST values) and the list position. -1 in
	 * both means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is absent so it can
	 * be saved and restored, and it is compared with R.string.no_track when playback stops.
	 */
	private String statusText;
	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener pendingAd;
	/**
	 * Created on first use by showToast and reused after that.
	 */
	private Toast toast = null;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Whether the playlist goes through the playlist manager (load, expand, save) rather than
	 * being built directly from resources; it is saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * State of the track-info feature: the running lookup task, the item being looked up, and the
	 * texts and scroll offset that the info dialog shows. Everything except the task is written to
	 * the saved-state bundle, so a dialog that was open during a rotation comes back with the same
	 * content.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	/**
	 * Passed to StationNames.getName to build the fallback share text when no track description is
	 * available.
	 */
	int selectedIndex = -1;
	/**
	 * Stream URI whose metadata lookup last returned null. isNotLastError compares against it so
	 * the same stream is not queried again, and it survives recreation under the "LastBad7Html"
	 * key. It is declared volatile and is also written from the stream lookup's listener.
	 */
	volatile String lastFailedStreamUri;
	/**
	 * refreshNeeded keeps the refresh entry in the options menu. refreshAnimating records that a
	 * spinner was requested before the menu item existed. refreshMenuItem is the entry captured in
	 * onCreateOptionsMenu.
	 */
	private boolean refreshNeeded;
	private boolean refreshAnimating;
	private MenuItem refreshMenuItem;
	private int toolbarColor;
	/**
	 * Replaced by applyToolbarColor; toolbarTint is the color applied to the control icons and
	 * texts.
	 */
	private int toolbarTint = -536870913;
	private int toolbarSwatch = -536870913;
	/**
	 * Views are looked up lazily by the methods that use them. onStop resets trackTitleView and
	 * seekBar to null so the next use looks them up again.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	/**
	 * These flags gate the ringtone, notification, alarm and share context-menu entries and their
	 * handlers; shareVisible decides whether the share options item stays in the menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	/**
	 * Visibility phase that the blinker toggles on each tick.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the main
	 * thread, where views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent.
	 * audioConnection or refreshPlaylistView uses it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257463_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The body is empty and does not call super, so the inherited reaction to the user leaving the
	 * screen is skipped.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * Runs the base handling first, then loads an ad into contentAdLayout, the same container
	 * onCreate fills.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	/**
	 * Both buttons get the same click listener, so each caller's listener must switch on the which
	 * argument. The separate cancel listener handles back presses and outside touches, which do
	 * not report a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Static so the background CacheSyncTask can call it without touching the activity.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Makes the service use the given playlist while keeping the track it is on. Nothing happens
	 * if the service or the playlist is null. When the service already holds a playlist that does
	 * not match this.playlist, the current track is carried over only if that playlist isSameAs
	 * the new one; otherwise the method returns early and leaves the service untouched.
	 */
	private void syncPlaylistWithService(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// The service's own index is used only while it still points at the item being
					// played; otherwise the new list is searched by item, then by URI. Example:
					// the service index is 4 but its current item now sits at position 2 of the
					// new list, so indexOf yields 2 and that becomes the current index.
					int trackIndex = servicePlaylist.getCurrentIndex();

					if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							trackIndex = playlist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one past the end, leaves the new list's current index
					// unchanged.
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied from the service whenever the service had a
				// playlist, even when that playlist already matched.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Looks the view up only once; if the layout has no time_current view, the text is dropped
	 * silently.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Stores the title in statusText before touching the view, so the value is kept for saving
	 * even when no track_title view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Starts playback of one row. The current index changes first, even if nothing is played
	 * afterwards. Play is requested only when the adapter returns an item and the service is
	 * bound. The service receives the playlist with auto-play off, and a play intent carrying the
	 * index is sent through startService.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent startIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
				startService(startIntent);
				// updatePlayerUi fetches the now-playing text only while trackTitleView is null,
				// so clearing it here makes the next update read the new title.
				trackTitleView = null;
				// If the binding was lost, it is rebuilt and the UI update waits for
				// onServiceConnected; otherwise the controls are refreshed at once.
				if (!serviceBound) {
					bindPending = true;
					bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	@Override
	public void onItemClick(int listPosition) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (listPosition < 0) {
			return;
		}
		playTrackAt(listPosition);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Only the write-settings screen is handled here. On return, permission is checked again with
	 * canWriteSettings rather than taken from resultCode. If access is granted and a request is
	 * parked, it moves on to the storage permission step; otherwise the parked request is dropped.
	 * The base class still receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST:
				if (canWriteSettings()) {
					if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
						setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play needs a bound service. The index sent is the playlist's current one, or 0 when
			// there is no playlist, together with player type 3.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, previous and next are forwarded to
				// it. Otherwise only the local cursor moves and the list is redrawn; no audio
				// starts.
				if (isPlayingThisPlaylist()) {
					Intent startIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent startIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// resolvePlayMode prefers the saved preference, so the toggle flips the stored
				// mode even if the playlist object carries a different one.
				if (resolvePlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
				// mode reads as OFF, so a tap moves to ONE_TRACK, which setRepeatMode still stores
				// in preferences and sends to the service.
				switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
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

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
		// Positions outside the playlist get no entries at all. The track info entry needs a
		// non-null item, and the ringtone entry also needs a phone radio according to
		// hasTelephony.
		if ((playlist != null) && (playlist.isValidIndex(listPosition))) {
			AudioItem item = playlist.getItem(listPosition);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, listPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(TRACK_RINGTONE, listPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(TRACK_NOTIFICATION, listPosition, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(TRACK_ALARM, listPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(TRACK_SHARE, listPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position; -1 marks entries this screen did not create, and those
		// go to the base class.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case TRACK_RINGTONE:
				// The three sound types follow the same flow. With write-settings access the
				// storage permission step runs at once; without it, the user is first asked to
				// grant write-settings access and the request is parked.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
					}
				}
				break;
			case TRACK_NOTIFICATION:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
					}
				}
				break;
			case TRACK_ALARM:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(ALARM_SOUND_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, index);
					}
				}
				break;
			case TRACK_CACHE:
				// Only downloadable items that are not live streams are cached. A bound cache
				// service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY false
				// starts the cache service.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent(
									"com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						} else {
							cacheService.downloadDefault(audioItem.uri);
						}
					}
				}
				break;
			case TRACK_REMOVE_FROM_CACHE:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case TRACK_PLAY_CACHED:
				// Downloads the track and has it played once the download is done. The play
				// request is wrapped in a PendingIntent for AudioService. It carries the index,
				// the playlist id, the manager prefix, an optional title, and a second
				// PendingIntent that reloads PLAYLIST_FILENAME through the playlist manager, so
				// the service can rebuild the playlist when the download finishes.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents that differ only in their extras and share a request code
						// would be treated as the same one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
								null, this, AudioService.class);

						intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
						intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						intent.putExtra(
								"com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257463_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
						}
						Intent loadIntent = Radio257463_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
						intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

						// A null PendingIntent shows an error toast instead of starting the
						// download.
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case TRACK_DELETE:
				// Deletion goes straight to the bound cache service, or through a DELETE intent
				// when the service is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent(
									"com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			// Both queue actions start the chosen track right away through playTrackAt.
			case TRACK_ADD_TO_QUEUE:
			case TRACK_INSERT_INTO_QUEUE:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case TRACK_REMOVE_FROM_QUEUE:
				// If the row is the track the service is playing from this playlist, playback
				// stops first. In both branches the cached size is set to 0 only when the cache
				// service is bound, and the list is redrawn only when something changed.
				if ((audioService != null) && (playlist != null)) {
					boolean updated = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(index), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(index), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case TRACK_PAUSE:
				// Pause and stop apply only when the row is the current track of the playlist the
				// service holds; for any other row the menu action does nothing.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case TRACK_STOP:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case TRACK_SHARE:
				// The share text comes from describeItem; if it is empty, the station name for
				// selectedIndex is used instead. A missing playlist or item shows a toast and
				// starts nothing.
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String trackInfo = describeItem(audioItem);

							if (trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to,
										StationNames.getName(this, selectedIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Parks the request before showing the dialog, because the user leaves for the system screen
	 * and onActivityResult needs the type and position to continue. OK opens the write-settings
	 * page for this package. The cancel button, any other button and a dismissal all clear the
	 * parked request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRingtoneType = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257463_activity_title);

		//панель управления воспроизведением внизу на телефоне
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The playback controls live in a ViewStub filled with radio_controls. NO_ID makes the
		// inflated root keep the id from its own layout, and if inflation yields nothing the stub
		// is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control button is found once and wired to onClick; buttons missing from the layout
		// are skipped.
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

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must provide R.id.recycler, since it is dereferenced here and in many
		// handlers without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// true when a track info dialog was showing or being fetched before the restart
		boolean trackInfoPending;
		// Restores what onSaveInstanceState wrote, under the same keys. A saved item that was
		// still being looked up also counts as pending. The playlist load below then passes a
		// maximum age of 0 rather than one day, and onPrepareDialog can restart the lookup when
		// the dialog is restored.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// There are three paths. If the playlist manager is idle and the track resources are
		// expandable, a load request is sent and the playlist arrives later through
		// PlaylistManagerReceiver. If they are not expandable, the playlist is built here from the
		// resource arrays and shown at once. If the manager is already busy, the screen only waits
		// for its outcome.
		if (!Radio257463_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257463_track_types, R.array.Radio257463_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A saved playlist up to one day old is normally accepted; when a track-info
				// dialog was showing or pending, 0 is passed as the maximum age instead.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				// expandPlaylist uses the same id, so both ways of building the playlist produce
				// playlists with this id.
				playlistExpander.id = "Radio257463/radio_playlist_1529";
				playlistExpander = playlistExpander.withResources(this,
						R.array.Radio257463_track_files,
						R.array.Radio257463_track_titles,
						R.array.Radio257463_track_descriptions,
						R.array.Radio257463_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = resolvePlayMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation the flags came from the bundle. On a fresh start they are
			// recomputed, and a running expansion gets its spinner back.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Radio257463_track_types, R.array.Radio257463_track_files);
			}
			if (Radio257463_PlaylistManager.isExpanding(this)) {
				showRefreshMenuItem();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 means no tile color, so applyToolbarColor falls back to the toolbar theme's primary
		// color.
		applyToolbarColor(-1);
	}

	/**
	 * Binds to AudioService with a START action and player type 3, unless it is already bound or
	 * binding; BIND_AUTO_CREATE creates the service if needed. Each local receiver is registered
	 * only when its field is null, which matches the unregister-and-null in onStop, so each one is
	 * registered once per start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!bindPending)) {
			bindPending = true;
			Intent startIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Does nothing until the bind completes; onServiceConnected then calls it again.
		updatePlayerUi();
	}

	/**
	 * Second step of the ringtone flow: it makes sure storage write permission is granted, then
	 * starts the setter. The request is parked first because the permission prompt and its
	 * rationale dialog answer asynchronously. When permission is already granted, the type code is
	 * mapped to a RingtoneManager type and the parked values are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		pendingRingtoneType = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system advises showing a rationale, the request is made only after the user
			// confirms the dialog; otherwise the system prompt appears directly. Both paths end in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the parked code as the request code, so
										// onRequestPermissionsResult can tell which sound type was
										// requested.
										ActivityCompat.requestPermissions(Radio257463.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
									default:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_PERMISSION_REQUEST:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_PERMISSION_REQUEST:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Uses the position parked by setRingtoneWithPermission. An empty grantResults array, as when
	 * the prompt is interrupted, counts as a denial. The parked request is cleared whatever the
	 * outcome, including for unrelated codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * A null telephony manager counts as having a phone; otherwise only PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return hasPhone;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, not a live stream, and, for the ringtone type only, a phone radio. The first failure
	 * shows a toast and stops. Notification and alarm sounds may be set on devices without
	 * telephony. On success SetRingtoneService is started with the item, the playlist folder and
	 * the type.
	 */
	private void startSetRingtone(int itemIndex, int ringtoneType) {
		if ((!isExternalStorageMounted())) {
			int stringId = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(stringId, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			int stringId = R.string.error_no_playlist;
			Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(itemIndex)) {
			item = playlist.getItem(itemIndex);
		}

		if (item == null) {
			int stringId = R.string.error_could_not_get_selected_item;
			Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			int stringId = R.string.unable_to_set_live_stream;
			Toast.makeText(this, getString(stringId, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony()) {
			if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				int stringId = R.string.unable_to_set_ringtone_on_wifi;
				Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
				return;
			}
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Turns a RingtoneManager type into a display name for error messages; any other value throws
	 * IllegalArgumentException. Callers in this class pass only TYPE_RINGTONE, TYPE_NOTIFICATION
	 * or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringType = 0;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringType = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringType = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringType = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringType);
	}

	/**
	 * On connect, the service object is taken from the ServiceBinder. setCurrentFile is then
	 * called with a shared file name, followed by loadIfNotMissing with this screen's own file
	 * name, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Radio257463_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingAd = null;
		}
	};


	/**
	 * Reconciles the screen with the service each time the bind completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// The UI refresh and the paused-state blinking run before the playlist checks, which
			// return early when no playlist exists yet.
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}
			if ((playlist == null) || (audioService == null)) {
				return;
			}
			// A service with no playlist, or an empty one, receives this screen's playlist. A
			// service that already holds the same playlist keeps it, and the screen adopts the
			// service's instance, so the list shows the index and state actually being played. A
			// service holding some other playlist is left alone.
			Playlist servicePlaylist = audioService.getPlaylist();
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else if (playlist.isSameAs(servicePlaylist)) {
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}
			// An explicit track from the launching intent takes priority over the generic
			// auto-play request; both are cleared so auto-play happens once.
			if (autoPlayTrack >= 0) {
				playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				playTrackAt(0);
				autoPlayPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Refreshes the title, elapsed time and buttons, but only when the service holds this
	 * playlist. A position of -1, or a service with no track, shows "0:00". While audio plays,
	 * progressUpdater is posted one second ahead and keeps rescheduling itself.
	 */
	void updatePlayerUi() {
		if (audioService == null) return;
		if (isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is read from the service only after the view reference has been
				// cleared, as playTrackAt and onStop do.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String label = "0:00";

				if (position != -1) {
					label = TimeFormatter.format(position);
				}
				setTimeText(label);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Toggles the elapsed-time label between visible and invisible on each tick. It starts when
	 * playback pauses and stops, with the label forced visible, on any other state.
	 */
	private Blinker blinker = new Blinker(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(
								titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
						titleBlinkOn = !titleBlinkOn;
					}
				}
			});
	/**
	 * Shows the service position once per second while it plays, using the seek bar when one was
	 * found and otherwise only the time label. A position of -1 is shown as "0:00". Rescheduling
	 * stops as soon as the service reports it is not playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Called once per id until removeDialog; later showDialog calls reuse the same dialog and run
	 * only onPrepareDialog again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Context context = this;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(context)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing with OK or by cancelling clears the flag, so the dialog
								// is not rebuilt after a rotation.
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(context);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the lookup and removes the dialog, so the next request builds
				// a fresh one; nothing happens here if no task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog, including when the framework restores managed dialogs after
	 * recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Five sections follow the same rule: the heading, divider line and text become
				// visible only when the value is non-null and non-empty; otherwise all three are
				// GONE. A missing title shows the track_has_no_title text instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll offset is applied in a posted runnable, after the text
							// has been laid out, so a restored dialog returns to the position
							// saved before rotation.
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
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
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Preparing the progress dialog is what starts the lookup. With no item to look
				// up, the dialog is removed and an alert is shown from a posted runnable, so the
				// change runs after the current showDialog call has finished.
				if (trackInfoItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								new AlertDialog.Builder(Radio257463.this).setMessage(
										"Unable to get track info for this item")
										.setPositiveButton(android.R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
																		int arg) {
														dialog.dismiss();
													}
												}
										).create().show();
							}
						});
					}
				} else {
					final AudioItem item = trackInfoItem;

					if (item.type.isLiveStream()) {
						// A stream whose URL equals lastFailedStreamUri gets no metadata request, and
						// the dialog is filled from StreamMetadata.empty() instead.
						if (isNotLastError(item.uri)) {
							// The stream lookup runs in StreamInfoTask, and its result goes
							// through showTrackInfo, the same path as the empty-metadata case.
							trackInfoItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(StreamMetadata info) {
									// A failed lookup records the stream, so it is not asked again.
									if (info == null) {
										lastFailedStreamUri = item.uri;
									}
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						// For files, the listener fills the dialog fields itself: title, album,
						// artist and year from the lookup, the description from the item, and an
						// empty stream section.
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(String title, String album, String artist, String year) {
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						// Assets are opened inside the playlist folder when it is non-empty:
						// folder "audio" and uri "a.mp3" open "audio/a.mp3". If openFd throws, the
						// lookup state is cleared and an error alert replaces the progress dialog.
						if (item.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								String folder = (this.playlist != null) ? this.playlist.folder : null;
								if (folder != null && !"".equals(folder))
									uri = folder + "/" + uri;
								AssetFileDescriptor assetFd = getAssets().openFd(uri);
								assetTask.execute(new AssetFileDescriptor[]{assetFd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											new AlertDialog.Builder(Radio257463.this)
													.setMessage(
															"Unable to get track info for " + item.uri)
													.setPositiveButton(
															android.R.string.ok,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int arg) {
																	dialog.dismiss();
																}
															})
													.create()
													.show();
										}
									});
								}
							}
						} else {
							// Any other item is looked up by its URI.
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				break;
		}
	}

	/**
	 * A null URI counts as failed, so no lookup starts for it; any other URI passes unless it
	 * equals the last failed stream.
	 */
	private boolean isNotLastError(String html) {
		return (html != null) && (!html.equals(lastFailedStreamUri));
	}

	/**
	 * Cancels any running lookup and drops the item and service references before the base
	 * teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Mirrors the restore in onCreate. The dialog's scroll offset is captured only while the
	 * dialog is showing; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Applies only to expandable playlists: the ad is refreshed, and the manager's last status
	 * decides the next step. After an expansion the playlist is re-expanded from resources; after
	 * a save the stored file is reloaded if it is up to one day old. Any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus state = Radio257463_PlaylistManager.readStatus(this);

			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The playlist is saved unless the manager is already saving or expanding. Then background
	 * work, the service binding and all receivers are released, view references are dropped so
	 * they are looked up again on return, and the spinner request is cleared.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if ((playlistExpandable) && (!Radio257463_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylistToFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindPending is cleared together with the binding so that onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshMenuItem();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll position on every pause.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being recreated for a configuration change; onPause clears it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The share entry is kept, and forced into the action bar, only when shareVisible is set. The
	 * refresh entry is kept only when refreshNeeded is set, and a spinner requested before this
	 * menu existed is applied now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Handled items return true. The shuffle items return false, as do the repeat items when there
	 * is no playlist, so the base class also sees them; anything unhandled falls through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();

		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.share:
				// When the service has a track, the share text is "listening to" with the
				// now-playing text, unless that text is empty or equals no_track, followed by the
				// item's URI after a space when the item is remote. Without a service track, the
				// playlist's current item is described instead, and an empty result falls back to
				// the station name.
				String trackInfo = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {
						if (trackInfo.length() > 0) {
							trackInfo += ' ';
						}
						trackInfo += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo = describeItem(playlist.getCurrentItem());
				}
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			// The scroll position is saved before expanding, since the list is replaced when
			// PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The stored preference comes first, then the local playlist's mode, then the service's, and
	 * SEQUENTIAL when none of these exists. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode resolvePlayMode() {
		String savedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
		Playlist.ShuffleMode playMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playMode = audioService.getShuffleMode();
			} else {
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playMode;
	}

	/**
	 * Shuffle and repeat preferences live in this named file, separate from the getPreferences
	 * file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved position. When both the playlist and the service exist, a pending auto-play
	 * starts only if the service is stopped, or paused on another playlist, so current playback is
	 * not interrupted. The explicit track from the intent is used up whether or not it played.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio257463));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Defaults to position 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt(STATE_ACTUAL_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * with an empty list, and that is stored as 0. When a playlist exists, its playback state name
	 * and current index are saved too; commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt(STATE_ACTUAL_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(STATE_ACTUAL_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(STATE_ACTUAL_TRACK_NUMBER, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the stored playlist file, accepting it only up to the
	 * given age. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * outcomes, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.action.LOAD",
				null, this, Radio257463_PlaylistManager.class);
		loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The template playlist is handed to the manager through a static setter before the service
	 * starts. The service itself receives only the ids of the four resource arrays, the file name
	 * and the save-after-expanding flag. The spinner stays until PLAYLIST_EXPANDED, an
	 * ERROR_EXPANDING status or onStop.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio257463_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.id = "Radio257463/radio_playlist_1529";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = resolvePlayMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio257463_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra(
				"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257463_track_files);
		expandIntent.putExtra(
				"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257463_track_titles);
		expandIntent.putExtra(
				"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257463_track_descriptions);
		expandIntent.putExtra(
				"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257463_track_types);
		expandIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		expandIntent.putExtra(
				"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);

		showRefreshMenuItem();
	}

	/**
	 * Without a menu item yet, the request is remembered in refreshAnimating and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshMenuItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void hideRefreshMenuItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimating = false;
	}

	/**
	 * Below VERSION_CODES.M the result is true without a check; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		int sdkInt = Build.VERSION.SDK_INT;
		return (sdkInt < Build.VERSION_CODES.M) ?
				true :
				Settings.System.canWrite(this);
	}

	/**
	 * Applies the mode to the service and the local playlist, stores it under PREF_REPEAT_MODE,
	 * and shows a toast only for a non-empty message; the options-menu callers pass null so no
	 * toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates both the local playlist and the service's playlist, which may be different objects,
	 * then stores the mode so resolvePlayMode returns it later.
	 */
	private void setPlayMode(Playlist.ShuffleMode playMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playMode;
		}
		final Playlist servicePlaylist = (audioService != null) ?
				audioService.getPlaylist() :
				null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playMode;
		}
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, playMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The playlist reaches the manager through a static setter, so it is set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.action.SAVE",
				null, this, Radio257463_PlaylistManager.class);
		saveIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Radio257463_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The pause button replaces play only when the argument is true and the service holds this
	 * playlist; in every other case play is shown and pause is hidden. The stop button is not
	 * touched.
	 */
	private void updatePlayButtons(boolean playTrackFirst) {
		boolean isPlaying = playTrackFirst && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles the service's local broadcasts; every one is ignored unless the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName =
						intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
				intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

				// The state extra must name an AudioService.PlaybackState constant; valueOf throws
				// on any other value, including null.
				switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and resets the time, before any
						// audio plays.
						updatePlayButtons(true);
						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayButtons(true);
						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// The seek bar is looked up here when needed, then reset along with the
						// time. The title is blanked unless it already shows the no_track text.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra is shown as 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. When the service is stopped and the title holds
				// anything other than no_track, the new text is replaced by an empty one: a
				// stopped service sending "Song" while the title reads "Old" leaves the title
				// blank.
				boolean setDefaultText =
						(nowPlayingText == null) || (nowPlayingText.length() == 0);
				if (setDefaultText) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)
					&& "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED matches no branch. ERROR puts the message in the title when one is
				// present.
				String errorMessage = intent.getStringExtra(
						"com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's record for each playlist item with the
	 * files on external storage and, when the player is bound, with what it is playing.
	 * doInBackground returns whether anything changed, and onPostExecute redraws the list only for
	 * a true result from a task that was not cancelled. All state is read through the radio field,
	 * and isCancelled is checked between items so cancellation ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257463 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist radioPlaylist = radio.playlist;
			boolean modified = false;

			if ((radioPlaylist != null) && (radio.cacheService != null)) {
				boolean storageMounted = isExternalStorageMounted();
				// Queued items start downloading only while NetworkState reports a connection.
				boolean autoDownload = NetworkState.isConnected();

				if (radio.audioService != null) {
					boolean disableThisTrack = true;
					Playlist currentPlaylist = radio.audioService.getPlaylist();

					// If the service plays another playlist, the current item becomes
					// AudioItem.empty(), so no row counts as the current track.
					if (radio.playlist.isSameAs(currentPlaylist)) disableThisTrack = false;

					AudioItem currentItem = disableThisTrack ?
							AudioItem.empty() :
							radio.audioService.getCurrentItem();
					int count = radio.playlist.size();

					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = radio.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);

							if (radio.cacheService.isCached(uri)) {
								CacheItem cacheItem = radio.cacheService.getItem(uri);
								boolean hasFlag = cacheItem.flagged;

								if (hasFlag) {
									// A cached flag survives only if
									// external storage is mounted and the named file
									// exists under the cache path. Otherwise the flag is cleared.
									boolean available = storageMounted &&
											(radio.cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(radio.cacheService.getItemPath
													(cacheItem.fileName))).exists();
									if (!available) {
										radio.cacheService.setItemFlag(uri, false);
										modified = true;
									}
								} else {
									// A downloaded item without the flag gets the flag when its
									// file exists; otherwise its state drops back to NONE.
									if (cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED) {
										boolean available = storageMounted &&
												(radio.cacheService != null) &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0) &&
												(new File(radio.cacheService.getItemPath
														(cacheItem.fileName))).exists();
										if (available) {
											radio.cacheService.setItemFlag(uri, true);
										} else {
											radio.cacheService.setItemStatus(uri,
													CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;

								if ((autoDownload) &&
										(state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.cacheService.downloadDefault(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {
									// Rows marked PLAYING or STREAMING are set to STOPPED when
									// they are not the current track, or when another playlist is
									// playing.
									if ((disableThisTrack) || (!currentTrack)) {
										radio.cacheService.setItemStatus(uri,
												CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current track takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; other player states
							// leave it unchanged. This also applies to items the cache has no
							// record of.
							if ((!disableThisTrack) && (currentTrack)) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.cacheService.setItemStatus(
												uri, CacheItem.CacheState.STREAMING);
									} else {
										radio.cacheService.setItemStatus(
												uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (radio.audioService.isPaused()) {
									radio.cacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the file checks run. Rows that are already consistent
					// are skipped with continue, so only changed rows set modified.
					int count = radio.playlist.size();

					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = radio.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (radio.cacheService.isCached(uri)) {
								CacheItem cacheItem = radio.cacheService.getItem(uri);
								boolean hasFlag = cacheItem.flagged;

								if (hasFlag) {
									boolean available = storageMounted &&
											(radio.cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(radio.cacheService.getItemPath
													(cacheItem.fileName))).exists();
									if (available) {
										continue;
									}
									radio.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state !=
											CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean available = storageMounted &&
											(radio.cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(radio.cacheService.getItemPath
													(cacheItem.fileName))).exists();
									if (available) {
										radio.cacheService.setItemFlag(uri, true);
									} else {
										radio.cacheService.setItemStatus(uri,
												CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.cacheService;
			}

			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean returned by doInBackground.
			Boolean synchronizedCache = (Boolean)result;

			if (!this.isCancelled() && synchronizedCache && (radio.recyclerView != null)) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Applies results from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the playlist is replaced: the service gets the new list only when
				// it has none or holds the same playlist as the old one.
				boolean updateServicePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedPlayMode = resolvePlayMode();
				Playlist pl = Radio257463_PlaylistManager.getCurrentPlaylist();

				// A null playlist from the manager leaves everything unchanged. Otherwise repeat
				// is reset to OFF, shuffle is reapplied from resolvePlayMode, the service is
				// synced, the list is redrawn and the playlist is saved back to its file.
				if (pl != null) {
					playlist = pl;

					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedPlayMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					savePlaylistToFile();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable stored file was found, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like a load, except that no save is sent, since the expand request
				// already asked for saving. The spinner is hidden even when the manager returned
				// no playlist.
				boolean updatePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playMode = resolvePlayMode();
				Playlist pl = Radio257463_PlaylistManager.getCurrentPlaylist();

				if (pl != null) {
					playlist = pl;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshMenuItem();
			} else if (!"com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.welletec.biblia.nvi.emportugues.Radio257463.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// PLAYLIST_SAVED needs no action. For ERROR, the status extra must name a
				// PlaylistStatus constant; only ERROR_EXPANDING has an effect, which is to hide
				// the spinner.
				String statusText = intent.getStringExtra(
						"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenuItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A background color of -1 keeps the controls' current color; any other color is remembered
	 * and painted on the music_controls layout. Tinting follows in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tileColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
			if (audioControls != null) {
				audioControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(tileColor);
	}

	/**
	 * With tileColor -1, the toolbar theme's primary color is used when the theme attribute
	 * resolves; otherwise toolbarTint keeps its previous value. toolbarSwatch is derived from the
	 * tint. The tint is applied to the play, pause and stop icons and to the title and time texts,
	 * each only if present.
	 */
	private void applyToolbarColor(int tileColor) {
		if (tileColor == -1) {
			int tt = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (tt != 0) {
				tileColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tt));
				toolbarTint = tileColor;
			}
		} else {
			toolbarTint = tileColor;
		}
		toolbarSwatch = toolbarTint;
		int tt = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (tt != 0) {
			toolbarSwatch = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tt), toolbarTint);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarTint);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarTint);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * May be called from a task callback. The lookup state is cleared at once, and the dialog work
	 * is posted to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// StreamMetadata.empty() is compared by identity, so the empty placeholder,
					// like null, yields only the item title and no stream section. Example: item
					// "Radio" with song "Hymn" gives "Radio", two line separators, then "Hymn".
					if ((info != null) && (info != StreamMetadata.empty())) {
						String newline = System.getProperty("line.separator");

						trackInfoTitle = (info.getSongTitle().length() > 0) ?
								(item.title + newline + newline + info.getSongTitle()) :
								item.title;

						// Any non-zero status reads as online. The listener counts, peak, maximum
						// and bitrate each become one line of the stream section.
						String status = getString((info.status != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						String current = getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maximum = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = status + newline + current + newline + peak + newline +
								maximum + newline + bitrate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastError(item.uri);
				}
			});
		}
	}

	/**
	 * Builds "Title (artist, album, year)", dropping missing parts and their commas and omitting
	 * the brackets when all three are missing, then appends the URI after a space for remote
	 * items. Example: title "Hymn", no artist, album "Live", year "1999" gives "Hymn (Live,
	 * 1999)". An untitled item uses its URI, and a null item leaves the text empty. The result is
	 * always wrapped in the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String trackInfo = "";
		String trackTitle;
		String album;
		String artist;
		String year;
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				trackTitle = item.title;
				artist = item.artist;
				album = item.album;
				year = item.year;

				hasArtist = ((artist != null) && (artist.length() > 0));
				hasAlbum = ((album != null) && (album.length() > 0));
				hasYear = ((year != null) && (year.length() > 0));

				trackInfo = trackTitle;

				if (hasArtist || hasAlbum || hasYear) {
					trackInfo += " (";
					if (hasArtist) {
						trackInfo += artist;

						if (hasAlbum) {
							trackInfo += ", " + album;
						}
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasAlbum) {
						trackInfo += album;

						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				if (item.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += ' ';
					}
					trackInfo += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				trackInfo = item.uri;
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the current toast instead of
	 * queueing a separate one; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

}
