/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView, binds to AudioService to play
 * them, and sends the service play, pause, stop, previous and next intents. The playlist is built
 * directly from resource arrays in onCreate. When those arrays are expandable, it is instead
 * loaded from or expanded into a JSON file by Radio257548_PlaylistManager, whose broadcasts
 * replace the playlist field, sync it into the service and refresh the adapter. The service
 * binding and three local broadcast receivers exist only between onStart and onStop, so playback,
 * ringtone and playlist updates reach the UI only while the screen is started. Long-pressing a row
 * opens a context menu whose group ids pick ringtone, share, cache and track-info actions. Setting
 * a sound needs write-settings and storage permission, and the pending request is held in
 * pendingRequestType and pendingTrackIndex across the dialogs that ask for them.
 */
package com.welletec.biblia.nvi.emportugues;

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

/**
 * Serves as the click listener for the control buttons, and as both the row-click and the
 * context-menu listener that refreshAdapter passes to PlaylistAdapter.
 */
public class Radio257548 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shows the playlist rows. Its adapter is created once in refreshAdapter; later loads only
	 * swap the adapter's playlist.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used by saveScrollPosition and restoreScrollPosition to remember the first fully visible row
	 * between visits.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Playlist shown by this screen; null until onCreate builds one or a load or expansion
	 * broadcast delivers one. onServiceConnected may replace it with the service's own instance
	 * when both have the same identity, after which the two share one object. Most handlers check
	 * it for null and show error_no_playlist or do nothing.
	 */
	private Playlist playlist;

	/**
	 * Only cleared when the cache service disconnects.
	 */
	private CacheListener cachedCallback;

	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set by audioConnection when the bind completes and cleared in onDestroy. While null, play,
	 * pause and stop do nothing, and prev and next move only the local playlist index.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection. While it is null, cache actions are sent as DOWNLOAD or DELETE
	 * intents to AudioCacheService instead of direct calls, and cancel and size reset are skipped.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop; the null checks in onStart keep each one from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Toolbar refresh item, kept only when needRefreshAction is true; it is null before the
	 * options menu exists or when the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * start it once the item is found. It is saved across recreation under REFRESH_ANIMATING_KEY.
	 */
	private boolean refreshAnimating;
	/**
	 * True only for expandable playlists; decides whether the refresh item stays in the options
	 * menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) is meant to be open. Both its OK and cancel handlers
	 * clear it, and onSaveInstanceState uses it to decide whether to capture the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio257548.PlaylistCacheTask cacheTask;
	/**
	 * Root of the inflated track-info layout, created in onCreateDialog(2). onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, reapplied by onPrepareDialog after
	 * layout and reset to 0 by every new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields of the info dialog, filled by showTrackInfo and saved in the instance state. A
	 * null or empty value hides that section's heading, divider line and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info lookup is in progress. Dialog 3 reads it when prepared, and it is cleared
	 * when the result arrives, the lookup fails or the wait dialog is cancelled. A saved non-null
	 * value forces a fresh playlist load on recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Task running the current info lookup, so it can be cancelled from the wait dialog or
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Compared by isNewHtml: a live stream whose URI equals this value skips the network lookup
	 * and shows the dialog with empty metadata. Saved and restored under LAST_HTML_KEY.
	 */
	volatile String lastFailedStreamUri;

	/**
	 * Whether the resource arrays describe a playlist that must be loaded or expanded by the
	 * playlist manager rather than built directly. It controls saving in onStop and status checks
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both a playlist and the service are available. It is reset to
	 * false in onCreate and cleared whenever refreshAdapter or onServiceConnected acts on it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the system retains non-configuration state and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Passed to StationNames.getName to build the fallback share text when no item description is
	 * available.
	 */
	int trackIndex = -1;
	/**
	 * A pending sound request: type 1 is ringtone, 2 notification and 3 alarm, matching the
	 * context-menu groups and the permission request codes. Both fields are -1 when nothing is
	 * pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private String statusText;
	/**
	 * Last palette color received by onToolbarSwatchReady, used as the controls bar background.
	 */
	private int toolbarSwatchColor;

	/**
	 * Row to play taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. It
	 * is consumed once, by refreshAdapter or onServiceConnected, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/** {@inheritDoc} */
	@Override
	protected boolean isToolbarEnabled() { return true; }

	/** {@inheritDoc} */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	/** {@inheritDoc} */
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	/** {@inheritDoc} */
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio257548_activity_title); }
	/** {@inheritDoc} */
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	/** {@inheritDoc} */
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	/** {@inheritDoc} */
	@Override
	protected boolean isDetailActivity() { return false; }
	/** {@inheritDoc} */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/** {@inheritDoc} */
	@Override
	protected void onToolbarSwatchReady(int palette, int toolbar) {
		// A palette value of -1 means no swatch; the controls bar then keeps its background, while
		// the toolbar color is still applied below.
		if(palette != -1) {
			toolbarSwatchColor = palette;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		// A toolbar value of -1 makes applyThemeColor derive the color from the toolbar_theme
		// attribute instead.
		applyThemeColor(toolbar);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {	// From requestWriteSettingsPermission().
			// Write-settings access is re-checked through canWriteSettings rather than read from
			// resultCode. When access is granted and a request is pending, the flow moves on to
			// the storage-permission step; otherwise the pending request is dropped.
			if(canWriteSettings()) {
				if(pendingRequestType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		// The base class still sees every result, including request code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View view) {

		// Guards against a null view before its id is read.
		if(view == null) return;
		int id = view.getId();

		if(id == R.id.play) {
			if(audioService != null) {
				// The service gets this playlist before the play intent, so the TRACK_INDEX extra
				// refers to it. With no playlist, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause) {
			if(audioService != null) {
				// Pause and stop are sent as service intents even when the service is playing some
				// other playlist.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev) {
			// When the service is playing this same playlist, previous and next go through the
			// service. Otherwise only the local playlist's current index moves and the rows are
			// redrawn, and nothing starts playing.
			if(isCurrentPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else {
				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					// Reached only when neither the service nor a local playlist can take the
					// step.
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.next) {
			if(isCurrentPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. getPlaylistMode reads the stored
			// preference first, so the toggle follows the saved mode even if the playlist's own
			// field differs.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or a
			// null mode counts as OFF, so the first tap in that case gives ONE_TRACK.
			Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeat) {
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
	/* onClick(); */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// onCreateItemContextMenu stores the row position in each item's id and the action in its
		// group id, so both are read back here.
		int position = item.getItemId();
		// An item id of -1 carries no row position and is passed straight to the base class.
		if(position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		// Track info remembers the item and opens wait dialog 3; the lookup itself starts in
		// onPrepareDialog(3).
		if(group == 6) {	// Track info
			if(playlist != null) {
				AudioItem track = playlist.getItem(position);
				if(track != null) {
					pendingItem = track;
					showDialog(3);
				}
			}
			return true;
		}

		switch(group) {
		case 1:	// Ringtone
			// Each sound group first checks its allow flag. It then either goes straight to the
			// storage-permission step or asks for write-settings access, which resumes through
			// onActivityResult with request code 50.
			if(ringtoneAllowed) {
				if(canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:	// Notification
			if(notificationAllowed) {
				if(canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:	// Alarm
			if(alarmAllowed) {
				if(canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4:	// Share
			if(shareAllowed) {
				Intent intent = null;
				if(playlist != null) {
					AudioItem track = playlist.getItem(position);
					if(track != null) {
						String message = describeItem(track);
						if(message.length() == 0) {
							message = getString(R.string.listening_to,
									StationNames.getName(this, trackIndex));
						}

						// An ACTION_SEND intent of type text/plain offers the message to any app
						// that accepts shared text.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				// The intent stays null when the playlist or the item is missing, so in those
				// cases only the error toast appears.
				if(intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 11:	// Cache and play.
			if(playlist != null) {
				AudioItem track = playlist.getItem(position);
				if(track != null) {
					// Only downloadable items that are not live streams are cached; for any other
					// item the selection is consumed without action.
					if(track.isDownloadable() && !track.type.isLiveStream()) {
						// A fresh request code for each PendingIntent keeps two downloads from
						// resolving to the same PendingIntent, because Android treats intents that
						// differ only in extras, under the same code, as one.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String itemTitle = track.title;

						// The play intent is not started here but handed to the cache service as
						// its autoplay intent. It therefore carries everything the audio service
						// needs on its own: track index, player type, playlist id, the manager's
						// action prefix, an optional title and a pending intent that reloads the
						// saved JSON playlist.
						Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

						if(p != null) {
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", p.id);
						}

						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257548_PlaylistManager.getActionPrefix());

						if(itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Radio257548_PlaylistManager.createLoadIntent(this, "Radio257548_playlist.json");

						// The load intent gets its own request code for the same reason as the
						// play intent.
						PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if(pendingPlayIntent != null) {
							// A bound cache service takes the download request directly. Without
							// one, the same request goes out as a DOWNLOAD intent with AUTOPLAY
							// set, which also starts the service.
							if(audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, pendingPlayIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingPlayIntent);

								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							// Shown only when PendingIntent.getService returned null.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		case 12:	// Cache for later.
			if(playlist != null) {
				AudioItem track = playlist.getItem(position);
				if(track != null) {
					// Uses the same downloadable and non-live filter as group 11, but requests no
					// autoplay and attaches no play intent.
					if(track.isDownloadable()) {
						if(!track.type.isLiveStream()) {
							if(audioCacheService == null) {
								Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);

								startService(cacheIntent);
							}
							else {
								audioCacheService.downloadDefault(track.uri);
							}
						}
					}
				}
			}
			break;
		case 13:	// Cancel.
			if(playlist != null) {
				// Cancelling needs a bound cache service; without one the selection is consumed
				// and nothing happens.
				if(audioCacheService != null) {
					AudioItem track = playlist.getItem(position);
					if(track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
			}
			break;
		case 14:	// Play.
		// Groups 14 and 15 both play the chosen row through playTrack.
		case 15:	// Play.
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:	// Pause.
			// Pause and stop act only when this playlist is the service's and the row is its
			// current index; the same choice on any other row does nothing. Autoplay is switched
			// off first.
			if(audioService != null && playlist != null) {
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:	// Stop.
			if(audioService != null && playlist != null) {
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			// Stops playback if the row is the current track, and in either case sets the cached
			// item's size to 0 through the cache service. The list is redrawn only when something
			// changed, so a non-current row with no cache service causes no redraw.
			if(audioService != null && playlist != null) {
				boolean needsRefresh = false;
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();

					if(audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
					}

					needsRefresh = true;
				}
				else {
					if(audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						needsRefresh = true;
					}
				}

				if(needsRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:	// Delete from cache.
			if(playlist != null) {
				AudioItem track = playlist.getItem(position);
				if(track != null) {
					// Without a bound cache service, deletion is sent as a DELETE intent carrying
					// the item's URI.
					if(audioCacheService == null) {
						Intent cacheIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", track.uri);

						startService(cacheIntent);
					}
					else {
						audioCacheService.deleteItem(track.uri);
					}
				}
			}
			break;
		default:
			// Unknown groups go to the base class; every handled group returns true below, even
			// when it did nothing.
			return super.onContextItemSelected(item);
		}

		return true;
	}
	/* onContextItemSelected(); */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		View loaded;
		Intent intent;
		boolean showTracks;
		ViewStub stub;

		super.onCreate(savedInstanceState);

		// The local broadcast manager is needed by onStart to register receivers, so it is
		// obtained before anything else.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257548_activity_title);

		// Set up media controls.

		stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			// The stub is inflated with radio_controls. setInflatedId(-1) means the inflated root
			// keeps the id from its own layout instead of taking one from the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			loaded = stub.inflate();
			if(loaded == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already cached, and receives this activity as its
		// click listener; a button missing from the layout is skipped.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set up recycler view.

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row additions and changes do not alter the list's own size, so the RecyclerView can skip
		// re-measuring itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore state from saved instance.

		showTracks = false;
		// Saved values are restored before the playlist decision below, so a lookup in progress or
		// an open info dialog can force a fresh load.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

			lastFailedStreamUri = savedInstanceState.getString(LAST_HTML_KEY);

			// A saved pendingItem means a track-info lookup was running when the activity was
			// destroyed; showTracks then asks for the playlist with a maximum age of 0.
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if(pendingItem != null) {
				showTracks = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			// The title label shows the saved status text straight away rather than waiting for
			// the service.
			if(statusText != null) {
				setTitleText(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(REFRESH_ANIMATING_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		intent = getIntent();
		if(intent != null) {
			// -1 when the extra is absent, meaning no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the playlist manager is idle, this activity picks the source. Expandable arrays go
		// through a load request, which falls back to expansion on PLAYLIST_NOT_LOADED. Fixed
		// arrays are built here from the four resource arrays and shown at once.
		if(Radio257548_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257548_track_types, R.array.Radio257548_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// 24*60*60*1000 = 86,400,000 ms, so a saved playlist up to one day old is
				// accepted; a pending lookup or an open info dialog asks for 0 instead.
				loadPlaylist(showTracks || showingTrackInfo ? 0 : 24*60*60*1000L);	// 0 or 24 hrs.
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = playlistID;
				expander = expander.withResources(this,
						R.array.Radio257548_track_files,
						R.array.Radio257548_track_titles,
						R.array.Radio257548_track_descriptions,
						R.array.Radio257548_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				// Shuffle comes from preferences through getPlaylistMode, while repeat always
				// starts OFF.
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshAdapter();
			}
		}
		else {
			// While the manager is busy, a fresh start still works out expandability from
			// resources, but after recreation the restored flags are kept. A running expansion
			// restarts the spinner, which waits in refreshAnimating until the menu exists.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257548_track_types, R.array.Radio257548_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Radio257548_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(disp != null) {
			// Current display rotation, stored in the rotation field.
			rotation = disp.getRotation();
		}

		applyThemeColor(-1);	// From the toolbar theme.
	}
	/* onCreate(); */

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case 2:		// Track info.
			// The layout is inflated without a parent and kept in trackInfoView, so
			// onPrepareDialog and onSaveInstanceState can reach its views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Both the OK button and cancel clear showingTrackInfo, so the flag is false once
				// the dialog is closed either way.
				@Override public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
			})
			.create();
			break;
		case 3:		// Get track info.
			// An indeterminate spinner shown while the lookup task runs; it is removed by
			// showTrackInfo or by the error paths in onPrepareDialog.
			final ProgressDialog waiting = new ProgressDialog(this);
			dialog = waiting;
			waiting.setMessage(getString(R.string.getting_track_info));
			waiting.setIndeterminate(true);
			waiting.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the wait dialog interrupts the lookup, forgets the item and
					// removes dialog 3, so the next showDialog(3) builds and prepares a new one.
					// With no task running, cancel leaves these fields as they are.
					if(pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			// Any other dialog id is left to the base class.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	/* onCreateDialog(); */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Add share icon to activity toolbar.

		if(shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Set up refresh action.

		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	/* onCreateOptionsMenu(); */

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem track = null;

		// An invalid position gets no menu items at all. A valid position whose item is null still
		// gets the sound and share entries, under a generic header.
		if(playlist != null && playlist.isValidIndex(position)) {
			track = playlist.getItem(position);
			if(track != null) {
				menu.setHeaderTitle(track.title);
				// Group 6 is track info; the item id carries the row position back to
				// onContextItemSelected.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneAllowed) {
				// The ringtone entry appears only when isCellularAvailable is true; notification
				// and alarm entries need only their allow flags.
				if(isCellularAvailable()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}

			if(notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if(alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad again into the content ad layout after the base class's delayed-load step.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/* onDelayedAdLoad(); */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// An unfinished lookup task is cancelled and both lookup fields are dropped before the
		// activity goes away.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		// The reference is cleared after the binding has already been released in onStop.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch(item.getItemId()) {
		case R.id.goto_current_track:
			consumed = true;
			// goto_current_track always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			consumed = true;

			String message = "";

			// Share text prefers what the service is playing: its now-playing text unless that is
			// the no_track placeholder, followed by a space and the URI for remote items. Failing
			// that, it uses the playlist's current item, and then the station name for trackIndex.
			// Example: now playing "Song A" from a remote item gives listening_to formatted with
			// "Song A", then a space and the item's URI.
			if(audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
					message = getString(R.string.listening_to, title);
				}

				AudioItem track = audioService.getCurrentItem();
				if(track != null && track.isRemote()) {
					if(message.length() > 0) {
						message += " ";
					}
					message += track.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeItem(playlist.getCurrentItem());
			}

			if(message.length() == 0) {
				message = getString(R.string.listening_to,
						StationNames.getName(this, trackIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);

			startActivity(intent);
			break;
		case R.id.refresh:
			// The scroll position is saved first so the list can return to the same row when
			// refreshAdapter shows the expanded playlist.
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.stop:
			if(audioService != null) {
				// The toolbar stop acts on the service whatever playlist it holds, and is consumed
				// even without a bound service.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
			break;
		case R.id.shuffle_mode_off:
			// Shuffle entries change the mode silently and leave consumed false, so the base class
			// also receives them.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				// Repeat entries are consumed only when a playlist exists; with none, the base
				// class handles them.
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		default:
			break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}
	/* onOptionsItemSelected(); */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The list position is written on every pause. retainingConfig is cleared here and set
		// again only if the system asks to retain state for a configuration change.
		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		View artistHeading;
		View artistLine;
		View albumHeading;
		View albumLine;
		View yearHeading;
		View yearLine;
		View shoutcastHeading;
		View shoutcastLine;
		View descriptionHeading;
		View descriptionLine;
		TextView titleText;
		TextView artistText;
		TextView albumText;
		TextView yearText;
		TextView shoutcastText;
		TextView descriptionText;
		ScrollView scroller;

		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set and the
		// view exists. Each optional section hides its heading, divider and text when the value is
		// null or empty, and lookups in view may be absent from the layout.
		if(id == 2) {	// Track info
			if(showingTrackInfo && trackInfoView != null) {
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					// A missing or empty title falls back to track_has_no_title instead of hiding
					// the line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Show/hide artist.
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Example: an artist of "" or null hides all three artist views, while "Choir"
				// shows them and sets the text.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null)	artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)	artistLine.setVisibility(View.VISIBLE);
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null)	artistHeading.setVisibility(View.GONE);
					if(artistLine != null)	artistLine.setVisibility(View.GONE);
					if(artistText != null)	artistText.setVisibility(View.GONE);
				}

				// Show/hide album.
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null)	albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)	albumLine.setVisibility(View.VISIBLE);
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null)	albumHeading.setVisibility(View.GONE);
					if(albumLine != null)	albumLine.setVisibility(View.GONE);
					if(albumText != null)	albumText.setVisibility(View.GONE);
				}

				// Show/hide year.
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null)	yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)	yearLine.setVisibility(View.VISIBLE);
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null)	yearHeading.setVisibility(View.GONE);
					if(yearLine != null)	yearLine.setVisibility(View.GONE);
					if(yearText != null)	yearText.setVisibility(View.GONE);
				}

				// Show/hide shoutcast.
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// The stream-status block built by showTrackInfo is shown only for live streams
				// that returned metadata; in every other case it is empty and hidden.
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null)	shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)	shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null)	shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)	shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)	shoutcastText.setVisibility(View.GONE);
				}

				// Show/hide description.
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				// The saved scroll offset is reapplied only when a description is shown, since
				// that section is the one likely to need scrolling.
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null)	descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)	descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scroller != null) {
							final ScrollView s = scroller;
							// The scroll is posted so it runs after the dialog has laid out its
							// content, when the scroll view knows its content height.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									s.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null)	descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)	descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)	descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3) {
			// The track is held in a final local so the callbacks and the error runnable can use
			// it after pendingItem changes.
			final AudioItem track = pendingItem;
			if(track != null) {
				boolean stream = track.type.isLiveStream();
				if(stream) {
					// For streams, a lookup is started only when the URL differs from lastFailedStreamUri. An
					// unchanged URL shows the dialog at once with empty metadata.
					if(isNewHtml(track.uri)) {
						// A new stream URI starts a StreamInfoTask whose metadata is passed on, so
						// showTrackInfo can add the listener and bitrate lines.
						pendingItem = track;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamMetadata m) {
								showTrackInfo(track, m);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(track.uri);
					}
					else {
						// showTrackInfo treats StreamMetadata.empty() as no metadata, so only the
						// title and description appear.
						showTrackInfo(track, StreamMetadata.empty());
					}

				}
				else {
					pendingItem = track;

					// For files, the callback ignores the value it receives and passes null
					// metadata, so the dialog shows only the title and description.
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(StreamMetadata t) {
							showTrackInfo(track, null);
						}
					};

					if(track.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						pendingTask = assetTask;
						try {
							String path = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed; for example, folder "audio"
							// and URI "a.mp3" open the asset "audio/a.mp3". A null or empty folder
							// uses the URI unchanged.
							if(folder != null && ("").equals(folder) == false) {
								path = folder + "/" + path;
							}

							// openFd throws IOException when the asset is missing or cannot be
							// opened as a file descriptor, for example when it is stored
							// compressed.
							assetTask.execute(getAssets().openFd(path));
						}
						catch(IOException e) {
							e.printStackTrace();
							// On failure both pending fields are cleared, and the dialog removal
							// and toast are posted, so they run after onPrepareDialog returns
							// rather than while the dialog is being shown.
							pendingTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Radio257548.this.removeDialog(3);
										Toast.makeText(Radio257548.this,
											getString(R.string.error_getting_metadata_for_resource, track.uri), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						pendingTask = remoteTask;
						// Any non-asset file is looked up remotely by its URI.
						remoteTask.execute(track.uri);
					}
				}
			}
			else {
				// With no pending item there is nothing to look up, so on the next message-loop
				// turn the dialog is removed and an error toast appears.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio257548.this, R.string.error_no_audio_to_lookup, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	/* onPrepareDialog(); */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed by setRingtoneWithPermission. A grant
		// resumes with pendingTrackIndex and the matching RingtoneManager type. A denial does
		// nothing more.
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared after every result, including codes handled by the base
		// class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// When the screen returns from the background, an expandable playlist is updated by its
		// status: EXPANDED re-runs expansion, and SAVED reloads the file if it is under 86,400,000
		// ms old. Any other status does nothing.
		if(playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus stat = Radio257548_PlaylistManager.readStatus(this);
			if(stat == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(stat == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000L);	// 24 hrs.
			}
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with retained state; onPause clears the mark
		// again.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is written only when a lookup is running, so a missing key on restore means
		// no lookup.
		if(pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}

		// Written even when null, which restores as null.
		outState.putString(LAST_HTML_KEY, lastFailedStreamUri);

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no value is written, and onCreate falls back to 0.
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if(scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
				}
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(REFRESH_ANIMATING_KEY, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);

	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type is re-read each time the screen starts, so a preference change made
		// elsewhere takes effect here.
		playerType = PodcastPreferences.getPlayerType(this);

		// Find the audio service.

		if(serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			// The bind intent names the START action and player type 3; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up and register the audio receiver.

		if(audioReceiver == null) {
			// The audio receiver listens for state, now-playing text, position, track and error
			// broadcasts from the audio service.
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Set up and register the ringtone receiver.

		if(ringtoneReceiver == null) {
			// The ringtone receiver hears SetRingtoneService's success and error broadcasts.
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set up and register the playlist receiver.

		if(playlistReceiver == null) {
			// The playlist receiver hears the manager's loaded, not-loaded, saved, expanded and
			// error broadcasts.
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is already bound, the controls update at once. Before the bind completes
		// this call changes nothing, and onServiceConnected repeats it.
		updateProgressDisplay();

	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save playlist.

		if(playlistExpandable && Radio257548_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from services and receivers.

		if(serviceBound) {
			// Unbinding resets both binding flags; a bind still in progress leaves serviceBinding
			// set.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear references and animations.

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onUserLeaveHint() {}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M); before that, write-settings access is
		// granted at install time, so true is returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	private boolean isCellularAvailable() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when no TelephonyManager is available, or when the phone type is anything other
		// than PHONE_TYPE_NONE, such as a GSM or CDMA device.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// True only when external storage is mounted read-write; the read-only state counts as
		// unmounted.
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return mounted == true;
	}

	private static String getAnalyticsEventName() {
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	////////////////////////////////////////////////////////////////////////////

	private void startRefreshAnimation() {
		// With the menu item present, the spinner layout replaces its action view and the deferred
		// flag is cleared. With no item yet, refreshAnimating records the request for
		// onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			// Setting the action view to null restores the plain refresh icon.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimating = false;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if(position < 0)	return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void expandPlaylist() {
		// Expansion runs in the playlist manager service. The template playlist, with its id,
		// shuffle mode from preferences, repeat OFF and owner class, goes through the static
		// setCurrentPlaylist. The resource ids and file name travel as extras, and
		// SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file.
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio257548_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = playlistID;

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio257548_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257548_track_files);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257548_track_titles);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257548_track_descriptions);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257548_track_types);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257548_playlist.json");
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops
		// it.
		startRefreshAnimation();
	}
	////////////////////////////////////////////////////////////////////////////

	private void playTrack(int track) {
		// The local current index moves first, even when nothing is then sent to the service.
		if(playlist != null)	playlist.setCurrentIndex(track);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is looked up through the adapter; with no adapter or no item at that row,
		// nothing is played.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(track) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Autoplay is switched off before this explicit play request.
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", track);

			startService(intent);

			// Dropping trackTitleView makes updateProgressDisplay set the title again, because it
			// does so only while that reference is null.
			trackTitleView = null;

			// If the service is not bound, the same play intent is used to bind, and
			// onServiceConnected refreshes the display. Otherwise the display is refreshed
			// straight away.
			if(serviceBound == false) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateProgressDisplay();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////

	/** Asks the playlist manager to load the saved playlist if it is not older than the given age. */
	private void loadPlaylist(long expirationMilliSecs) {
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.action.LOAD", null, this, Radio257548_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257548_playlist.json");
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliSecs);
		startService(intent);
	}

	private void refreshAdapter() {
		// Without a RecyclerView there is nothing to bind or scroll.
		if(recyclerView == null) { return; }

		// The adapter is created once, with this activity as context and as both listeners. Later
		// calls only give it the new playlist, keeping the same adapter instance.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257548));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved row is restored every time the data changes.
		restoreScrollPosition();

		if(playlist != null && audioService != null) {
			// Auto-play runs only if the service is stopped, or if it is paused on a different
			// playlist. A track that is paused on this same playlist is left paused.
			if(autoPlayTrack >= 0) {
				// Example: autoPlayTrack 2 with the service paused on another playlist plays row
				// 2. With the service paused on this playlist nothing plays, yet autoPlayTrack is
				// still reset to -1.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending == false) {
				return;
			}
			else {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	/* refreshAdapter(); */

	private SharedPreferences getAudioPrefs() {
		// Shuffle and repeat modes live in one private preferences file shared by name. This
		// activity's getPreferences file, used for the list position, is a different file.
		SharedPreferences sp = getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
		return sp;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		// A stored mode wins; otherwise the mode falls back to the playlist's, then the service's,
		// then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored text is not
		// a ShuffleMode name.
		String saved = getAudioPrefs().getString("PLAYLIST_MODE", null);
		if(saved != null) {
			mode = Playlist.ShuffleMode.valueOf(saved);
		}
		if(mode == null) {
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/* getPlaylistMode(); */

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// The mode is written to this playlist and to the service's playlist, which may be the
		// same object, then saved with commit, which writes synchronously before returning.
		Playlist servicePlaylist = null;

		if(playlist != null) {
			playlist.shuffleMode = mode;
		}

		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		// Menu entries pass null so the mode changes without a toast; button taps pass a message.
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/* setPlaylistMode(); */

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its setter, while the local playlist's field is set
		// directly; both are then saved under REPEAT_MODE.
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/* setRepeatMode(); */

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			// Defaults to row 0 when nothing was saved. scrollToPosition only brings the row into
			// view, so it may not end up at the very top.
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/* restoreScrollPosition(); */

	private void saveScrollPosition() {
		int listIndex;

		if(layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
			// with an empty list or a row taller than the list; 0 is stored in that case.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = index != -1 ? index : 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);

					// The playlist's playback state name and current index are stored next to the
					// list position.
					if(playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	/* saveScrollPosition(); */

	private boolean isCurrentPlaylistActive() {
		// True only when the service is bound and holds a playlist with the same identity as this
		// one. This gates prev and next routing, the audio receiver and the play/pause buttons.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	/* isCurrentPlaylistActive(); */

	private void requestWriteSettingsPermission(int requestcode, int position) {
		// The request is remembered before the dialog, so onActivityResult can resume it. OK opens
		// the system write-settings screen for this package with request code 50; Cancel, back or
		// an outside tap clears the request.
		pendingRequestType = requestcode;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:	// Request permission.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI points the settings screen at this app's own entry.
					intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
	}
	/* requestWriteSettingsPermission(); */

	private void setRingtoneWithPermission(int type, int position) {
		// Storage permission is the second gate. If it is already granted the sound service starts
		// at once. If the platform advises a rationale, a dialog explains first and OK requests
		// the permission with pendingRequestType as code. Otherwise the permission is requested
		// directly with type as code.
		pendingRequestType = type;
		pendingTrackIndex = position;

		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

		int check = ContextCompat.checkSelfPermission(this, permission);
		if(check == android.content.pm.PackageManager.PERMISSION_GRANTED) {
			switch(type) {
			case 1:	startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:	startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startRingtoneService(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// After a direct start nothing is pending, so the request is cleared.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
		else if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:	// Request permission.
						// pendingRequestType still holds the type here, so
						// onRequestPermissionsResult maps the code back to the sound type.
						ActivityCompat.requestPermissions(Radio257548.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			};

			String message = getString(R.string.file_save_permission_request);
			showPermissionDialog(message, listener, cancelListener);
		}
		else {
			// Request permissions directly.

			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
		}
	}
	/* setRingtoneWithPermission(); */

	private void startRingtoneService(int position, int type) {
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and, for ringtones only, a phone radio. Each failure shows its own toast. Notification
		// and alarm sounds skip the phone check.
		if(isExternalStorageMounted() == true) {
			if(playlist != null) {
				AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(track != null) {
					if(!track.type.isLiveStream()) {
						if(isCellularAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The item, the playlist folder and the RingtoneManager type go to
							// SetRingtoneService, whose result broadcasts reach
							// SetRingtoneReceiver.
							intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/* startRingtoneService(); */

	private String getRingtoneTypeName(int type) {
		String name;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException, so callers must pass one of them.
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:	name = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION:	name = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM:	name = getString(R.string.alarm_sound); break;
		default:	throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	/* getRingtoneTypeName(); */

	void showTrackInfo(final AudioItem track, final StreamMetadata meta) {
		// Called from the lookup callbacks and directly from onPrepareDialog. The pending fields
		// are cleared at once, and the dialog work is posted so it runs on the main thread after
		// the current dialog preparation.
		pendingTask = null;
		pendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is removed rather than dismissed, so the next showDialog(3) goes
					// through onCreateDialog again.
					removeDialog(3);

					StringBuilder shoutcast;
					String line = System.getProperty("line.separator");
					String art;

					// Only a non-null value that is not the very StreamMetadata.empty() instance
					// counts as metadata. The song title is then added below the track title,
					// after two line separators, and the status block lists online or offline,
					// current and unique listeners, peak, maximum and bitrate on separate lines.
					if(meta != null && meta != StreamMetadata.empty()) {
						trackInfoTitle = track.title;
						if(meta.getSongTitle().length() > 0) {
							trackInfoTitle += (line + line + meta.getSongTitle());
						}

						shoutcast = new StringBuilder();
						// Any non-zero status counts as online.
						shoutcast.append(getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(line)
							.append(getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)).append(line)
							.append(getString(R.string.metadata_peak_listeners, meta.peakListeners)).append(line)
							.append(getString(R.string.metadata_max_listeners, meta.maxListeners)).append(line)
							.append(getString(R.string.metadata_bitrate, meta.bitrate));
						art = "";
					}
					else {
						trackInfoTitle = track.title;
						shoutcast = new StringBuilder();
						art = "";
					}

					// Artist, album and year are always set to empty here, so onPrepareDialog
					// hides those sections after every lookup.
					trackInfoShoutcast = shoutcast.toString();
					trackInfoArtist = art;
					trackInfoAlbum = art;
					trackInfoYear = art;
					trackInfoDescription = track.description;

					// Each new lookup opens at the top of the scroll view.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showingTrackInfo is set before showDialog, because onPrepareDialog(2) fills
					// the view only while the flag is true.
					showDialog(2);

					isNewHtml(track.uri);
				}
			});
		}
	}
	/* showTrackInfo(); */

	private boolean isNewHtml(String url) {
		// True for any non-null URL that differs from lastFailedStreamUri; for example, while that
		// field is null every non-null URL is new. A null URL is never new.
		return url != null && url.equals(lastFailedStreamUri) == false;
	}

	/** Brings the audio service in line with a newly loaded or expanded playlist. */
	private void syncServicePlaylist(Playlist p) {
		// Does nothing without a service or a playlist p. When the service holds no playlist, p is
		// simply handed to it.
		if(audioService != null && p != null) {
			Playlist current = audioService.getPlaylist();
			if(current != null) {
				Playlist.ensureInitialized();
				// If the service's playlist already matches this activity's playlist, only the
				// playback state is copied. A service playlist whose identity differs from p ends
				// the method with no changes and no setPlaylist call.
				if(current.matches(playlist) == false) {
					if(current.isSameAs(p) == false) {
						return;
					}
					// The index carried over is the service playlist's current index, unless that
					// is -1 or its item is not what the service is playing. In that case the
					// playing item is searched in p by identity, then by URI; for example, an item
					// whose URI is at row 4 of p gives 4.
					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if(track != null) {
							if((index = p.indexOf(track)) == -1) {
								index = p.indexOfUri(track.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that is not valid in p, such as -1 when the track is gone, leaves
					// p's current index as it was.
					if(p.isValidIndex(index)) {
						p.setCurrentIndex(index);
					}
				}
				// p takes the service's playback state, so the rows reflect playback once the
				// adapter rebinds.
				p.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(p);
			audioService.playerType = 3;
		}
	}
	/* syncServicePlaylist(); */

	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads all state through it.
		 */
		Radio257548 owner;

		@Override
		protected final Object doInBackground(Object[] objects) {
			String url;
			boolean changed = false;

			// Runs on a worker thread and reconciles the cache service's records for each playlist
			// URI with files on disk and with what the service is playing. It returns whether
			// anything changed, so onPostExecute can redraw the list.
			if(owner.playlist != null && owner.audioCacheService != null) {
				boolean storageMounted = isExternalStorageMounted();
				boolean onAnything = NetworkState.isConnected();

				if(owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// currentItem is used only together with samePlaylist, so a row counts as
					// current only while the service plays this playlist.
					AudioItem currentTrack = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					for(int i = 0; i < count; i++) {
						// Cancellation is checked once per row, so a cancelled task stops before
						// the next row.
						if(isCancelled())
							break;

						AudioItem track = owner.playlist.getItem(i);
						if(track != null) {
							boolean currentItem = track.isSameAs(currentTrack);

							url = track.uri;
							if(owner.audioCacheService.isCached(url) == true) {
								CacheItem item = owner.audioCacheService.getItem(url);
								// A pinned item loses its pin unless its file is confirmed to
								// exist. The existence check runs only while storage is mounted.
								if(item.flagged) {
									boolean fileExists = false;
									if(storageMounted) {
										if(owner.audioCacheService != null) {
											if(item.fileName != null && item.fileName.length() > 0) {
												fileExists = new File(owner.audioCacheService.getItemPath(item.fileName)).exists();
											}
										}
									}

									if(fileExists == false) {
										owner.audioCacheService.setItemFlag(url, false);
										changed = true;
									}

								}
								else if(item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if(storageMounted) {
										if(owner.audioCacheService != null) {
											if(item.fileName != null && item.fileName.length() > 0) {
												fileExists = new File(owner.audioCacheService.getItemPath(item.fileName)).exists();
											}
										}
									}

									if(fileExists == true) {
										owner.audioCacheService.setItemFlag(url, true);
									}
									else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// QUEUED items start downloading only while some network is
								// connected. PLAYING or STREAMING marks left on rows that are not
								// the service's current track are reset to STOPPED.
								CacheItem.CacheState state = item.state;
								if(onAnything && state == CacheItem.CacheState.QUEUED) {
									// Start the download.

									if(track.isDownloadable() && !track.type.isLiveStream())
										owner.audioCacheService.downloadDefault(track.uri);
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if(!samePlaylist || !currentItem) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current row then takes STREAMING, PLAYING or PAUSED from the
							// service; any other service state leaves that row's status untouched.
							if(samePlaylist && currentItem) {
								CacheItem.CacheState state;
								if(owner.audioService.isPlaying()) {
									if(owner.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;	// Streaming.
									}
									else {
										state = CacheItem.CacheState.PLAYING;	// Playing.
									}
								}
								else if(owner.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;	// Paused.
								}
								else {
									continue;
								}

								owner.audioCacheService.setItemStatus(url, state);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only file checks run. Pinned items with a
					// present file are skipped and those with a missing file are unpinned;
					// downloaded items are flagged or reset as above. Every other cached item is
					// skipped, and play-state marks and queued downloads are left alone.
					int count = owner.playlist.size();
					for(int i = 0; i < count; i++) {
						if(isCancelled())
							break;

						AudioItem track = owner.playlist.getItem(i);
						if(track != null) {
							url = track.uri;
							if(owner.audioCacheService.isCached(url) == true) {
								CacheItem item = owner.audioCacheService.getItem(url);

								if(item.flagged) {
									boolean fileExists = false;
									if(storageMounted) {
										if(owner.audioCacheService != null) {
											if(item.fileName != null && item.fileName.length() > 0) {
												fileExists = new File(owner.audioCacheService.getItemPath(item.fileName)).exists();
											}
										}
									}

									if(fileExists == false) {
										owner.audioCacheService.setItemFlag(url, false);
									}
									else {
										continue;
									}
								}
								else if(item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if(storageMounted) {
										if(owner.audioCacheService != null) {
											if(item.fileName != null && item.fileName.length() > 0) {
												fileExists = new File(owner.audioCacheService.getItemPath(item.fileName)).exists();
											}
										}
									}

									if(fileExists == true) {
										owner.audioCacheService.setItemFlag(url, true);
									}
									else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}

								changed = true;
							}
						}
					}
				}
			}
			// Returned boxed, and unboxed again in onPostExecute.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			boolean changed = (Boolean)obj;

			// A cancelled task leaves the list as drawn, even if it changed records.
			if(isCancelled() == false && changed) {
				if(owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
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

			if(!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. Loaded and expanded playlists replace the playlist field
	 * with the manager's current one, a failed load starts an expansion, and an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// assign is decided before the playlist field changes. It is true when the service
				// has no playlist or holds one with the same identity as the old playlist, so the
				// service is pointed at the new object afterwards.
				boolean assign = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Every load resets repeat to OFF and takes shuffle from preferences.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist p = Radio257548_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// The service is synced before the adapter refresh, so any autoplay in
					// refreshAdapter sees the service's updated playlist.
					syncServicePlaylist(playlist);

					refreshAdapter();

					savePlaylist();

					if(assign) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgressDisplay();

					// A service paused on this playlist restarts the blinking time label.
					if(audioService != null && isCurrentPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			}
			else if("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved playlist cannot be used, a full expansion runs and starts the
				// spinner.
				expandPlaylist();
			}
			else if("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// There is no savePlaylist call on this path, because the expansion request
				// already asked for SAVE_AFTER_EXPANDING.
				boolean assign = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist p = Radio257548_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if(assign) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}

				// The spinner stops even when the manager has no current playlist.
				stopRefreshAnimation();
			}
			else if("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name, and valueOf throws
				// IllegalArgumentException for any other text. Only ERROR_EXPANDING leads to an
				// action: the spinner stops.
				String statusText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");

				if(statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch(status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();

						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Filter broadcasts.

			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback of some other playlist leaves these controls alone.
			if(isCurrentPlaylistActive() == false) {
				return;
			}

			if("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
				intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch(state) {
				// Preparing and Playing show the pause button, while Stopped and Paused show play;
				// updatePlayPauseButtons also requires this playlist to be active.
				case Preparing:
					if(audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					// The blink is stopped and the label made visible, because blinking may have
					// left it INVISIBLE.
					if(blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if(seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;
				case Stopped:
					if(seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");

					updatePlayPauseButtons(false);

					if(blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// Stopping clears the title label unless it shows no_track or holds no saved
					// status.
					if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						setTitleText("");
					}

					break;
				case Playing:
					updateProgressDisplay();

					updatePlayPauseButtons(true);

					if(blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;
				case Paused:
					updatePlayPauseButtons(false);

					// Paused makes the elapsed time blink until another state stops it.
					if(blinkHandler != null) { blinkHandler.start(); }
					break;
				default:
					break;
				}

				// After every state change the adapter rebinds all rows, so each row reflects the
				// new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
				// A cached seek bar receives the position; the time label shows it formatted by
				// TimeFormatter in both cases.
				if(seekBar != null) {
					int pos = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					int pos = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}

			}
			else if("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text becomes the no_track string. Non-empty text while the
				// service is stopped becomes "" unless the label already shows no_track; for
				// example, stopped with label "Song A" clears the label.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							text = "";
						}
					}
				}
				setTitleText(text);
			}
			else if(!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)
					&& "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	private void savePlaylist() {
		// The playlist is passed through the manager's static current playlist, not the intent;
		// only the file name is an extra.
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257548.PlaylistManager.action.SAVE", null, this, Radio257548_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257548_playlist.json");
		Radio257548_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/* savePlaylist(); */

	private void showToast(String message) {
		// One Toast object is reused, so a new message replaces the one on screen instead of
		// queueing behind it.
		if(message != null && message.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean state) {
		boolean isPlaying;

		// Exactly one of play and pause is visible: pause when state is true and this playlist is
		// active, play in every other case.
		isPlaying = state && isCurrentPlaylistActive();

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying == true) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying == true) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/* updatePlayPauseButtons(); */

	void updateProgressDisplay() {
		// Acts only for the active playlist. While playing, it schedules progressRunnable 1000 ms
		// ahead on the time label, and the runnable keeps rescheduling itself while playback
		// continues.
		if(audioService != null && isCurrentPlaylistActive()) {
			if(audioService.hasTrack() == true) {
				if(trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				// A position of -1 shows "0:00".
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if(audioService.isPlaying() == true) {
					if(timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/* updateProgressDisplay(); */

	private void applyThemeColor(int parentColor) {
		// A value of -1 takes the primary color of the toolbar_theme attribute, leaving
		// toolbarColor unchanged if that attribute does not resolve; any other value is used
		// directly.
		if(parentColor == -1) {
			int resid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(resid != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resid));
			}
		}
		else {
			toolbarColor = parentColor;
		}

		// The tint starts equal to the color and is replaced by the theme's secondary color when
		// the attribute resolves.
		toolbarTint = toolbarColor;
		int resid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(resid != 0)	toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resid), toolbarColor);

		// Apply to buttons.

		ImageView button = (ImageView)findViewById(R.id.play);
		// SRC_IN recolors each button's opaque pixels with toolbarColor while keeping its shape.
		if(button != null)	button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.pause);
		if(button != null)	button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView)findViewById(R.id.track_title);
		if(text != null)	text.setTextColor(toolbarColor);

		text = (TextView)findViewById(R.id.time_current);
		if(text != null)	text.setTextColor(toolbarColor);

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if(stop != null)	stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}
	/* applyThemeColor(); */

	private void setTitleText(String text)
	{
		// statusText keeps the last text shown, so it can be saved across recreation and compared
		// against no_track.
		statusText = text;

		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		// The label is looked up lazily and cached; if the layout lacks it, the text is dropped.
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which value; cancelListener
		// covers back presses and outside taps.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	/* showPermissionDialog(); */

	private String describeItem(AudioItem track) {
		// Example: title "Hymn", artist "Choir", no album, year "1990", local item gives
		// listening_to formatted with "Hymn (Choir, 1990)". A remote item adds a space and its
		// URI. With no title the URI alone is used, and with neither the string is formatted with
		// "".
		String message = "";

		if(track != null) {
			String title = track.title;
			if(title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean artistField = artist != null && artist.length() > 0;
				boolean albumField = album != null && album.length() > 0;
				boolean yearField = year != null && year.length() > 0;

				message = title;
				// The parenthesis is added only if at least one of artist, album or year is
				// present.
				if(artistField || albumField || yearField) {
					message += " (";
					if(artistField) {
						message += artist;

						if(albumField) {
							message += ", " + album;
						}
						if(yearField) {
							message += ", " + year;
						}
					}
					else if(albumField) {
						message += album;

						if(yearField) {
							message += ", " + year;
						}
					}
					else {	// yearField
						message += year;
					}
					message += ")";
				}
				if(track.isRemote()) {
					if(message.length() > 0) {
						message += " ";
					}
					message += track.uri;
				}
			}
			else {
				if(track.uri != null && track.uri.length() > 0) {
					message = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}
	/* describeItem(); */

	////////////////////////////////////////////////////////////////////////////

	private Toast toast = null;

	/**
	 * Replaced when applyThemeColor runs and the theme attribute resolves, or when a palette color
	 * arrives.
	 */
	private int toolbarColor = -536870913;
	private int toolbarTint = -536870913;

	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
	 * marks a bind request still in progress.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceBinding = false;

	/**
	 * Gate the sound and share context-menu entries and their handlers; each starts as false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareActionVisible = false;

	/**
	 * Toggled by the blink runnable to alternate the time label's visibility.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	private static boolean sAllowAutoPlay = true;

	/**
	 * Identity given to every playlist expander built here, so playlists from this screen can be
	 * recognised by isSameAs and matches.
	 */
	private static final String playlistID = "Radio257548/radio_playlist_1587";

	/**
	 * Keys for the instance-state bundle, used by onSaveInstanceState and onCreate.
	 */
	static final String LAST_HTML_KEY = "LastBad7Html";
	static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	static final String REFRESH_ANIMATING_KEY = "StartProgressWhenActionReady";
	static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * Keys in this activity's own preferences file, written by saveScrollPosition.
	 */
	static final String LIST_INDEX_KEY = "listIndex";
	static final String PLAYER_STATE_KEY = "playerState";
	static final String CURRENT_TRACK_KEY = "currentTrack";

	////////////////////////////////////////////////////////////////////////////

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder holding a reference to the service; get() may yield
			// null, so later steps check audioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// The display refresh that onStart could not perform before the bind completed.
			updateProgressDisplay();

			if(audioService != null && isCurrentPlaylistActive()) {
				if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if(blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}

			// If the service already holds a non-empty playlist with the same identity, this
			// activity adopts the service's object so both share one instance. A different
			// non-empty playlist is left alone, and an empty or missing one is replaced with this
			// activity's playlist.
			if(playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if(p != null && p.size() != 0) {
					if(playlist.isSameAs(p)) {
						playlist = p;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(p);
						}

					}
				}
				else {
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A pending autoplay runs here without the stopped-or-paused check that
				// refreshAdapter applies.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else {
					if(autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService stays set after a disconnect; only the bound flag is cleared.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Switches the cache service to audio_cache.dat as its current file, then asks it to
			// load Radio257548_cache.dat through loadIfNotMissing.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio257548_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cachedCallback = null;
		}
	};

	/**
	 * Each run flips the time label between VISIBLE and INVISIBLE; Blinker decides how often it
	 * runs.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable() {
			@Override
			public void run() {
				if(timeCurrentView != null)
				{
					timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});

	/**
	 * Refreshes the seek bar and time label from the service position every 1000 ms while the
	 * service reports playing, showing "0:00" for -1. It reposts on the seek bar when one is
	 * cached and on the time label otherwise.
	 */
	private Runnable progressRunnable = new Runnable() {
			@Override
			public void run() {
				int position;

				if(audioService != null) {
					if(seekBar != null) {
						position = audioService.getPosition();
						if(position != -1) {
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						}
						else {
							seekBar.setProgress(position);
							setTimeText("0:00");
						}

						if(audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000);
						}
					}
					else {
						position = audioService.getPosition();
						if(position != -1) {
							setTimeText(TimeFormatter.format(position));
						}
						else {
							setTimeText("0:00");
						}

						if(audioService.isPlaying()) {
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		};
}
/* class Radio257548 */
