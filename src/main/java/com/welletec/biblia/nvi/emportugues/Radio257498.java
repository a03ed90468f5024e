/*
 * Shows a radio playlist and drives a bound AudioService by starting it with play, pause, stop,
 * previous and next action intents, then mirrors the service's state from local broadcasts. The
 * playlist is built at once from four string-array resources. When it is expandable,
 * Radio257498_PlaylistManager instead loads, expands and saves it, and hands it back through its
 * static current playlist plus a broadcast. Row context menus fetch track info behind a progress
 * dialog, set a track as a system sound after permission steps, share it, or drive the audio
 * cache. onStart binds and registers receivers, onStop undoes both, and dialog and refresh state
 * survive recreation through the saved Bundle.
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

public class Radio257498 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static final String HARDCODED_ANALYTICS_CATEGORY = "Radio";

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle. They form a number space
	 * apart from the context-menu groups below, so sharing the value 2 with
	 * SET_AS_NOTIFICATION_CONTEXT_MENU causes no clash.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	// Context menu groups; the first three are also used as permission request codes
	private static final int SET_AS_RINGTONE_CONTEXT_MENU = 1;
	private static final int SET_AS_NOTIFICATION_CONTEXT_MENU = 2;
	private static final int SET_AS_ALARM_CONTEXT_MENU = 3;
	private static final int SHARE_CONTEXT_MENU = 4;
	/**
	 * Checked before the switch in onContextItemSelected. The cache and playback groups 11 to 19
	 * are matched there as bare literals, so a new group constant must avoid 1 to 4, 6 and 11 to
	 * 19.
	 */
	private static final int TRACK_INFO_CONTEXT_MENU = 6;

	/**
	 * Request code for the system write-settings screen, answered in onActivityResult. It stays
	 * apart from the runtime-permission codes 1 to 3 that setAsSound passes to requestPermissions.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // UI
    private AudioService audioService;
	private String statusText;

	private CacheListener trackInfoLoader;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, and
     * onPrepareDialog reads it to start the fetch. It is saved under "GettingTrackInfo", so after
     * recreation onCreate loads the playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;

    // broadcast receivers, to provide callbacks from service
    private AudioServiceReceiver audioServiceReceiver;

    // UI controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;

	/**
	 * Volatile so a read from another thread sees the latest value. hasNewStatus compares stream
	 * uris against it, and a live stream with this uri opens the info dialog without a metadata
	 * query. It is persisted under the key "LastBad7Html".
	 */
	volatile String lastFailedStreamUri;
	private Playlist playlist;
    private Toast toast = null;

	/**
	 * Created while the activity is constructed, so it posts to the main thread. Track-info
	 * callbacks use it to remove and show dialogs from task threads.
	 */
	private final Handler handler = new Handler();

	/**
	 * Null until onCreateOptionsMenu finds the refresh item with refreshNeeded set, and null again
	 * once that item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that arrived before the menu item existed;
	 * onCreateOptionsMenu honours it and showRefreshMenu clears it.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; onCreate sets it whenever the
	 * playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType mediaMode = PlayerType.STREAM;
	private SeekBar seekBar;
	/**
	 * Holds the last vibrant swatch color; a swatch value of -1 is ignored, so the previous value
	 * stays.
	 */
	private int toolbarColor;
	private boolean cacheBound;
	/**
	 * These five flags gate the matching context-menu entries and their handlers: an entry is
	 * added, and its action run, only while its flag is true. All of them start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;
	/**
	 * Rotation read from the default display in onCreate; it stays -1 until then, or when no
	 * display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in the
	 * following onPause.
	 */
	private boolean retainingConfig;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return HARDCODED_ANALYTICS_CATEGORY;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gets the title to use for analytics and stats.
	 * @return The title to use for analytics and stats.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257498_activity_title);
	}

	@Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Does not call super, so any handling the base activity attaches to the user leaving is
	 * skipped here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * -1 means the swatch found no vibrant color, and the control strip then keeps its background.
	 * The dark color is always passed on; applyThemeColors treats -1 as a request to resolve the
	 * color from the toolbar theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantColorDark) {
		if (vibrantColor != -1) {
			this.toolbarColor = vibrantColor;

			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(vibrantColorDark);
	}

	/**
	 * Loads the ad into contentAdLayout once the base class has run its own delayed-load step;
	 * onCreate also requests one load on start.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * True while the track-info dialog is up; the dialog's OK button and its cancel both clear it.
     * It is saved across recreation, so onPrepareDialog refills the restored dialog and
     * onSaveInstanceState captures its scroll.
     */
    protected boolean showingTrackInfo;
	/**
	 * Passed to StationNames.getName to form the fallback share text when no track text is
	 * available.
	 */
	int activeIndex = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. Whichever
	 * of refreshList and onServiceConnected runs with both a playlist and a service plays it once
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;

    private TextView trackTitleView;
	private TextView currentTimeView;

	/**
	 * Refreshes the elapsed-time text, and the seek bar when one exists, from the service
	 * position. It reposts itself one second later only while the service reports playing, so a
	 * pause or stop ends the loop without explicit removal. A position of -1 means there is none:
	 * the time shows "0:00" and the seek bar also receives -1.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);	// Wait 1 second before doing another
					}
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						setTimeText(TimeFormatter.format(progress));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);	// Wait 1 second before doing another
					}
				}
			}
		}
	};

	/**
	 * Flipped on every blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Blinks the elapsed-time text while playback is paused; stopBlinking halts it and forces the
	 * text visible again.
	 */
	private Blinker blinkHelper = new Blinker(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
						titleBlinkVisible = !titleBlinkVisible;
					}
				}
			});

	/**
	 * Runs on return from the system write-settings screen. If writing settings is now allowed,
	 * the request parked by requestSettingsPermission resumes through setAsSound, which next
	 * checks the storage permission; otherwise the parked request is dropped. Every result is
	 * still passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setAsSound(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before onStart registers the three receivers with it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257498_activity_title);

		// Set up the buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by radio_controls. With NO_ID the inflated root keeps the id from
        // its own layout, so the button lookups below can find its children; a layout without the
        // stub skips this step.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

		// Each button is looked up only if not already cached, then wired to onClick. onClick also
		// handles prev, next and the shuffle and repeat indicators by id.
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

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, so the key strings must stay identical on both
        // sides. A restored statusText is shown at once, so the title survives rotation.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingTrackInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack of -1, or a missing extra, means nothing is played automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

		// There are three startup paths. If the manager is already loading or expanding, the
		// result will arrive as a broadcast, so only a fresh start computes expandability, and
		// refresh progress shows while expanding. An idle expandable playlist is loaded from its
		// JSON file with a max age of 0 when track info is shown or being fetched, otherwise
		// 86400000 ms, which is one day. Any other playlist is built synchronously from the
		// resources and shown.
		if (Radio257498_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257498_track_types, R.array.Radio257498_track_files);
				refreshNeeded = playlistExpandable;
			}
            if (Radio257498_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
		} else {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio257498_track_types, R.array.Radio257498_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(((showingTrackInfo || gettingTrackInfo)
						? 0L : 86400000L));
			} else {
				// Same id, source, modes and owner as expandPlaylist sets; here the track data
				// comes straight from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio257498/radio_playlist_1555";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio257498_track_files,
						R.array.Radio257498_track_titles,
						R.array.Radio257498_track_descriptions,
						R.array.Radio257498_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getDefaultPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();

				refreshList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

        // -1 asks applyThemeColors to take the accent color from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
	}

	/**
	 * Called once per id until removeDialog discards the cached dialog. The info dialog's view is
	 * kept in trackInfoView, where onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setView(this.trackInfoView)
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
						});
				return builder.create();
			}

            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog builds a fresh one and onPrepareDialog starts a new fetch. With no
                // task set, cancelling leaves the fields as they are.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }

		return super.onCreateDialog(id);
	}
	
	/**
	 * Share appears only when showShareAction is set. The refresh item is kept only while
	 * refreshNeeded is set, and a progress request made before the menu existed is applied now.
	 * The base class gets the inflater through its three-argument variant.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshProgressPending) {
				showRefreshMenu();
			}
		} else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Shuffle choices leave handled false, so super also sees the item. Repeat choices count as
     * handled only when a playlist exists.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
	            break;
            }

	    	case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
	    		break;
	    	}

	    	case R.id.repeat_mode_off: {
				if (playlist != null) {
					handled = true;
					Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, null);
				}
	    		break;
	    	}

	    	case R.id.repeat_mode_single: {
				if (playlist != null) {
					handled = true;
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, null);
				}
	    		break;
	    	}

	    	case R.id.repeat_mode_all: {
				if (playlist != null) {
					handled = true;
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, null);
				}
	    		break;
	    	}

	    	case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		handled = true;
	    		break;
	    	}

            // Saves the scroll position before expansion replaces the list, then starts expansion,
            // which also shows refresh progress.
            case R.id.refresh: {
                handled = true;

                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
	    		handled = true;
	    		break;
	    	}

		    // Text is chosen in order of preference. First comes the service's now-playing text,
		    // plus the uri of a remote current item; then the current playlist item; then the
		    // station name. Example: now-playing "Song" with a remote item gives the listening_to
		    // format of "Song", then a space, then the item uri. Now-playing text equal to
		    // no_track is ignored.
		    case R.id.share: {
		    	String nowPlaying = "";
		    	if ((audioService != null) && (audioService.hasTrack())) {
					String text = audioService.getNowPlayingText();
					if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track))))  {
						nowPlaying = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
		    	} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
		    		nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		    	}

		    	// Just share the default text if no track is found
		    	if (nowPlaying.length() == 0) {
		    		nowPlaying = getString(R.string.listening_to, StationNames.getName(this, activeIndex));
		    	}
		    	
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");  
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);  
				startActivity(shareIntent);
				handled = true;
	    		break;
	    	}

		    default:
		    	break;
	    }

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The row index travels as the menu item id and the action as its group, both set in
	 * onCreateItemContextMenu. An id of -1 belongs to another menu and goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		// Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
		// pendingTrackInfoItem.
		if (group == TRACK_INFO_CONTEXT_MENU) {
			if (this.playlist != null) {
				AudioItem selectedItem = this.playlist.getItem(position);
				if (selectedItem != null) {
					this.pendingTrackInfoItem = selectedItem;
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			return true;
		}

		switch (group) {
			// Each sound choice runs only when its flag allows it. Without write-settings access
			// the request is parked and the user is sent to the settings screen; it resumes in
			// onActivityResult.
			case SET_AS_RINGTONE_CONTEXT_MENU: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setAsSound(SET_AS_RINGTONE_CONTEXT_MENU, position);
					} else {
						requestSettingsPermission(SET_AS_RINGTONE_CONTEXT_MENU, position);
					}
				}
				break;
			}

			case SET_AS_NOTIFICATION_CONTEXT_MENU: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setAsSound(SET_AS_NOTIFICATION_CONTEXT_MENU, position);
					} else {
						requestSettingsPermission(SET_AS_NOTIFICATION_CONTEXT_MENU, position);
					}
				}
				break;
			}

			case SET_AS_ALARM_CONTEXT_MENU: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setAsSound(SET_AS_ALARM_CONTEXT_MENU, position);
					} else {
						requestSettingsPermission(SET_AS_ALARM_CONTEXT_MENU, position);
					}
				}
				break;
			}

			// The share text comes from buildNowPlayingText; the station-name text replaces it
			// only when that result is empty.
			case SHARE_CONTEXT_MENU: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							String nowPlaying = buildNowPlayingText(selectedItem);
							String shareText = (nowPlaying.length() == 0)
									? getString(R.string.listening_to, StationNames.getName(this, this.activeIndex))
									: nowPlaying;
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			// Builds a PendingIntent that starts AudioService playing this index of this playlist,
			// carrying a second PendingIntent that reloads the playlist JSON; it is handed over
			// together with the download request. Each PendingIntent gets a fresh IdGenerator
			// request code, because the system reuses an existing PendingIntent for an equal
			// intent with the same code. The download goes to the bound cache service when
			// present, else a DOWNLOAD intent starts it.
			case 11: {
				// Download the track and play it once it has been cached
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257498_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
						}
						Intent loadIntent = Radio257498_PlaylistManager.createLoadIntent(this,
								"Radio257498_playlist.json");
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
										selectedItem.uri);
								downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Downloads without autoplay, through the bound cache service or, when none is bound,
			// a DOWNLOAD intent with AUTOPLAY false. Live streams and items that are not
			// downloadable are skipped.
			case 12: {
				// Download the track without playing it
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
									selectedItem.uri);
							downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadDefault(selectedItem.uri);
						}
					}
				}
				break;
			}

			// Works only while the cache service is bound; this case has no intent fallback.
			case 13: {
				// Cancel a download
				if (this.playlist != null && audioCacheService != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}

			// Both groups start the selected track the same way a row tap does.
			case 14:
			case 15: {
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Acts only when the service plays this playlist and the row is its current track, so
			// one row's menu cannot pause a different running track.
			case 16: {
				// Pause the selected track if it is the current one
				if (audioService != null && this.playlist != null
						&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 17: {
				// Stop the selected track if it is the current one
				if (audioService != null && this.playlist != null
						&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			// For the current track, playback stops before the cached size is set to 0. For other
			// rows only the size is zeroed, and only while the cache service is bound. The list is
			// redrawn whenever a change was made.
			case 18: {
				// Remove the cached copy, stopping playback first if it is playing
				if (audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(this.playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(this.playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes through the bound cache service, or through a DELETE intent to
			// AudioCacheService when none is bound.
			case 19: {
				// Delete the downloaded file
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
									selectedItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(selectedItem.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled above consumes the event, even when a flag or a missing playlist
		// made it do nothing.
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Parks the type and row in the pending fields so onActivityResult can resume. OK opens this
	 * package's write-settings screen with REQUEST_WRITE_SETTINGS. Cancel, any other button, or
	 * dismissing the dialog clears the parked request.
	 */
	private void requestSettingsPermission(final int type, final int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					} break;

					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					} break;

					default: {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					} break;
					}
				}
			},
	    	new DialogInterface.OnCancelListener() {
				@Override
    			public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

    /**
     * -1 means no request is parked. The type is one of the first three context-menu groups and
     * doubles as the runtime-permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Codes 1 to 3 come from setAsSound's storage-permission request, and a grant applies the
     * matching sound type to the parked row. The pending fields are cleared afterwards for every
     * code, including the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE_CONTEXT_MENU: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_AS_NOTIFICATION_CONTEXT_MENU: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_AS_ALARM_CONTEXT_MENU: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys mirror the ones read in onCreate. The info scroll offset is written only while the
	 * dialog shows and its scroll view exists; otherwise the key is absent and onCreate falls back
	 * to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Saves the scroll position on every pause so refreshList can restore it later.
     */
    @Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any unfinished info fetch and clears the pending item before the activity goes away,
     * then drops the service reference.
     */
    @Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

        this.audioService = null;

    	super.onDestroy();
    }

	/**
	 * Only expandable playlists are refreshed on return. An EXPANDED status starts a new
	 * expansion, SAVED reloads the file with a one-day max age, and any other status changes
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257498_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The player type is re-read on every start. serviceBinding blocks a second bindService while
	 * the first is still connecting. Each receiver is registered only if null, which onStop
	 * ensures by unregistering and nulling it. syncPlayerUi does nothing until the service has
	 * connected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		mediaMode = PodcastPreferences.getPlayerType(this);

        // Start and bind player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this,
            		AudioService.class);
            intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver to synchronize UI state with player
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.playlistReceiver, filter);
			}
		}

        syncPlayerUi();
    }

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The
	 * cached title view and seek bar are dropped so they are looked up again later; the next
	 * connection's syncPlayerUi then rewrites the title.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio257498_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
			serviceBinding = false;
        }

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	// User interaction

    @Override
	public void onClick(View v) {
		// Play hands the current playlist to the service and asks for its current index, or 0 when
		// there is no playlist. Prev and next go to the service only when it holds this playlist;
		// otherwise they move the playlist's own index and redraw the list.
		if (v == null) {
			return;
		}

		int id = v.getId();

        if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles relative to the stored default mode, not the playlist's field: SEQUENTIAL
			// becomes SHUFFLE, and anything else becomes SEQUENTIAL.
			Playlist.ShuffleMode mode = getDefaultPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
			// is no playlist.
			Playlist.RepeatMode mode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF: {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(
							mode,
							getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(
							mode,
							getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(
							mode,
							getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}
		}
	}

    /**
     * Before API level 23 there is no separate write-settings grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Also true when no TelephonyManager is returned; only an explicit PHONE_TYPE_NONE counts as
     * incapable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Parks the type and row first so a permission answer can resume the request. Without storage
     * permission, either a rationale dialog whose OK requests the permission, or a direct request,
     * is made with the type as request code, and the work continues in onRequestPermissionsResult.
     * With permission, the type maps to a RingtoneManager type and the parked request is cleared;
     * an unknown type does nothing.
     */
    private void setAsSound(final int type, final int trackPosition) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackPosition;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
								} break;

								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Radio257498.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
								} break;

								default: {
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
								} break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}

		switch (type) {
			case SET_AS_RINGTONE_CONTEXT_MENU: {
				setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case SET_AS_NOTIFICATION_CONTEXT_MENU: {
				setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case SET_AS_ALARM_CONTEXT_MENU: {
				setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
    }

    /**
     * Tests whether the playlists are the same, not whether audio is playing; a bound service
     * holding this playlist while stopped still counts.
     */
    private boolean isPlayingThisPlaylist() {
    	return ((audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(audioService.getPlaylist())));
    }

	/**
	 * Throws for anything but the three RingtoneManager types; every caller here passes one of
	 * those.
	 */
	private String getSoundTypeLabel(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
    }

	/**
	 * Checks, in order: external storage is mounted, the row is valid, the item is not a live
	 * stream, and the device has telephony for a ringtone. Each failure shows a toast. On success
	 * the item, the playlist folder and the sound type go to SetRingtoneService.
	 */
	private void setTrackAsSound(int position, int soundType) {
		if (!isStorageMounted()) {
			String unableToSetSound =
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
			Toast.makeText(this, unableToSetSound, Toast.LENGTH_LONG).show();
			return;
		}

    	if (this.playlist != null) {
    		AudioItem item = (this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null);

    		if (item != null) {
    			if (item.type.isLiveStream()) {
    				String unableToSetSound =
    						getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
    				Toast.makeText(this, unableToSetSound, Toast.LENGTH_LONG).show();
    				return;
    			}

                // A device without telephony cannot use a ringtone
                if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

    			Intent intent = new Intent(this, SetRingtoneService.class);
    			intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
    			intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
				return;
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * The time view is looked up lazily and stays null when the layout has none; the text is then
	 * dropped.
	 */
	private void setTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
        	this.currentTimeView.setText(text);
    	}
	}

	/**
	 * statusText is kept even without a title view, so onSaveInstanceState can still restore it.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service holds this playlist; otherwise play shows.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Each entry uses the row index as item id and the action constant as group, the pair
	 * onContextItemSelected decodes. Invalid rows get no entries. A null item still gets the sound
	 * and share entries but no info entry, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(TRACK_INFO_CONTEXT_MENU, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((ringtoneAllowed) && (isPhoneCapable())) {
					menu.add(SET_AS_RINGTONE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(SET_AS_NOTIFICATION_CONTEXT_MENU, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(SET_AS_ALARM_CONTEXT_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(SHARE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_share);
				}
			}
        }
	}

	/**
	 * Negative positions are ignored; any other row tap plays that track through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		// Play the selected track
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void applyThemeColors(int vibrantColorDark) {
		// -1 asks for the toolbar theme's primary color; if that theme attribute does not resolve,
		// toolbarAccentColor keeps its earlier value. The light variant comes from the theme's
		// secondary color, defaulting to the accent. Play, pause and stop are tinted with SRC_IN,
		// which keeps each icon's shape and replaces its color.
		if (vibrantColorDark == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				vibrantColorDark = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				this.toolbarAccentColor = vibrantColorDark;
			}
		} else {
			this.toolbarAccentColor = vibrantColorDark;
		}
		this.toolbarAccentColorLight = this.toolbarAccentColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.toolbarAccentColorLight = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarThemeId), this.toolbarAccentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.toolbarAccentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.toolbarAccentColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}
	}

    //
	// Playlist
	//

	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; while true, refreshList or onServiceConnected plays track 0.
	 */
	private boolean autoPlayPending;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Starting accent colors, used until applyThemeColors replaces them.
	 */
	private int toolbarAccentColor = -536870913;
	private int toolbarAccentColorLight = -536870913;

	private void expandPlaylist() {
		// The manager receives a playlist built without track resources but with this activity's
		// id, the default shuffle, repeat OFF and the owner class. It is then asked to fill the
		// playlist from the four resource arrays and save the result to the JSON file. Refresh
		// progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent playerIntent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257498_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio257498/radio_playlist_1555";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio257498_PlaylistManager.setCurrentPlaylist(expander.build());

		playerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257498_track_files);
		playerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257498_track_titles);
		playerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257498_track_descriptions);
		playerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257498_track_types);
		playerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
				"Radio257498_playlist.json");
		playerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playerIntent);

		showRefreshMenu();
	}

	private void loadPlaylist(long maxFileAgeInMilliseconds) {
		// The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which
		// PlaylistManagerReceiver falls back to expandPlaylist.
		Intent playerIntent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.action.LOAD", null, this,
				Radio257498_PlaylistManager.class);

		playerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
				"Radio257498_playlist.json");

		playerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxFileAgeInMilliseconds);

		startService(playerIntent);
	}

	private void savePlaylist() {
		// The intent only names the file. The playlist itself travels through the manager's static
		// slot, so it must be set before the service starts.
		Intent playerIntent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.action.SAVE", null, this,
				Radio257498_PlaylistManager.class);
		playerIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
				"Radio257498_playlist.json");

		Radio257498_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playerIntent);
	}

	/**
	 * Contents of the info dialog: written by showTrackInfo, displayed by onPrepareDialog, and
	 * carried across recreation by the saved Bundle.
	 */
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// May run on a task thread, so the dialog work is posted to the handler. Without metadata
		// the title is the item title and the stats text is empty. Otherwise a song title is
		// appended after two line separators, for example "Station", a blank line, then "Tune",
		// and the stats text lists status, listeners, peak, maximum and bitrate. Artist, album and
		// year are blanked, so onPrepareDialog hides those sections.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					if ((metadata == null) || (metadata == StreamMetadata.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						String metadataTitle;
						if (metadata.getSongTitle().length() > 0) {
							metadataTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							metadataTitle = item.title;
						}
						trackInfoTitle = metadataTitle;
						// A non-zero status counts as online.
						String onlineText = getString(metadata.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						String shoutcast =
								onlineText + lineSeparator
							+	getString(R.string.metadata_current_listeners,
									Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
							+	getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
							+	getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
							+	getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
						trackInfoShoutcast = shoutcast;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewStatus(item.uri);
				}
			});
		}
	}

	// Builds the "listening to" text: title, then artist, album and year in parentheses
	private String buildNowPlayingText(AudioItem item) {
		// With title "T": artist "A" and year "Y" give "T (A, Y)"; album "B" and year "Y" give "T
		// (B, Y)"; a year alone gives "T (Y)". A remote item adds a space and its uri, and without
		// a title the uri alone is used. The result always goes through the listening_to format,
		// with an empty argument when nothing was found.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				nowPlaying = item.isRemote()
						? (title.length() > 0 ? title + " " : title) + item.uri
						: title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Written to both the activity's playlist and the service's copy, then persisted by name
		// under PLAYLIST_MODE, where getDefaultPlaylistMode finds it. commit writes synchronously.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Applied through the service and to the activity's playlist, then persisted under
		// REPEAT_MODE. PlaylistManagerReceiver resets loaded or expanded playlists to OFF.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void showToast(String text) {
		// One Toast is reused, so quick repeated taps replace its text instead of queueing several
		// toasts.
		if ((text != null) && (text.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preference file for the shuffle and repeat modes; the list position uses the
		// activity's own getPreferences file instead.
		return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		// A stored name wins, and Enum.valueOf throws IllegalArgumentException if it matches no
		// ShuffleMode. With no stored name, the mode comes from the playlist, then the service,
		// then SEQUENTIAL.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreListPosition() {
		// Scrolls to the saved first row, or to row 0 when nothing was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
		// stored as 0. The playlist's playback state and current index are saved alongside.
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Shows the refresh progress now, or once the menu item exists
	private void showRefreshMenu() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.refreshProgressPending = false;
		} else {
			this.refreshProgressPending = true;
		}
	}

	private void hideRefreshMenu() {
		// A null action view restores the normal refresh icon. Clearing the pending flag keeps a
		// later onCreateOptionsMenu from showing progress again.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.refreshProgressPending = false;
	}

	void syncPlayerUi() {
		// Acts only while the service holds this playlist. The title is rewritten only when
		// trackTitleView has been dropped, as playTrack and onStop do. While playing, the progress
		// loop starts one second later.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
				if (audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void refreshList() {
		// The first call creates the adapter with this activity as its three listeners; later
		// calls swap the playlist in. Autoplay then needs both a playlist and a service. Since &&
		// binds tighter than ||, a track starts when the service is stopped, or is paused on a
		// different playlist; paused on this playlist, it is left alone. A requested track is
		// consumed either way; otherwise track 0 plays only when autoPlayPending is set.
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_radio257498));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		restoreListPosition();
		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void playTrack(int position) {
		// The index moves even when nothing can be played. The item is read through the adapter,
		// so nothing starts without an adapter and a service. trackTitleView is dropped so
		// syncPlayerUi rewrites the title. When the service is not bound, it is bound with the
		// same play intent, and onServiceConnected finishes the UI sync.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlayerUi();
		}
	}

	// Keeps the current track when the service already plays an equivalent playlist
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// If the service's playlist matches ours, only its playback state is copied. If it is not
		// the same as the new one, the method returns and the service keeps its own. Otherwise the
		// service's current index is kept while it still points at the service's current item.
		// Failing that, the item is looked up in the new playlist by value, then by uri. An index
		// that is not valid leaves the new playlist's index unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureInitialized();
				if (!oldPlaylist.matches(this.playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackNumber = oldPlaylist.getCurrentIndex();
					if ((trackNumber == -1)
							|| !AudioItem.areSame(oldPlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackNumber = newPlaylist.indexOf(currentItem);
							if (trackNumber == -1) {
								trackNumber = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackNumber = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackNumber)) {
						newPlaylist.setCurrentIndex(trackNumber);
					}
				}
				// Playback state is copied whenever the service had a playlist, and the new
				// playlist is then handed to the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlinking() {
		// Stops only when the time view exists, because the text must then be made visible again.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// The seek bar is looked up lazily; a layout without one only has its time text reset.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private boolean isCachedFileValid(String path) {
		// A path counts as valid only when the cache service is bound and the file it maps the
		// path to exists.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Reconciles, in the background, the cache service's record for each playlist item with the
	 * files on storage and with the player's current state. It reads the enclosing activity's
	 * fields through activity, which must be set before execute. It returns whether any record
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio257498 activity;

		@Override
		protected final Boolean doInBackground(Void... voids) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean updated = false;
			if ((currentPlaylist != null)
					&& (this.activity.audioCacheService != null)) {
				// Both flags are read once per pass. A cached file is treated as valid only while
				// storage is mounted, so every verified item loses its flag when it is not.
				boolean available = isStorageMounted();
				boolean canDownload = NetworkState.isConnected();

				if (this.activity.audioService != null) {
					boolean isPlayingThisList =
							this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service is not playing this list, the empty item stands in as the
					// current one, so no row matches it.
					AudioItem currentItem = (isPlayingThisList
							? this.activity.audioService.getCurrentItem()
							: AudioItem.empty());
					int count = this.activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.isCached(key)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
								// A verified entry is unflagged when its file is gone or storage
								// is not mounted. An unverified DOWNLOADED entry is either
								// verified or reset to NONE. Either change sets updated so the
								// list is redrawn.
								if (cacheItem.flagged) {
									if (!(available && this.activity.isCachedFileValid(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemFlag(key, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (available && this.activity.isCachedFileValid(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(key, true);
									} else {
										this.activity.audioCacheService.setItemStatus(
												key, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading while the network is connected,
								// except live streams and items that are not downloadable.
								if (canDownload && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.downloadDefault(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisList || !isCurrentItem)) {
									// Marked as playing, but it's not
									this.activity.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current row gets STREAMING or PLAYING while audio plays and
							// PAUSED while paused. In any other player state the row is skipped
							// and keeps its status.
							if (isPlayingThisList && isCurrentItem) {
								// Mark the current file with the player's state
								CacheItem.CacheState playingState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playingState = CacheItem.CacheState.STREAMING;
									} else {
										playingState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									playingState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setItemStatus(key, playingState);
								updated = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run. Any cached item whose flag or
					// DOWNLOADED state changed counts as an update.
					int count = this.activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (this.activity.audioCacheService.isCached(key)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
								if (cacheItem.flagged) {
									if (available && this.activity.isCachedFileValid(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setItemFlag(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (available && this.activity.isCachedFileValid(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(key, true);
									} else {
										this.activity.audioCacheService.setItemStatus(
												key, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService audioCacheService = this.activity.audioCacheService;
				}
			}

			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// Skipped when cancelled or when nothing changed.
			if ((!isCancelled()) && updated.booleanValue() && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * serviceBound becomes true on connection; serviceBinding stays true from bindService until
	 * onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Connection for AudioService, bound in onStart and in playTrack and unbound in onStop.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef. syncPlayerUi runs at once, and
			// blinking resumes when this playlist is paused.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			syncPlayerUi();

			if ((audioService != null)
					&& (isPlayingThisPlaylist())
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			// When the service already holds a non-empty playlist that is the same as ours, the
			// activity and the adapter adopt the service's instance, so both change one object.
			// When it holds none, or an empty one, ours is handed over. A requested autoplay track
			// wins over autoPlayPending, and both are cleared after playing.
			if (playlist != null && audioService != null) {
				Playlist playbackPlaylist = audioService.getPlaylist();
				if ((playbackPlaylist != null) && (playbackPlaylist.size() != 0)) {
					if (playlist.isSameAs(playbackPlaylist)) {
						// Share the service's copy of the playlist
						playlist = playbackPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

						PlaylistAdapter adapter =
								((PlaylistAdapter)recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(playbackPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// audioService is kept; only serviceBound is cleared, so onStop will not try to
			// unbind.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	/**
	 * Connection for the cache service; audioCacheService stays null until it connects, and the
	 * cache actions above use service intents meanwhile.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio257498_cache.dat");
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
	        trackInfoLoader = null;
		}
	};

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates the
     * buttons, blinking, progress and title for each state, then redraws the list.
     * POSITION_CHANGED moves the seek bar and the time, NOW_PLAYING_TEXT_CHANGED sets the title,
     * and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
                intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state name is missing or is not a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Show zero while loading.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clears the title on stop unless it already shows no_track.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default: {
                        break;
                    }
                }

                // Redrawn on every state change so the rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes no_track. While the service is stopped and the
                // title shows anything else, new text blanks the title instead.
                if (text != null && text.length() != 0) {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // Only ERROR reaches setTrackTitle here; a TRACK_CHANGED broadcast changes nothing,
            // and a null message leaves the title as it is.
            if (!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

	/**
	 * Runs on every showDialog, not only the first one, so each showing refills the view or starts
	 * a fetch.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
        case TRACK_INFO_DIALOG: {
            // The title falls back to track_has_no_title. Artist, album, year, trackInfoShoutcast
            // and description each show their heading, line and text only when non-empty;
            // otherwise all three views are GONE.
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                        textView.setText(titleText);
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
                    view = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted to run after the pending layout pass, so the saved offset
								// is applied to content that has been measured.
								scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }

        case TRACK_INFO_PROGRESS_DIALOG: {
            // Each showing of the progress dialog starts a new fetch for the pending item with one
            // of three tasks. Live streams use StreamInfoTask unless their uri is
            // lastFailedStreamUri. Assets use AssetTrackInfoTask on a file descriptor, and other
            // items use RemoteTrackInfoTask on the uri. Results reach showTrackInfo.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried for stream metadata, unless their uri matches
                // lastFailedStreamUri. In that case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.hasNewStatus(item.uri)) {
                        this.pendingTrackInfoItem = item;

                        TrackInfoTask.Listener loader = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            public void cancelled(AudioItem cancelledItem) {
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(loader);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;

                    final TrackInfoTask.Listener loader = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        public void cancelled(AudioItem cancelledItem) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(loader);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            @SuppressWarnings("StringBufferReplaceableByString")
                            StringBuilder builder = new StringBuilder(uri);
                            String path = (this.playlist != null) ? this.playlist.folder : null;
                            if ((path != null) && (!"".equals(path))) {
                                builder.insert(0, '/');
                                builder.insert(0, path);
                                uri = builder.toString();
                            }
                            assetTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            // A failed openFd clears the pending fetch and closes the progress
                            // dialog through the handler.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(loader);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With nothing pending, as after a cancel, the dialog closes on the next turn of
                // the main thread.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
            break;
        }
		}
	}

	/**
	 * False for a null uri, and for the uri stored in lastFailedStreamUri, so that stream is not queried
	 * again.
	 */
	private boolean hasNewStatus(String url) {
		boolean newStatus = (url != null) && !url.equals(this.lastFailedStreamUri);
		return newStatus;
	}

	/**
	 * Applies playlist-manager results. LOADED and EXPANDED both adopt the manager's current
	 * playlist with repeat OFF and the default shuffle, sync it with the service and redraw the
	 * list. LOADED also saves it and refreshes the player UI, while EXPANDED hides refresh
	 * progress. NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING hides the
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is false when the service is unbound,
				// and true when a bound service holds no playlist or one that is the same as ours;
				// for example, a bound service without a playlist gives true.
				boolean isPlayingThisPlaylist = !((audioService == null)
						|| ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist currentPlaylist = Radio257498_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					savePlaylist();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerUi();

					if ((audioService != null)
							&& (isPlayingThisPlaylist())
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}

				return;
			}

			if ("com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = !((audioService == null)
						|| ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist currentPlaylist = Radio257498_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshMenu();
				return;
			}

			if (!"com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.welletec.biblia.nvi.emportugues.Radio257498.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
						intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws for an unknown status string; statuses other than
					// ERROR_EXPANDING are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog calls the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
    }

	/**
	 * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR broadcasts
	 * of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
