/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending it intents and listening to its local broadcasts. In onCreate the playlist is either
 * built straight from resource arrays or, when those arrays need expanding, requested from
 * Radio257487_PlaylistManager, which answers through PlaylistManagerReceiver. onStart binds the
 * service and registers three local receivers, and onStop undoes both. For an expandable playlist,
 * onStop also asks the manager to save it. List taps, control buttons and context-menu groups
 * become service or cache intents, while AudioServiceReceiver updates the title, time and
 * play/pause views only while the service holds this playlist. Pending sound requests travel
 * through permissionRequestCode and permissionTrackIndex across permission dialogs and callbacks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back into; refreshTrackList passes this same instance to the
 * adapter for all three roles.
 */
public class Radio257487 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Held statically, so one checker serves every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set to true once the framework asks for a retained non-configuration instance.
	 */
	private boolean retainingInstance;

	/**
	 * The list on screen. It is replaced when the manager delivers a playlist, and by the
	 * service's own object when the service already holds the same playlist, so both sides then
	 * share one current index.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder in audioConnection, and set back to null in onDestroy; almost every
	 * caller checks it for null first because it is absent until the connection arrives.
	 */
	private AudioService audioService;
	private int toolbarColor;
	/**
	 * Last text written to the title view by setTrackTitle; it is saved with the instance state
	 * and compared against the no_track string before the title is blanked.
	 */
	private String statusText;

	// Contents of the track info dialog
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * The running metadata fetch for the progress dialog (id 3); it is cancelled when that dialog
	 * is cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;

	/**
	 * A live stream whose uri equals this value is shown without a metadata query (see isNewHtml);
	 * the value survives recreation through the saved state.
	 */
	volatile String lastFailedStreamUri;

	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * onCreate and onRestart load or expand through the manager and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshTrackList and the service connection start track 0 (if the service is
	 * stopped or paused elsewhere) and then clear it.
	 */
	private boolean refreshPending;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * audioBound is true only between onServiceConnected and unbinding. bindRequested blocks a
	 * second bindService while a bind is already in flight; onStop resets both flags so the next
	 * onStart binds again.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private AudioServiceReceiver audioReceiver;
	/**
	 * refreshSpinning records that the progress spinner should appear as soon as the refresh menu
	 * item exists. refreshNeeded decides whether that menu item is kept at all.
	 */
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Passed to StationNames.getName to build share text when no other title could be formed.
	 */
	int currentIndex = -1;
	/**
	 * Both fields hold the pending "set as sound" request across dialogs, the system settings
	 * screen and the permission callback. The code is 1 for ringtone, 2 for notification and 3 for
	 * alarm, and -1 means no request is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SetRingtoneReceiver ringtoneReceiver;

	private Toast toast = null;

	/**
	 * Tint for the control icons and texts, kept until applyThemeColors sets a theme-derived
	 * colour.
	 */
	private int toolbarTint = 0xdfffffff;
	private int toolbarTintAlt = 0xdfffffff;
	/**
	 * Each flag gates one context-menu entry in onCreateItemContextMenu and the matching handler
	 * in onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = false;
	private boolean showShareAction = false;
	/**
	 * Flipped by the blinker on each tick so the time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set by cacheConnection. While it is null, download and delete requests go to
	 * AudioCacheService as started-service intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private CacheListener playlistLoader;
	boolean showingTrackInfo;
	/**
	 * Created with the activity, so the posted runnables run on the UI thread; onPrepareDialog and
	 * showTrackInfo use it to defer dialog changes.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent. It is played once both the playlist and the service
	 * are available, then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop so its background loop stops early.
	 */
	private CacheSyncTask listTask;
	/**
	 * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
	 * it is null until that dialog is first created.
	 */
	private View trackInfoView;

	/**
	 * Item whose info the progress dialog (id 3) is fetching. It is saved in the instance state
	 * only when non-null, so after recreation a non-null value means the fetch must start again.
	 */
	AudioItem pendingItem;

	/**
	 * Lowercases the analytics type, so the result is "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Checked before handing a track to the ringtone service and during cache reconciliation,
	 * where an unmounted card counts as a missing file.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Makes the adapter show the current playlist, then decides whether to start playback.
	 * Playback starts only when both the playlist and the service exist, so a call before the
	 * service connects leaves autoPlayTrack and refreshPending for onServiceConnected.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter; later calls just swap the playlist into the
			// existing one so the list keeps its adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257487));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position
		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean playingThis = false;

			// Example: autoPlayTrack 2 while the service is paused on another playlist, so
			// playTrack(2) runs. Paused on this same playlist, nothing is restarted. In both cases
			// the request is consumed.
			if (autoPlayTrack >= 0) {
				playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending refresh the method returns here, which is also why
				// refreshPending is not touched on this path.
				if (!refreshPending) {
					return;
				} else {
					playingThis = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
						playTrack(0);
					}
				}
			}

			refreshPending = false;
		}
	}

	/**
	 * App-wide preferences under a fixed name, opened in mode 0 (private); they hold the shuffle
	 * and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", 0);
	}

	/**
	 * Precedence: a saved PLAYLIST_MODE, then the playlist's mode, then the service's mode, then
	 * SEQUENTIAL. valueOf never returns null, so the fallback chain runs only when nothing has
	 * been saved.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Reads the per-activity preferences written by saveListPosition; listIndex defaults to 0,
	 * which is the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example when one row is taller than the list; that case is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(0);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Playback state and current track are stored only when a playlist exists;
						// commit writes synchronously before the refresh starts.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both objects exist and the service's playlist isSameAs this one. The
	 * receivers and the play/pause display depend on this test so that another screen's playback
	 * does not drive this UI.
	 */
	private boolean isThisPlaylistPlaying() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the write-settings right is granted at install, so only API 23 and later asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this));
	}

	/**
	 * Stores the request, then asks the user. OK opens the system write-settings screen for this
	 * app with request code 50, which onActivityResult handles. Cancel, any other button or
	 * dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
							startActivityForResult(intent, 50);
							break;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
	 * telephony. The result hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null) return true;
		return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the menu has not been built yet, only the flag is set, and onCreateOptionsMenu shows the
	 * spinner once refreshMenuItem exists.
	 */
	private void showRefreshAction() {
            if (refreshMenuItem != null) {
                MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
                refreshSpinning = false;
            } else {
                refreshSpinning = true;
            }
        }

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
                    MenuItemCompat.setActionView(refreshMenuItem, null);
                }
		refreshSpinning = false;
	}

	/**
	 * Refreshes the time text and buttons only when the service plays this playlist. A position of
	 * -1 is shown as "0:00". While playing, it schedules progressUpdater one second later, and
	 * that runnable keeps rescheduling itself.
	 */
	void updateProgress() {
		if (audioService != null && isThisPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				int pos;

				// trackTitleView is cleared in onStop and playTrack, so a null view here means the
				// title has to be written again.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				pos = audioService.getPosition();
				setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows exactly one of play and pause. isPlaying is forced to false when the service is busy
	 * with another playlist, so this screen offers play. The buttons are looked up lazily because
	 * the controls come from an inflated stub.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isThisPlaylistPlaying();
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
	 * A text colour of -1 means none was given, so the colour comes from the toolbar theme. If
	 * that theme attribute resolves to 0, toolbarTint keeps its earlier value. SRC_IN replaces the
	 * icon colour while keeping its shape.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			// No text color given: take it from the toolbar theme
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbarTint = toolbarTextColor;
			}
		} else {
			toolbarTint = toolbarTextColor;
		}

		// Starts equal to the main tint so it still has a value when no toolbar theme is set.
		toolbarTintAlt = toolbarTint;

		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTintAlt = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, toolbarTheme),
				toolbarTint);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(toolbarTint);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarTint);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void savePlaylist() {
		// Puts the playlist into the manager's static slot before starting the SAVE action, so the
		// service can find it there under the given file name.
		Intent intent = new Intent(
			"com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.action.SAVE",
			null,
			this,
			Radio257487_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257487_playlist.json");
		Radio257487_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void setContentView() {
		// Uses the shared audio_main layout; the radio-specific controls are inflated into its
		// stub in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return Radio257487.parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257487_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A primary colour of -1 leaves the controls background as it is; the text colour is applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryTextColor);
	}

	/**
	 * Left empty, and the base implementation is not called.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Order matters here: the controls stub must be inflated before the buttons are looked up, the
	 * RecyclerView and layoutManager must exist before any refreshTrackList, and the saved state
	 * must be read before choosing how the playlist is loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257487_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id that the radio_controls root declares instead of overriding it.
			controlsStub.setInflatedId(View.NO_ID);

			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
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
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		boolean showingInfo = false;
		boolean gettingInfo = false;

		// The layout must contain R.id.recycler; there is no null check. The fixed size tells
		// RecyclerView that item changes do not resize the list itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			// The string keys must match the ones written in onSaveInstanceState; a missing key
			// gives null, false or 0.
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restores the spinner and refresh flags so onCreateOptionsMenu rebuilds the same
			// action bar state.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                        intent.getBooleanExtra("fromNotification", false);
                }

		refreshPending = false;
		// While the manager is already loading, no second load is started; its broadcast will
		// deliver the result.
		if (!Radio257487_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Radio257487_track_types,
				R.array.Radio257487_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours. The max age drops to 0 when the info dialog was showing
				// or fetching before recreation.
				startPlaylistLoad(showingInfo || gettingInfo ? 0 : 86400000L); // 24h
			} else {
				// A non-expandable playlist is built directly from the four resource arrays with a
				// fixed id and repeat off; the shuffle mode follows getPlaylistMode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio257487/radio_playlist_1546";
				Playlist.PlaylistExpander tracks = expander.withResources(
							this,
							R.array.Radio257487_track_files,
							R.array.Radio257487_track_titles,
							R.array.Radio257487_track_descriptions,
							R.array.Radio257487_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				// Usually runs before the service is bound, so an autoPlayTrack waits for
				// onServiceConnected.
				refreshTrackList();
			}
		} else {
			// With saved state the expandable and refresh flags were already restored above, so
			// they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio257487_track_types,
					R.array.Radio257487_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio257487_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Lets the volume keys adjust the music stream that playback uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a colour.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Keeps the share item only when showShareAction is set, and the refresh item only when
	 * refreshNeeded is set. A spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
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

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * A result of false hands the item on to the base class; the shuffle and unmatched items rely
	 * on this.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			// The list position is saved before expanding, so refreshTrackList can scroll back to
			// it once the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		case R.id.share:
			{
				// The share text prefers the service's now-playing text, skipping it when empty or
				// equal to no_track, and appends the uri of a remote item. Example: title T with
				// remote uri U gives listening_to(T) + " " + U.
				String text = "";
				if (audioService != null &&
						audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null &&
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else {
					if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
						// Without a service track, the playlist's current item is formatted by
						// buildTrackTitle.
						text = buildTrackTitle(playlist.getCurrentItem());
					}
				}

				// Last fallback: the station name for currentIndex inside the listening_to string.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(
							this, currentIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
			result = true;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;		// Pass to super
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;		// Pass to super
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		// Always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				// Sends the service its own stop action, addressed to the service's class.
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			result = true;
			break;

		default:
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only an expandable playlist is reloaded. An EXPANDED status triggers a new expansion, while
	 * SAVED loads the stored file with a 24-hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257487_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000); // 24 hours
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
	 * Only records the retain request before delegating to the base class.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every field that onCreate reads back. The scroll offset is taken from the live track
	 * info view and written only while that dialog is showing, so otherwise restore reads the
	 * default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binding with BIND_AUTO_CREATE creates the service if needed. The START action and player
	 * type 3 go in the bind intent, and onServiceConnected finishes the setup.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !bindRequested) {
			bindRequested = true;

			Intent bindIntent = new Intent(
				"com.welletec.biblia.nvi.emportugues.audio.action.START",
				null,
				this,
				AudioService.class);
			bindIntent.putExtra(
				"com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE",
				3);
			bindService(
				bindIntent,
				audioConnection,
				BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, which pairs with onStop
		// unregistering it and setting the field back to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				LocalBroadcastManager manager = broadcastManager;
				manager.registerReceiver(
					audioReceiver,
					filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
					ringtoneReceiver,
					filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
					playlistReceiver,
					filter);
			}
		}

		// Does nothing until the service is connected, since updateProgress needs audioService.
		updateProgress();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
	 * sync, unbinds, and unregisters the three receivers registered in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio257487_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (listTask != null) {
			listTask.cancel(true);
			listTask = null;
		}

		// Unbinding happens only after a connection; clearing bindRequested lets the next onStart
		// bind again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			LocalBroadcastManager manager = broadcastManager;
			manager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are cleared so they are looked up again; a null trackTitleView also
		// makes updateProgress rewrite the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled so its listener does not post dialog work after
		// destruction.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog; cancelling it cancels infoTask and removes the
	 * dialog so it is built fresh next time. Dialog 2 is the track info dialog, and its view is
	 * kept in trackInfoView for onPrepareDialog to fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							// removeDialog is called only when a task was running; a cancel with
							// no task leaves the dialog cached.
							removeDialog(3);
						}
					}
				});
			}
			break;

		case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing the flag stops onSaveInstanceState from reopening the
							// dialog after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For dialog 2, each field's heading, divider and text are shown only when that value is
	 * non-empty. Example: an empty trackArtist hides all three artist views.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				// Track title
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title falls back to track_has_no_title.
					titleText.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
				}

				// Artist
				View title = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (!TextUtils.isEmpty(trackArtist)) {
					if (title != null) {
						title.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				title = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (!TextUtils.isEmpty(trackAlbum)) {
					if (title != null) {
						title.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				title = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (!TextUtils.isEmpty(trackYear)) {
					if (title != null) {
						title.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				title = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (!TextUtils.isEmpty(trackShoutcast)) {
					if (title != null) {
						title.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				title = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (!TextUtils.isEmpty(trackDescription)) {
					if (title != null) {
						title.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would be clamped to the old content height.
							scroller.post(new Runnable() {
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Starts fetching info for pendingItem while the progress dialog shows. A live stream is
		// queried only when its uri differs from lastFailedStreamUri; otherwise it is shown with empty
		// metadata. A packaged asset is read through a file descriptor, and anything else is
		// fetched remotely.
		case 3:
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								public void onTrackInfo(StreamMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							};

						// pendingItem stays set during the fetch so a recreation in the meantime
						// restarts it.
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					} else {
						// The stream's uri matches lastFailedStreamUri, so the dialog opens at
						// once with empty metadata.
						showTrackInfo(item, StreamMetadata.empty()); // No stream metadata
					}
				} else {
					pendingItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public void onTrackInfo(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						infoTask = task;

						try {
							// The track is packaged in the app's assets
							String assetPath = item.uri;
							// A non-empty playlist folder is prefixed to the asset name. Example:
							// folder "radio" and uri "a.mp3" give "radio/a.mp3".
							String rootPath = (playlist != null) ? playlist.folder : null;
							if ((rootPath != null) && !"".equals(rootPath)) {
								assetPath = rootPath + "/" + assetPath;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
							task.execute(descriptor);
						} catch (IOException exception) {
							exception.printStackTrace();

							// When the asset cannot be opened, the fetch state is cleared and
							// showTrackInfo runs with null metadata, so the dialog still shows the
							// title and description.
							infoTask = null;
							pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
										public void run() {
											showTrackInfo(item, null);
										}
									});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// No item to fetch, for example after a recreation without one. The dialog's
				// removal is posted so it runs after the framework has finished preparing it.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * False for a null uri or one equal to lastFailedStreamUri, so only a new uri is queried.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastFailedStreamUri);
	}

	/**
	 * May be called from a task listener. The fetch state is cleared at once, and the dialog work
	 * is posted to the handler, which switches from progress dialog 3 to info dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					// Example of the stream case: item title T and song S give T, two line
					// separators, then S. The status text lists online or offline, listeners,
					// peak, maximum and bitrate, one per line.
					if (metadata != null &&
						metadata != StreamMetadata.empty()) {
						String endl = System.getProperty("line.separator");
						trackTitle = (metadata.getSongTitle().length() > 0) ?
							item.title + endl + endl + metadata.getSongTitle() : item.title;

						trackShoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl;
						trackShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endl;
						trackShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endl;
						trackShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + endl;
						trackShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
                            			}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections;
					// the description comes from the item and the scroll starts at the top.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
	 * either applies the playlist or falls back to expanding it.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent(
			"com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.action.LOAD",
			null,
			this,
			Radio257487_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257487_playlist.json");
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as a row without an adapter position, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry encodes the action in its group id (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share) and the track index in its item id; onContextItemSelected decodes both. Only valid
	 * indexes get a menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
            if (playlist != null &&
                        playlist.isValidIndex(index)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        menu.setHeaderTitle(item.title);
                        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                    } else {
                        menu.setHeaderTitle(R.string.audio_context_menu_title);
                    }

                    if (canSetRingtone && hasTelephony()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                    if (canSetNotificationSound) {
                        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                    }
                    if (canSetAlarmSound) {
                        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                    }
                    if (canShare) {
                        menu.add(4, index, 0, R.string.audio_context_menu_share);
                    }
                }
	}

	/**
	 * Records the request first so the dialog listeners and onRequestPermissionsResult can find
	 * it. The storage permission is requested with requestCode (1, 2 or 3) as the request code,
	 * which onRequestPermissionsResult maps back to a sound type.
	 */
	private void setSoundAfterPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored code rather than the parameter, because the
									// listener runs later on the same instance.
									ActivityCompat.requestPermissions(Radio257487.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									break;
								default:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			// The permission is already held: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and
			// 3 to TYPE_ALARM, and the pending request is cleared at once.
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

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * The item id carries the track index and the group id chooses the action. An item id of -1
	 * and unknown groups go to the base class, while handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			AudioItem audioItem = null;
			boolean sendEvent = false;

			switch (item.getGroupId()) {
			case 1:
				if (canSetRingtone) {
					// Write-settings access is needed first. When it is missing, the settings
					// screen is opened, and onActivityResult resumes with the same code and index.
					if (canWriteSettings()) {
						setSoundAfterPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						setSoundAfterPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						setSoundAfterPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String text = buildTrackTitle(selectedItem);

							// buildTrackTitle wraps even an empty result in listening_to, so this
							// fallback applies only when that string itself is empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNames.getName(
										Radio257487.this, currentIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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

			case 6:	// Show track description
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;

			// Builds a play intent as a PendingIntent and gives it to the cache, which fires it
			// once the download finishes. Live streams and non-downloadable items are skipped.
			case 11:	// Download, then play
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						// Fresh request codes keep each PendingIntent distinct. With flags 0, a
						// matching earlier one would otherwise be returned with its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257487_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
						}
						// A nested PendingIntent lets the service reload this playlist from its
						// saved file when it starts from the download.
						Intent loadIntent = Radio257487_PlaylistManager.createLoadIntent(this, "Radio257487_playlist.json");
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(
								this,
								requestCode,
								playIntent,
								0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent(
										"com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
								intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							sendEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:	// Download
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent(
									"com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadDefault(audioItem.uri);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrack(index);
				sendEvent = true;
				break;

			case 16:	// Pause index
				// Pause, and stop in group 17, act only when the service is playing this playlist
				// and the index is its current track.
				if ((audioService != null) &&
						(playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) &&
					playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case 17:	// Stop index
				if ((audioService != null) &&
						(playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) &&
					playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			// For the current track, playback stops first and then the cached size resets to 0.
			// For any other track the size resets only if the cache is bound. The list is redrawn
			// in both cases.
			case 18:
				if (audioService != null &&
						playlist != null) {
					boolean refreshList = false;
					if ((playlist.isSameAs(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
						}
						refreshList = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
							refreshList = true;
						}
					}

					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent(
									"com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			// sendEvent is set only for the download-and-play and play groups.
			if (sendEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Play hands this playlist to the service and starts the current index, or 0 without a
	 * playlist. Prev and next move the service when it holds this playlist; otherwise they only
	 * move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isThisPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isThisPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				// Shuffle toggles between its two modes. Repeat cycles OFF, then ONE_TRACK, then
				// ALL_TRACKS, then back to OFF, each change announced with a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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

        @Override
        public void onBackPressed() {
                super.onBackPressed();
        }

	/**
	 * 50 is the request code of the write-settings screen. If access is now granted and a request
	 * is pending, the flow continues to the storage permission step; otherwise the request is
	 * dropped. The base class always sees the result too.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
                    if (canWriteSettings()) {
                        if (permissionRequestCode != -1 &&
                            permissionTrackIndex != -1) {
                            setSoundAfterPermission(permissionRequestCode, permissionTrackIndex);
                        }
                    } else {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                    break;
		default:
                    break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 come from setSoundAfterPermission. An empty grantResults, as from an
	 * interrupted request, counts as denied. The pending request is cleared afterwards in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Refuses with a toast when external storage is unmounted, there is no playlist or valid item,
	 * the item is a live stream, or a ringtone is asked for on a device without telephony.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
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
	 * Only the three RingtoneManager types used in this file are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;

		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	/**
	 * Stores the text even when the view is missing, so the saved state and the no_track
	 * comparisons still see it.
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
	 * Adds artist, album and year in parentheses when present. Example: title T, artist A, no
	 * album, year Y gives "T (A, Y)", and a remote item appends a space and its uri. An empty
	 * title uses the uri instead, and the result is wrapped in listening_to.
	 */
	private String buildTrackTitle(AudioItem item) {
		String result = "";

		if (item != null) {
			result = item.title;
			if (result != null &&
				result.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}

				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				result = item.uri;
				if (result == null ||
					result.length() <= 0) {
					result = "";
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Moves the playlist cursor, then reads the item through the adapter, which must be a
	 * PlaylistAdapter. Nothing is sent unless both the item and the service exist.
	 */
	private void playTrack(int index) {
            if (playlist != null) {
                    playlist.setCurrentIndex(index);
            }
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            AudioItem item = null;
            if (adapter != null) {
                item = (AudioItem)((PlaylistAdapter)adapter).getItem(index);
            }

            if (item != null &&
                    audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateProgress write the new track's title.
                trackTitleView = null;

                // If not bound yet, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI. Once bound, the UI is refreshed right away.
                if (!audioBound) {
                    bindRequested = true;
                    bindService(
                            intent,
                            audioConnection,
                            BIND_AUTO_CREATE);
                } else {
                    updateProgress();
                }
            }
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file that exists at the path
	 * the cache service gives.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Gives newPlaylist to the service. When the service's playlist does not match this one,
	 * newPlaylist is accepted only if it isSameAs the service's playlist. The current index is
	 * then carried over: taken from the service's list when that entry equals the service's
	 * current item, otherwise found in newPlaylist by item and then by uri. The playback state is
	 * copied too.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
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
						// Find the service's current track in the new playlist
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
	 * Reconciles cache entries with the files on storage and the service's playback, off the UI
	 * thread. activity must be set before execute. It returns whether anything changed, so
	 * onPostExecute redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257487 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if ((playlist != null) &&
				activity.audioCacheService != null) {
				boolean storageMounted = isExternalStorageMounted();
				boolean canDownload = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isPlayingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, items are compared with AudioItem.empty()
					// instead of the service's item.
					AudioItem playingItem = (isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();
					// The cancelled check in the loop condition lets onStop's cancel end the scan
					// between tracks.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isPlaying = audioItem.isSameAs(playingItem);
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A stored entry keeps its flag only while storage is mounted with its file
								// still present; otherwise the flag is cleared.
								if (cacheItem.flagged) {
									if (!(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued entry starts downloading only while the network is
								// connected and the item is downloadable and not live.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() &&
										!audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThis || !isPlaying) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The track being played gets STREAMING, PLAYING or PAUSED from the
							// service. A stopped service leaves it unchanged and skips the changed
							// flag.
							if (isPlayingThis && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the flag reconciliation runs; entries that need no
					// change continue without setting changed.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged) {
									if (!(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
                                AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connect it stores the service and updates the UI, and starts the blinker when paused on
	 * this playlist. If the service already holds the same non-empty playlist, the activity adopts
	 * the service's object; if the service has none or an empty one, it gets this playlist. A
	 * different non-empty playlist is left in place.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			Radio257487.this.audioService = (AudioService)binder.serviceRef.get();
			Radio257487.this.audioBound = true;

			updateProgress();

			if (audioService != null &&
				isThisPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist queue = audioService.getPlaylist();
				if (queue != null && queue.size() != 0) {
					if (playlist.isSameAs(queue)) {
						playlist = queue;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(queue);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Play track if requested
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Radio257487.this.audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// The cache file is set before loading so the load goes to the intended file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio257487_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * PLAYLIST_LOADED applies the playlist and saves it again. PLAYLIST_NOT_LOADED falls back to
	 * expanding from resources, and PLAYLIST_EXPANDED applies it and stops the spinner. An ERROR
	 * with ERROR_EXPANDING stops the spinner as well.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				applyPlaylist(true);
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio257487.this.expandPlaylist();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				applyPlaylist(false);
				Radio257487.this.hideRefreshAction();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
					"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						Radio257487.this.hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * updated is worked out against the old playlist before the new one replaces it, so the
		 * order of these steps matters. When updated is true, audioService is known to be
		 * non-null, which the dereference further down relies on.
		 */
		private void applyPlaylist(boolean loaded) {
			// The service follows the new playlist only if it had none or was playing this one
			boolean updated = !(audioService == null ||
				(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;  // Default repeat mode
			Playlist.ShuffleMode shuffleMode = Radio257487.this.getPlaylistMode();

			// The manager leaves its result in the shared static slot; repeat is reset to OFF and
			// shuffle follows the saved preference.
			Playlist queue = Radio257487_PlaylistManager.getSharedPlaylist();
			if (queue != null) {
				playlist = queue;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncServicePlaylist(playlist);

				refreshTrackList();

				// After a load from file the playlist is saved straight back through the manager.
				if (loaded) {
					savePlaylist();
				}
				if (updated) {
					Radio257487.this.audioService.setPlaylist(playlist);
					Radio257487.this.audioService.playerType = 3;
				}

				if (loaded) {
					Radio257487.this.updateProgress();

					if (Radio257487.this.audioService != null &&
						Radio257487.this.isThisPlaylistPlaying()) {
						if (Radio257487.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (Radio257487.this.blinker != null) {
								Radio257487.this.blinker.start();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only while the service plays this playlist. STATE_CHANGED updates the buttons, the time
	 * text and the blinker, then redraws the list so row states follow. POSITION_CHANGED writes
	 * the time, and the seek bar when cached. NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			RecyclerView.Adapter adapter = null;
			
			if (isThisPlaylistPlaying()) {
				if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
					intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
					// The state name must match a PlaybackState constant for valueOf to succeed.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Playing:
						updateProgress();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// While paused the blinker makes the time text flash; the Playing, Preparing
					// and Stopped cases stop it and leave the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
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

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it already shows no_track.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}

					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						int pos = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
				} else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text that arrives while stopped is
					// blanked unless the title already shows no_track.
					if (text != null && text.length() != 0) {
						if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Recognises both outcome broadcasts of the ringtone service but takes no action for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reads the position once a second and posts itself again only while the service is playing,
	 * so the ticking ends by itself on pause or stop. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int pos;

				if (seekBar != null) {
					pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick shows or hides the time text according to blinkVisible and then flips it, so
	 * successive ticks alternate.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Seeds the manager's shared slot with a playlist that has only the id and modes, then passes
	 * the four resource array ids so the manager builds the tracks and saves them. The spinner
	 * stays until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.welletec.biblia.nvi.emportugues.Radio257487.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio257487_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio257487/radio_playlist_1546";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio257487_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257487_track_files);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257487_track_titles);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257487_track_descriptions);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257487_track_types);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257487_playlist.json");
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, and saves it under PLAYLIST_MODE, the key getPlaylistMode reads first. A null
     * status, as from the menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist queue;
        if (audioService != null) {
            queue = audioService.getPlaylist();
        } else {
            queue = null;
        }
        if (queue != null) {
            queue.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * The service is told first through its own setter, then the local playlist; the mode is saved
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

	/**
	 * Reuses one Toast so quick toggles replace its text instead of queueing separate toasts.
	 */
	private void showToast(String message) {
		if (message != null &&
			message.length() > 0) {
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
	 * The same click listener handles OK and Cancel and tells them apart by the which argument;
	 * back or an outside tap reaches cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Radio257487.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
}
