/*
 * Drives a radio-style audio list screen. It builds or loads a playlist, shows it in a
 * RecyclerView and hands playback to a bound AudioService through start intents. In onCreate the
 * playlist is either built at once from resource arrays or, when it is expandable, requested from
 * Radio257545_PlaylistManager. That manager's PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
 * later replace the playlist field and push it to the service. onStart binds the service and
 * registers the local receivers, and onStop saves the playlist, unbinds and unregisters them;
 * service broadcasts update the title, time, seek bar and buttons only while the service plays
 * this activity's playlist. Context-menu actions pass through write-settings and
 * storage-permission steps before SetRingtoneService starts, and background tasks fetch track
 * details behind two managed dialogs.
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
import android.support.v4.media.MediaMetadataCompat;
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

public class Radio257545 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio257545_activity_title); }

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
	 * DIALOG_GETTING_TRACK_INFO is what starts the track-info fetch, and the fetch result then
	 * replaces that dialog with DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Name the playlist manager loads from, saves to and writes after expanding; the same name
	 * goes on every load, save and expand intent and to createLoadIntent for download-and-play.
	 */
	private static final String PLAYLIST_FILE = "Radio257545_playlist.json";
	/**
	 * Set as the cache service's current file as soon as that service connects.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Handed to the cache service's loadIfNotMissing when it connects, right after the current
	 * file is set.
	 */
	private static final String CACHE_FILE_PRIVATE = "Radio257545_cache.dat";

	/**
	 * Maximum age in milliseconds passed to loadPlaylist (24 × 60 × 60 × 1000 = 86,400,000).
	 * onCreate passes 0 instead while a track-info dialog is showing or pending, and onRestart
	 * uses this value when the manager last saved.
	 */
	private static final long MAX_PLAYLIST_AGE = 86400000L;// one day

	// Stream-related members.
	int stationId = -1;

	// Member variables used for permission checking.
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which sound request (1, 2 or 3) and which list
	 * position wait on a permission answer. -1 in either means nothing is pending, and every
	 * denial, cancel or completed request resets both to -1.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Replaced in onStart with the value read from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	// UI elements.
	private Toast toast = null;
	/**
	 * Tint for the play, pause and stop icons and for the title and time text; applyThemeColor
	 * overwrites it when the toolbar theme supplies a color or a swatch text color arrives.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Derived in applyThemeColor from primaryColor, through ThemeUtils.getSecondaryColor when a
	 * toolbar theme is set.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * Each of these four flags gates one context-menu entry in onCreateItemContextMenu and the
	 * matching branch in onContextItemSelected; the ringtone entry also needs the device to have
	 * telephony.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
	 * false the share item is removed from the menu.
	 */
	private boolean shareInMenu = false;
	/**
	 * Refresh action whose view is swapped for a progress spinner. It is null before the menu
	 * exists, and also when needRefreshAction led onCreateOptionsMenu to remove the item.
	 */
	private MenuItem refreshMenuItem;

	// Variables related to track info.
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it, so a recreated dialog keeps its place; each new fetch resets
	 * it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * True while DIALOG_TRACK_INFO is shown; its OK button or a cancel clears it. It is saved with
	 * the instance state so onPrepareDialog refills the dialog after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * These strings hold the content of the track-info dialog and are saved and restored with the
	 * instance state; a null or empty value hides that section's heading, underline and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched, non-null from the context-menu choice until the result
	 * arrives. It is saved as a Parcelable, and a restored value counts as a pending fetch in
	 * onCreate, which then loads the playlist without an age limit.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running fetch behind the progress dialog; cancelled with interruption when that dialog
	 * is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream address whose metadata lookup last returned null; isNewBadHtml reports that same
	 * address as not new, so it is not queried again. volatile makes a write on one thread visible
	 * to later reads on another.
	 */
	volatile String lastFailedStreamUri; // used to avoid reloading

	// Miscellaneous instance variables.
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays once the service connects or the list is refreshed.
	 * onCreate always resets it to false, and it is cleared again after it is consumed.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Set in onRetainCustomNonConfigurationInstance while the activity is kept for recreation, and
	 * cleared in onPause.
	 */
	private boolean retaining;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh action stays. It is set for expandable
	 * playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * start the spinner later; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Last toolbar swatch color other than -1, painted as the background of the music controls.
	 */
	private int swatchColor;
	/**
	 * Local broadcast manager with which all three receivers are registered in onStart and
	 * unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	// Playlist-related members.
	protected RecyclerView recyclerView;
	/**
	 * Kept so saveScrollPosition and restoreScrollPosition can read and set the visible position.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Current list contents. It may be replaced by the service's instance on connect or by the
	 * manager's shared instance after a load or expand, so a reference taken earlier may no longer
	 * be the one shown.
	 */
	private Playlist playlist;

	// Audio service related members.
	private AudioService audioService;
	/**
	 * True between onServiceConnected and either a disconnect or the unbind in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Guards onStart and playTrack against issuing a second bind while one is still in flight;
	 * onStop clears it together with serviceBound.
	 */
	private boolean bindPending = false;
	/**
	 * Non-null only while registered: onStart creates and registers it, and onStop unregisters it
	 * and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Looked up lazily from the layout and kept once found.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Visibility the blink tick applies next; it is flipped on every tick.
	 */
	private boolean blinkVisible = false;

	// Playlist receiver related members.
	private PlaylistManagerReceiver playlistReceiver;

	// Ringtone service related members.
	private SetRingtoneReceiver ringtoneReceiver;

	// Cache service-related members.
	private AudioCacheService cacheService;
	/**
	 * True between the cache service connecting and disconnecting.
	 */
	private boolean cacheServiceBound;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheListener cacheListener;
	/**
	 * Background pass that reconciles cache entries with the playlist; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	// User interface related members.
	private SeekBar seekBar;
	/**
	 * Found lazily by setTimeText; the progress loop and the blinker both work through this
	 * reference.
	 */
	private TextView timeCurrentView;
	/**
	 * onStop clears this reference, and so does playTrack; a null value makes refreshPlaybackUi
	 * fetch the now-playing text again.
	 */
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from the track-info
	 * callbacks run there; those runnables remove and show dialogs.
	 */
	private final Handler handler = new Handler();

	// Auto-play track index (e.g. 2 to auto-play 3rd track).
	private int autoPlayTrackIndex = -1;

	/**
	 * Rotation read from the default display in onCreate; it stays -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Bound in onStart and playTrack. On connect it takes the service, makes activity and service
	 * share one playlist instance, and starts any playback requested before the connection
	 * existed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast assumes AudioService returns a ServiceBinder; audioService is null-checked
			// below before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A service that is already paused on this playlist makes the elapsed time blink
			// straight away.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with a non-empty playlist keeps it, and the activity adopts that
				// instance only when isSameAs matches, so both see the same current index and
				// state. An empty or missing service playlist is replaced by the activity's own
				// playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy of this playlist.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Player type 3 and auto-play off are set on each path in this class that
						// hands the playlist to the service.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An auto-play index from the launch intent takes priority over
				// playFirstOnConnect, and both are consumed so playback starts only once. Example:
				// AutoPlayTrack 2 plays the third item and resets the index to -1.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstOnConnect = false;
					return;
				}

				if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	/**
	 * On connect, sets CACHE_FILE as the cache service's current file and then has it load
	 * CACHE_FILE_PRIVATE if that is present.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile(CACHE_FILE);
			cacheService.loadIfNotMissing(CACHE_FILE_PRIVATE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache listener is dropped together with the binding.
			cacheListener = null;
		}
	};

	// Toggles the visibility of the current time while paused.
	private Blinker blinkHelper = new Blinker(new Runnable() {
		// Each tick flips the time view between visible and invisible; stopBlinking then forces it
		// back to visible.
		@Override public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reposts itself only while isPlaying() is
	 * true, so a pause or stop ends the loop at the next tick, and refreshPlaybackUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 means the service has no position, and the time shows
					// "0:00"; any other position is formatted by TimeFormatter.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						// The seek bar still receives the -1 position here.
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Without a seek bar only the time text is updated, and the next tick is
					// posted on the time view instead.
					int position = audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Formats an item as its title, then any non-empty artist, album and year in parentheses, then
	 * the address for remote items, and wraps the result in listening_to. With no title the
	 * address alone is used, and a null item inserts an empty string. Example: title "Song",
	 * artist "A", no album, year "1999" and remote address U give "Song (A, 1999) U".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			if (item.title == null || item.title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			} else {
				// there is title information

				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses appear only if at least one of artist, album or year is non-empty,
				// with the parts joined by ", ". Example: only album "B" gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Remote items get their address appended after a single space.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				text = title;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Settles primaryColor and tints the play, pause and stop icons and the title and time text
	 * with it. An argument of -1 means taking the primary color of the toolbar theme; if that
	 * theme attribute resolves to 0, the earlier primaryColor stays.
	 */
	private void applyThemeColor(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				primaryColor = ThemeUtils.getPrimaryColor(toolbarContext);
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// secondaryColor falls back to primaryColor when no toolbar theme is set.
		secondaryColor = this.primaryColor;

		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

		// Recolor the colorized elements.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so true is returned; from
	 * M onward Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * Validates one list item and starts SetRingtoneService for it. type is 1, 2 or 4 as in
	 * getSoundTypeName. A live stream, a ringtone on a device without telephony, an invalid index,
	 * a missing playlist or unmounted external storage each end in a toast instead.
	 */
	private void setAsSound(final int itemIndex, final int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getSoundTypeName throws for any type other than 1, 2 or 4, so callers
						// must already have mapped request code 3 to type 4.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist's folder and the type travel as extras; the
						// service's answer comes back through SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the text in statusText even when the title view cannot be found, so it is still saved
	 * with the instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks the time view up on first use and does nothing if the layout lacks it.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Marks index as current on the playlist. If the adapter returns an item and the service
	 * exists, it hands the service the playlist and sends a play intent carrying the index. It
	 * then binds if no binding exists, or refreshes the controls at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next refreshPlaybackUi call setTrackTitle with
			// the service's new now-playing text.
			trackTitleView = null;

			// bindPending stops onStart from binding a second time before this bind connects.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi(); // will update track position time
			}
		}
	}

	/**
	 * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
	 * other value throws IllegalArgumentException, which is why request code 3 is mapped to 4
	 * before setAsSound is called.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName;

		switch (soundType) {
		case 1:
			typeName = getString(R.string.ringtone);
			break;
		case 2:
			typeName = getString(R.string.notification_sound);
			break;
		case 4:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return typeName;
	}

	private static String getEventPrefix() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resource arrays and save it
	 * to PLAYLIST_FILE afterwards. A base playlist with the stored playback order and repeat off
	 * goes into the manager's shared slot first; then the intent is sent and the spinner starts.
	 * The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio257545_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio257545/radio_playlist_1584";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		// The playlist manager works on this shared copy.
		Radio257545_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257545_track_files);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257545_track_titles);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257545_track_descriptions);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257545_track_types);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, restores the saved
	 * scroll position, then starts any pending auto-play. It does nothing before the RecyclerView
	 * exists.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257545));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Nothing starts without both a playlist and a service, and the pending request then stays
		// for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Playback starts only while the service is stopped, or is paused on a different
				// playlist. Otherwise the request is dropped, but autoPlayTrackIndex is still
				// reset.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else if (playFirstOnConnect) {
				// A first-track request follows the same rule as an explicit index: it is honoured
				// only if the service is stopped, or paused on another playlist, and it is cleared
				// either way.
				boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
					playTrack(0);
				}
			} else {
				// With no request pending, the method returns here and playFirstOnConnect is not
				// touched.
				return;
			}

			playFirstOnConnect = false;
		}
	}

	/**
	 * Named preferences in private mode (0) holding the PLAYLIST_MODE and REPEAT_MODE choices.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", 0);
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist, stores
	 * its name under PLAYLIST_MODE and shows toastMessage if it is non-empty. The options menu
	 * passes null to skip the toast.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Returns the stored PLAYLIST_MODE first, else the playlist's mode, else the service's, else
	 * SEQUENTIAL. The stored string goes through valueOf, so it must be a ShuffleMode constant
	 * name, which is what setPlaybackOrder writes.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			String saved = prefs.getString("PLAYLIST_MODE", null);
			if (saved != null) {
				mode = Playlist.ShuffleMode.valueOf(saved);
			}
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Scrolls to the index saveScrollPosition stored in this activity's own preferences, or to 0
	 * if none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible position, 0 when none is fully visible, plus the playlist's
	 * playback state and current index when a playlist exists. onPause calls it, and so does a
	 * manual refresh before expanding.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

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
	 * False without a service or a playlist; otherwise the result of comparing the playlist with
	 * the service's playlist through isSameAs.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist;

		if (audioService == null || playlist == null) {
			playingThisPlaylist = false;
		} else {
			Playlist servicePlaylist = audioService.getPlaylist();
			playingThisPlaylist = playlist.isSameAs(servicePlaylist);
		}

		return playingThisPlaylist;
	}

	/**
	 * Shows pause only when the service is playing and plays this playlist, and play in every
	 * other case. Example: a service playing another playlist passes isPlaying as true but still
	 * leaves play visible.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean playVisible = !(isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playVisible) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Blinking stops only when the time view exists, and the view is then forced visible so it is
	 * not left hidden halfway through a blink.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar and shows "0:00", looking the seek bar up on first use.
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
	 * True only with a connected cache service, a non-empty file name and an existing file at the
	 * path the service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True for a non-null address other than lastFailedStreamUri, meaning one that has not just
	 * failed; null gives false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean badNews = (url != null && !url.equals(lastFailedStreamUri));
		return badNews;
	}

	/**
	 * Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager also counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			hasTelephony = true;
		}
		return hasTelephony;
	}

	/**
	 * Reuses one Toast and changes its text, so quick successive messages share one toast; null or
	 * empty messages are ignored.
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
	 * Asks the manager to load PLAYLIST_FILE. A maxAge of 0 turns the age check off, and the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the latter
	 * by calling expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.action.LOAD", null, this, Radio257545_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); // to make sure it is not too old
		startService(intent);
	}

	/**
	 * Swaps the refresh item's view for an indeterminate progress layout. If the menu is not built
	 * yet, it records the request so onCreateOptionsMenu can start the spinner.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// Start once the menu item exists.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh icon and drops any deferred spinner request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the title, time and buttons in line with the service, but only when the service plays
	 * this playlist. The title is set only while trackTitleView is null, so it is fetched once
	 * after each reset of that reference, and the progress loop is started while playing.
	 */
	void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int streamTime = audioService.getPosition();
				String text = (streamTime != -1 ? TimeFormatter.format(streamTime) : "0:00");
				setTimeText(text);

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist in the manager's shared slot and asks the manager to write it
	 * to PLAYLIST_FILE; the slot has to be filled before the intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.action.SAVE", null, this, Radio257545_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Radio257545_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. If the service's playlist matches
		// neither the current playlist nor the new one, the service keeps its own playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The current index is worked out again when it is -1 or no longer points at
					// the service's current item: first by item, then by address, else -1.
					// Example: a current item that moved from index 3 to index 5 in the new list
					// gives 5.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index that is not valid for the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new playlist takes over the service's playback state whenever the service
				// had a playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Plays the selected track.
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	// Shows the context menu for the track.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds the per-track menu. The group id picks the action (6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share) and the item id carries the list position, which
		// onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			// The info entry is added only when the item exists; otherwise the generic menu title
			// is used.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 belongs to the write-settings screen opened by
	 * requestWriteSettingsPermission. If the grant now holds and a request is pending, the sound
	 * request is retried; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestSoundPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands the playlist to the service with the current index, or 0
	 * without a playlist. Prev and next go through the service only when it plays this playlist;
	 * otherwise they just move the playlist's current item and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackNumber = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackNumber);
					intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored order.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
				// playlist or repeat mode counts as OFF.
				Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

	/**
	 * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
	 * and shows a non-empty message as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the list position. Groups 1 to 3 check the
	 * write-settings grant and go on to requestSoundPermission or the settings screen, 4 shares, 6
	 * fetches track info, and 11 to 19 drive downloads, playback and the cache. Unknown groups and
	 * an item id of -1 fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = true;
		int itemIndex = menuItem.getItemId();

		if (itemIndex != -1) {
			int group = menuItem.getGroupId();
			Intent intent = null;

			if (group == 6) {
				// Show track info for the selected track.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);

					if (item != null) {
						// Showing the progress dialog starts the fetch in onPrepareDialog, which
						// reads gettingTrackItem.
						gettingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			} else {
				switch (group) {
				case 1: // set ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(1, itemIndex);
						} else {
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					break;
				case 2: // set notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(2, itemIndex);
						} else {
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					break;
				case 3: // set alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(3, itemIndex);
						} else {
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					break;
				case 4: // share
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null) {
								String nowPlaying = buildNowPlayingText(item);
								// An empty result falls back to listening_to with the station
								// name.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 11: // download and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// The two PendingIntents get separate request codes from IdGenerator,
							// so each stays a distinct PendingIntent.
							int requestCode = IdGenerator.next();
							String title = item.title;
							// Play intent handed to the cache service as the auto-play target. It
							// carries the track index, player type 3, the playlist id, the manager
							// prefix, the title when there is one, and a PendingIntent that
							// reloads PLAYLIST_FILE.
							Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257545_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
							}
							Intent loadIntent = Radio257545_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (autoplayIntent != null) {
								// With a connected cache service the download is requested
								// directly; otherwise the same request goes to AudioCacheService
								// as a DOWNLOAD intent with the auto-play extras.
								if (cacheService != null) {
									cacheService.download(item.uri, false, true, autoplayIntent);
								} else {
									intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri);
									intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
									intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // download without playing
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Same two routes as download-and-play, but with AUTOPLAY false and no
							// play intent.
							if (cacheService == null) {
								intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.downloadDefault(item.uri);
							}
						}
					}
					break;
				case 13: // cancel download
					// Cancelling needs a connected cache service; without one nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
				case 15: // play
					playTrack(itemIndex);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					// Pause, like stop below, acts only when the service plays this playlist and
					// the chosen item is its current one.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18: // reset item size
					if (audioService != null && playlist != null) {
						boolean changed = false;

						// The current item of the playing playlist is stopped before its cached
						// size is reset to 0, while any other item only needs the cache service.
						// The list is redrawn whenever something changed.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(itemIndex), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(itemIndex), 0);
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
				case 19: // delete cached item
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							// Without a connected cache service the deletion is sent as a DELETE
							// intent; otherwise the service deletes the item directly.
							if (cacheService == null) {
								intent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri);
								startService(intent);
							} else {
								cacheService.deleteItem(item.uri);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * A swatch color of -1 leaves the controls' background as it is. The text color always goes to
	 * applyThemeColor, where -1 again means taking the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColor(textColor);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores track-info and menu state, and
	 * reads AutoPlayTrack from the launch intent. It then either asks the manager for the playlist
	 * or builds the playlist from resources. Nothing is loaded while the manager is still loading
	 * or expanding, since its broadcast will deliver the result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		boolean pendingTrackInfo = false;
		setToolbarTitle(R.string.Radio257545_activity_title);

		// The controls stub is inflated with the radio controls layout before the play, pause and
		// stop buttons are looked up.
		ViewStub startStub = (ViewStub) findViewById(R.id.music_controls);
		if (startStub != null) {
			startStub.setLayoutResource(R.layout.radio_controls);
			startStub.setInflatedId(-1);
			View inflatedStub = startStub.inflate();
			if (inflatedStub == null) {
				startStub.setVisibility(View.GONE);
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

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip measuring itself again when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Saved state brings back the track-info contents, the failed stream address, the spinner
		// and refresh flags and the title text; a saved gettingTrackItem marks a fetch as pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackInfo = (gettingTrackItem != null);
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = this.getIntent();
		if (startIntent != null) {
			// -1 means no auto-play; any other index is played once both playlist and service are
			// ready, in refreshList or onServiceConnected.
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;

		// When the manager is idle, an expandable playlist is loaded from file, and a fixed one is
		// built at once from the resource arrays and shown.
		if (!Radio257545_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257545_track_types, R.array.Radio257545_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge = 0L; // meaning don't purge

				// MAX_PLAYLIST_AGE applies only when no track-info dialog is showing or pending;
				// otherwise 0 is passed.
				if (!showingTrackInfo && !pendingTrackInfo) {
					maxAge = MAX_PLAYLIST_AGE;
				}

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio257545/radio_playlist_1584";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio257545_track_files, R.array.Radio257545_track_titles, R.array.Radio257545_track_descriptions, R.array.Radio257545_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, the expandable flag is computed only on a fresh start,
			// because saved state has already restored it; the spinner resumes if an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257545_track_types, R.array.Radio257545_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio257545_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the primary color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Both dialogs are managed. DIALOG_TRACK_INFO inflates the info layout into trackInfoView for
	 * onPrepareDialog, and closing it with OK or a cancel clears showingTrackInfo. Cancelling the
	 * progress dialog cancels a running fetch and removes the dialog, so the next showDialog
	 * builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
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
	 * Keeps the share and refresh items only when enabled. Capturing refreshMenuItem here is what
	 * lets a spinner request deferred by startRefreshSpinner finally start.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With shareInMenu set, the share item is shown as an always-visible action with its share
		// icon.
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// When needRefreshAction is false, refreshMenuItem is nulled and the item removed, so
		// later spinner requests are only recorded.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch and drops the item and the service reference before the superclass
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position before expanding, and the shuffle items return false so
	 * the superclass still sees them. Share builds its text from the service's now-playing text
	 * plus a remote address, else from the playlist's current item, else from the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// user has manually requested to expand playlist
			saveScrollPosition();
			expandPlaylist();

			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String nowPlaying = "";

			if (audioService != null && audioService.hasTrack()) {
				String text = audioService.getNowPlayingText();
				// The no_track placeholder does not count as now-playing text.
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, text);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		// Items not handled here fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the list's first visible item's index, so it can later be restored.
		saveScrollPosition();

		retaining = false;
	}

	/**
	 * For DIALOG_TRACK_INFO, fills each section from the stored strings and hides the heading,
	 * underline and text of any empty value. For DIALOG_GETTING_TRACK_INFO, starts the fetch that
	 * suits the item: stream metadata for live streams, asset metadata for asset items, remote
	 * metadata otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or null title shows the track_has_no_title text instead.
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title)));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistUnderline != null) {
							artistUnderline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistUnderline != null) {
							artistUnderline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumUnderline = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumUnderline != null) {
							albumUnderline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumUnderline != null) {
							albumUnderline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearUnderline = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearUnderline != null) {
							yearUnderline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearUnderline != null) {
							yearUnderline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastUnderline != null) {
							shoutcastUnderline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastUnderline != null) {
							shoutcastUnderline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionUnderline != null) {
							descriptionUnderline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the pass that set the description text.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionUnderline != null) {
							descriptionUnderline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			if (gettingTrackItem != null) {
				final AudioItem item = gettingTrackItem;
				if (item.type.isLiveStream()) {
					// A live stream whose address just failed skips the network query, and the
					// dialog opens with the empty metadata.
					if (isNewBadHtml(item.uri)) {
						gettingTrackItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override public void onTrackInfo(StreamMetadata metadata) {
								if (metadata == null) {
									// remember the failing address so it is not queried again
									lastFailedStreamUri = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					gettingTrackItem = item;
					// Clears the task and item, then posts the dialog swap to handler. Null
					// metadata falls back to the item's title with empty artist, album and year;
					// the shoutcast section is always empty and the description comes from the
					// item.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override public void onTrackInfo(final TrackInfo metadata) {
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										if (metadata != null) {
											trackInfoTitle = metadata.title;
											trackInfoAlbum = metadata.album;
											trackInfoArtist = metadata.artist;
											trackInfoYear = metadata.year;
										} else {
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
										}
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Assets are opened inside the playlist's folder when that folder is
					// non-empty. Example: folder "audio" and address "a.mp3" open "audio/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetUrl = item.uri;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							String assetName = (assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetUrl : assetUrl);
							assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetName) });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog still opens with the item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override public void run() {
										// show what is known about the track
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed on a later message instead
				// of during its own preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = super.onPrepareOptionsMenu(menu);
		return prepared;
	}

	/**
	 * Shared end of the stream-metadata path. It clears the fetch state at once, then on the
	 * handler swaps the progress dialog for the filled info dialog with its scroll reset to the
	 * top.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Places the stream's song title under the item title, separated by a blank line, and builds a
	 * multi-line status from the online flag, listener counts and bitrate. With null metadata or
	 * the StreamMetadata.empty() instance, only the item title is used and the status stays empty.
	 * Artist, album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String status;

		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String EOL = System.getProperty("line.separator");

			trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
					item.title + EOL + EOL + metadata.getSongTitle() : item.title);

			// A status of 0 reads as offline and any other value as online.
			status = getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + EOL +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + EOL +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + EOL +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + EOL +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			status = "";
		}

		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Records the request, then asks for WRITE_EXTERNAL_STORAGE, with a rationale dialog first
	 * when Android advises one. If the permission is already granted, it calls setAsSound at once
	 * and clears the pending state; a later grant completes the request in
	 * onRequestPermissionsResult.
	 */
	private void requestSoundPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingRequestCode, so the answer comes back under
							// the same code, 1, 2 or 3.
							ActivityCompat.requestPermissions(Radio257545.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound.
			switch (requestCode) {
			case 1:
				setAsSound(index, 1);
				break;
			case 2:
				setAsSound(index, 2);
				break;
			case 3:
				// Alarm request 3 maps to sound type 4.
				setAsSound(index, 4);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One listener receives both OK and Cancel and tells them apart by the which value.
	 */
	private void showConfirmDialog(String question,
			DialogInterface.OnClickListener selectListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(question)
				.setPositiveButton(android.R.string.ok, selectListener)
				.setNegativeButton(android.R.string.cancel, selectListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * On OK, opens the system write-settings screen for this package under request code 50, and
	 * onActivityResult retries from there. Declining or cancelling drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Request codes 1 to 3 map to sound types 1, 2 and 4, as in requestSoundPermission, and an
	 * empty result array counts as a refusal. The pending state is cleared afterwards in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 1);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 2);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 4);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable playlists, expands again if the manager's last status is EXPANDED, or reloads
	 * with the age limit if it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257545_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks the activity as retained across recreation; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate restores. The dialog's scroll offset is read from the live view
	 * only while the track-info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollChild = trackInfoView.findViewById(R.id.scrollview);
			if (scrollChild != null) {
				trackInfoScrollY = scrollChild.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the audio service with a START intent unless a binding exists or is pending, registers
	 * each of the three receivers once, and refreshes the controls from whatever the service
	 * already reports.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache pass, unbinds, unregisters all receivers, then drops the cached
	 * views and the spinner so the next start finds them again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio257545_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			this.unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are looked up again when the activity is started again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the field with the
	 * manager's shared instance, gets repeat OFF and the stored shuffle order, is synced to the
	 * service and shown. A failed load triggers expansion, and an ERROR_EXPANDING status stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: false without a service or when the
				// service holds a different playlist. A service with no playlist at all still
				// counts as holding this one.
				boolean serviceHasPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					serviceHasPlaylist = false;
				}

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaybackOrder();
				Playlist sharedPlaylist = Radio257545_PlaylistManager.getPlaylist();

				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshList();
					// A loaded playlist is written back at once, while an expanded one was
					// requested with SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceHasPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					serviceHasPlaylist = false;
				}

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaybackOrder();
				Playlist sharedPlaylist = Radio257545_PlaylistManager.getPlaylist();

				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshList();

					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager has no playlist to share.
				stopRefreshSpinner();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257545.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");

				if (s != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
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

	/**
	 * Mirrors the service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR
	 * broadcasts into the title, time, seek bar, buttons and list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Broadcasts about another playlist are ignored.
				return;
			}

			if("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
				intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
				// STATE must be a PlaybackState name; Enum.valueOf throws otherwise, and a null
				// name raises NullPointerException.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
				case Preparing:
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
				// A stop clears the title, unless it already shows the no_track text.
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// Every state change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. While the service is stopped, other text is blanked,
				// unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on storage
	 * and with the service's playback. It returns whether any entry changed and redraws the list
	 * if so, reading all state through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257545 activity;

		@Override protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageMounted = isStorageMounted();
				boolean connected = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.isCached(url)) {
								CacheItem ci = activity.cacheService.getItem(url);
								// A flagged entry keeps its flag only while storage is mounted and
								// its file exists. An unflagged DOWNLOADED entry is flagged when
								// its file is present and reset to NONE when it is not.
								if (ci.flagged) {
									// A pinned item whose file is gone loses its pin.
									if (!(storageMounted && activity.cachedFileExists(ci.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageMounted && activity.cachedFileExists(ci.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = ci.state;

								// Queued items start downloading only while connected, and live streams
								// are never downloaded.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadDefault(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current item on this playlist is set to STOPPED.
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item becomes STREAMING or PLAYING while the service
							// plays and PAUSED while it is paused; in any other state it is left
							// unchanged.
							if (playingThisPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = (activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING);
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the flag and DOWNLOADED checks run, and playback
					// states are left alone.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isCached(url)) {
								CacheItem ci = activity.cacheService.getItem(url);

								if (ci.flagged) {
									if (storageMounted && activity.cachedFileExists(ci.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageMounted && activity.cachedFileExists(ci.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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

		@Override protected void onCancelled() {
		}

		/**
		 * Redraws only when the pass finished uncancelled and reported a change.
		 */
		@Override protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
