/*
 * Runs a radio playlist screen: it loads or expands its playlist through
 * Radio257478_PlaylistManager, shows the tracks in a RecyclerView, and drives AudioService
 * playback, reading and updating cache state through audioCacheService once its connection
 * supplies one. Playback changes come back as local broadcasts that AudioServiceReceiver turns
 * into title, time, seek bar and play/pause updates, while progressRunnable polls the service
 * position every 1000 ms during play. onStart binds the player and registers three receivers.
 * onStop saves the playlist, cancels the sync task, unbinds and unregisters, so code that touches
 * audioService or the views must allow for null. Context menu actions for track info, sound
 * setting, sharing and caching keep pending state in fields that later dialog, permission and task
 * callbacks read back.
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

public class Radio257478 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;

	// Assistant class object for finding our parent activity
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Brings the cache service's notion of the playlist's files in line with
	 * the network settings and with what the player is doing.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		// our activity
		Radio257478 activity;

		// Do the long-running sync work in here.
		@Override
		protected Boolean doInBackground(Void... arg0) {
			Playlist currentPlaylist = activity.playlist;
			// refreshAdapter is the task's only result: it becomes true as soon as any flag or
			// cache status is changed, so onPostExecute redraws the list only when something
			// actually moved.
			boolean refreshAdapter = false;

			// With no playlist or no connected cache service nothing is reconciled and false is
			// returned.
			if (currentPlaylist != null
					&& activity.audioCacheService != null) {
				// Remember whether we can keep the file.
				boolean okToKeep = isExternalStorageMounted();

				// Remember if we should allow it to download.
				boolean okToDownload = NetworkState.isConnected();

				// Two separate loops follow. With a player connection the loop also reconciles
				// PLAYING, STREAMING and PAUSED states against what the service is doing. Without
				// one, only the keep flags and DOWNLOADED entries are reconciled.
				if (activity.audioService != null) {
					// Remember if the service is playing our playlist and what
					// track.
					boolean isPlaylistPlaying = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, playlist tracks are compared with
					// AudioItem.empty() instead of the service's item; the later state checks also
					// require isPlaylistPlaying, so the service's track only counts for this
					// playlist.
					AudioItem serviceTrack = isPlaylistPlaying ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					// Loop through items in the playlist. Sync any cached files
					// to the keep list.
					int nTracks = activity.playlist.size();
					// isCancelled is checked on every pass, so cancel(true) from onStop ends the
					// loop after the current track instead of walking the whole playlist.
					for (int i = 0; i < nTracks && !isCancelled(); i++) {
						AudioItem playlistTrack = activity.playlist
								.getItem(i);
						if (playlistTrack != null) {
							// Get its URI.
							String mediaUri = playlistTrack.uri;

							// Remember if this track is the service's current
							// track.
							boolean isServiceTrack = playlistTrack
									.isSameAs(serviceTrack);

							// Only tracks the cache service already knows about are touched;
							// uncached tracks are skipped, apart from the playing-track sync
							// further down.
							if (activity.audioCacheService.isCached(mediaUri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(mediaUri);
								// A flagged entry stays flagged only while external storage is
								// mounted and the file exists at getItemPath; otherwise the flag
								// is cleared and the list needs a redraw.
								if (cacheItem.flagged) {
									// File is marked as Keep.
									// Check whether OK to actually keep it.
									if (!(okToKeep && activity
											.isCachedFileAvailable(cacheItem.fileName))) {
										// not OK or not downloaded; don't keep
										// this file.
										activity.audioCacheService
												.setItemFlag(mediaUri, false);
										refreshAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An unflagged DOWNLOADED entry is flagged when its file is
									// present, and reset to NONE when storage is missing or the
									// file is gone; both outcomes change what the row shows.
									if (okToKeep
											&& activity
													.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService
												.setItemFlag(mediaUri, true);
									} else {
										// not OK or not downloaded; reset the
										// cache state.
										activity.audioCacheService
												.setItemStatus(mediaUri,
														CacheItem.CacheState.NONE);
									}
									refreshAdapter = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED entry restarts its download only with a network
								// connection and only for a downloadable track that isn't a live
								// stream. A PLAYING or STREAMING entry is reset to STOPPED unless
								// this playlist is playing and this is the service's track.
								if (okToDownload
										&& cacheState == CacheItem.CacheState.QUEUED) {
									// Can start downloading again.
									if (playlistTrack.isDownloadable()
											&& !playlistTrack.type.isLiveStream()) {
										activity.audioCacheService
												.downloadDefault(playlistTrack.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistPlaying || !isServiceTrack)) {
									// Not actually playing.
									activity.audioCacheService
											.setItemStatus(mediaUri,
													CacheItem.CacheState.STOPPED);
									// The stale playing state was reset, so the row must be
									// redrawn.
									refreshAdapter = true;
								}
							}
							// For the service's current track in this playlist, the cache state is
							// copied from the service: STREAMING or PLAYING while playing, PAUSED
							// when paused. A stopped service leaves whatever state the checks
							// above set.
							if (isPlaylistPlaying && isServiceTrack) {
								// This track is playing; sync its cache state
								// with the service.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setItemStatus(mediaUri,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setItemStatus(mediaUri,
														CacheItem.CacheState.PLAYING);
									}
									refreshAdapter = true;
								} else if (activity.audioService.isPaused()) {
									// Paused.
									activity.audioCacheService.setItemStatus(
											mediaUri, CacheItem.CacheState.PAUSED);
									refreshAdapter = true;
								}
							}
						}
					}
				} else {
					// No player; only sync the keep list.
					int nTracks = activity.playlist.size();
					// Same keep-list reconciliation as the first loop, but without any playback
					// checks; entries that need no change use continue, so they don't set
					// refreshAdapter.
					for (int i = 0; i < nTracks && !isCancelled(); i++) {
						AudioItem playlistTrack = activity.playlist
								.getItem(i);
						if (playlistTrack != null) {
							// Get its URI.
							String mediaUri = playlistTrack.uri;

							if (activity.audioCacheService.isCached(mediaUri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(mediaUri);
								if (cacheItem.flagged) {
									if (okToKeep
											&& activity
													.isCachedFileAvailable(cacheItem.fileName)) {
										// A flagged entry whose file is still on mounted storage
										// needs no change.
										continue;
									}
									// not OK or not downloaded; don't keep this
									// file.
									activity.audioCacheService
											.setItemFlag(mediaUri, false);
								} else {
									// Only DOWNLOADED entries are reconciled here; QUEUED, PLAYING
									// and other states are left as they are when no player is
									// connected.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (okToKeep
											&& activity
													.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService
												.setItemFlag(mediaUri, true);
									} else {
										activity.audioCacheService
												.setItemStatus(mediaUri,
														CacheItem.CacheState.NONE);
									}
								}
								// Reached only after a flag or status was changed, because every
								// unchanged case continued above.
								refreshAdapter = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return refreshAdapter;
		}

		@Override
		protected void onCancelled() {
		}

		// The task is complete. Refresh our list if needed.
		@Override
		protected void onPostExecute(Boolean changedAnything) {
			// Runs on the UI thread after doInBackground. A cancelled task, an unchanged result or
			// a missing list view leaves the rows alone. notifyDataSetChanged redraws every row
			// because the task doesn't record which tracks changed.
			if (!isCancelled() && changedAnything
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Request and track of a pending ringtone request
	private int pendingRequestCode = -1;
	/**
	 * Both fields hold -1 when no sound request is pending. The handle methods set them before a
	 * permission round trip and every result or cancel path resets them.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Passed to StationNames.getName to build share text when neither the service nor the playlist
	 * gives any track text.
	 */
	int currentTrackIndex = -1;
	private PlayerType playerState = PlayerType.STREAM;
	/**
	 * audioService is set when playerConnection connects and cleared only in onDestroy, so it can
	 * still refer to the service after onStop has unbound.
	 */
	private ServiceConnection playerConnection;
	private AudioService audioService;
	/**
	 * Last text given to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a stopped player clears or suppresses the title.
	 */
	private String statusText;

	/**
	 * serviceBound is true while playerConnection is connected; bindRequested stops onStart from
	 * asking for a second bind while one is pending. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private ServiceConnection cacheConnection;
	private AudioCacheService audioCacheService;
	/**
	 * Set when the cache connection connects and cleared when it disconnects; audioCacheService
	 * itself keeps its last reference after a disconnect.
	 */
	private boolean cacheBound;
	private CacheListener trackInfoCache;
	/**
	 * onStop cancels and drops this task, which also stops its loop through isCancelled.
	 */
	private CacheSyncTask syncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Root of the inflated track-information layout, created in onCreateDialog, filled in
	 * onPrepareDialog, and read in onSaveInstanceState for its scroll position.
	 */
	private View trackInfoView;
	/**
	 * These view references are looked up lazily by the setters and updatePlayControls. onStop
	 * sets trackTitleView and seekBar to null, so they are found again on the next use.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Background color taken from onToolbarSwatchReady and applied to the music controls.
	 */
	private int toolbarSwatchColor;
	private int toolbarIconColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;

	/**
	 * These private flags start false and are only read, so onCreateItemContextMenu adds no
	 * ringtone, notification, alarm or share items and onCreateOptionsMenu removes the share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;

	/**
	 * Toggled by the blink runnable: each run shows the time view when true, hides it when false,
	 * then flips the flag.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; dialog changes requested from
	 * task listeners and prepare callbacks go through it.
	 */
	private final Handler handler = new Handler();
	private Blinker blinkHandler;
	/**
	 * Reposts itself after 1000 ms only while the service reports playing, so a pause or stop ends
	 * the loop without any explicit removal.
	 */
	private Runnable progressRunnable;

	/**
	 * True when the resource arrays can be expanded into a playlist through the manager. It is
	 * saved across recreation and decides the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once the service connects or the list refreshes; every path that
	 * tries it sets the flag back to false.
	 */
	private boolean trackAutoPlay;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
	 */
	private boolean configChanging;

	// The current display rotation.
	private int displayRotation = -1;

	/**
	 * Used without null checks in several handlers, so onCreate must find R.id.recycler in the
	 * content layout.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected or refreshTrackList runs first with a playlist and a service consumes it
	 * and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Held only while the refresh item is in the menu; null otherwise, which makes
	 * showRefreshAction put off showing the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when showRefreshAction ran before the menu existed, so onCreateOptionsMenu turns the
	 * spinner on once it has found the refresh item.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
	 * can be expanded from resources.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the information dialog is open. It is saved in the instance state and, on
	 * restore, chooses a reload with max age 0 instead of 24 hours.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds share text: the title, then album, year and artist in brackets, skipping empty ones,
	 * then the address for remote items, all formatted into listening_to. Example: title "Song",
	 * album "A", no year, artist "B" gives "Song (A, B)" inside the listening_to text.
	 */
	private String buildNowPlayingText(AudioItem source) {
		String s = "";
		if (source != null) {
			if (source.title != null
					&& source.title.length() > 0) {
				s = source.title;
				String album = source.album;
				String year = source.year;
				String composer = source.artist;
				boolean valid_album = album != null
						&& album.length() > 0;
				boolean valid_year = year != null
						&& year.length() > 0;
				boolean valid_composer = composer != null
						&& composer.length() > 0;
				// The branches put ", " only between parts that are present, so the brackets never
				// start or end with a comma. With only a year and an artist, "2001, B" is
				// produced.
				if (valid_album || valid_year || valid_composer) {
					s += " (";
					if (valid_album) {
						s += album;
						if (valid_year) {
							s += ", " + year;
						}
						if (valid_composer) {
							s += ", " + composer;
						}
					} else if (valid_year) {
						s += year;
						if (valid_composer) {
							s += ", " + composer;
						}
					} else if (valid_composer) {
						s += composer;
					}
					s += ")";
				}
				// Remote items also get their address, one space after the title text; this
				// happens only when the item has a title.
				if (source.isRemote()) {
					// append the track's address
					if (s.length() > 0) {
						s += " ";
					}
					s += source.uri;
				}
			} else if (source.uri != null
					&& source.uri.length() > 0) {
				// An item without a title shows just its address, with no bracketed details. A
				// null item, or one with neither title nor address, leaves the inner text empty.
				s = source.uri;
			}
		}
		// The inner text is formatted into the listening_to string even when it is empty.
		s = getString(R.string.listening_to, s);
		return s;
	}

	// Receives the results of the playlist manager's load, expand, save and
	// error broadcasts.
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// setServicePlaylist starts true and is cleared when there is no service or the
			// service holds a different playlist. That keeps a freshly loaded list from replacing
			// the service's list, and keeps audioService.setPlaylist from running with no service.
			boolean setServicePlaylist = true;
			if ("com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Hand the playlist to the service only if it is running and
				// has no playlist or this one.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					setServicePlaylist = false;
				}
				// Repeat mode is reset to OFF on every load, while shuffle comes from the saved
				// preference through getPlaybackMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackMode = getPlaybackMode();
				// The manager hands its result over through a static slot rather than the intent;
				// a null slot leaves the current playlist and screen untouched.
				Playlist loadedPlaylist = Radio257478_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackMode;

					// setTrackTitleFromPlaylist runs before the list is refreshed, so the new
					// playlist already carries the service's current index and playback state when
					// the adapter shows it.
					setTrackTitleFromPlaylist(playlist);
					refreshTrackList();
					// The loaded list is saved straight away. The expanded case below doesn't call
					// this because its expand intent asks the manager to save after expanding.
					savePlaylist();

					if (setServicePlaylist) {
						audioService.setPlaylist(playlist);
						// Set to the same value that onStart sends as the PLAYER_TYPE extra
						// whenever this screen hands the service a playlist.
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Blink if needed.
					if (audioService != null && isPlaylistPlaying()
							&& audioService
									.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// A playlist that loads while the service is paused on it starts blinking
						// the time, matching the Paused broadcast.
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// no playlist; expand our inline resources
				expandPlaylist();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// It succeeded at expanding the list.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					// Same rule as for a loaded list: only a service that has no playlist, or
					// holds this one, receives the expanded list.
					setServicePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackMode = getPlaybackMode();
				Playlist expandedPlaylist = Radio257478_PlaylistManager
						.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackMode;

					setTrackTitleFromPlaylist(playlist);
					refreshTrackList();

					if (setServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The expand has finished, so the refresh spinner stops whether or not a playlist
				// came back.
				hideRefreshAction();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Occurs whenever the manager saves the playlist.
				// Don't need to do anything here.
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// If we have a status intent extra...
				String statusName = intent
						.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
				// PlaylistStatus.valueOf throws IllegalArgumentException when the extra isn't the
				// name of a constant; a missing extra is skipped.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					// Only an expand failure is handled: without it the refresh spinner would keep
					// turning, since no PLAYLIST_EXPANDED broadcast follows.
					case ERROR_EXPANDING:
						// couldn't expand the playlist
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receives the player's state, position, now-playing and error broadcasts.
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only concerned with actions on a list in which the service is
			// playing.
			if (!isPlaylistPlaying()) {
				// Broadcasts about another playlist are ignored, so this screen's controls and
				// time only follow its own playlist.
				return;
			}

			if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED"
					.equals(action)) {
				// A missing STATE extra makes valueOf throw NullPointerException, and a name that
				// isn't a PlaybackState constant throws IllegalArgumentException.
				String stateName = intent
						.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
				intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// A new track is being prepared: show its title and the pause button, stop any
				// blinking so the time stays visible, and reset the bar and time to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// The seek bar is looked up again here because onStop cleared the field and the
				// receiver is registered again on the next start.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayControls(false);

					// Make sure the time indicator is visible if we're
					// blinking.
					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// Clear a status message other than "no track".
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						// setTrackTitle("") also replaces statusText, so an error message is
						// cleared on stop while the no_track text stays.
						setTrackTitle("");
					}
					break;
				case Playing:
					// updatePlaybackUi posts progressRunnable, which restarts the per-second
					// position updates for the new playing state.
					updatePlaybackUi();
					updatePlayControls(true);
					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					// Pause starts the blink; Preparing, Stopped and Playing all stop it and make
					// the time visible again.
					updatePlayControls(false);
					if (blinkHandler != null) {
						blinkHandler.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws all rows so each row can show the new state; this
				// assumes recyclerView was set in onCreate.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The seek position extra defaults to 0, and TimeFormatter.format turns it into
				// the time text whether or not a seek bar exists.
				int seekPosition;
				if (seekBar != null) {
					seekPosition = intent
							.getIntExtra(
									"com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekPosition = intent
							.getIntExtra(
									"com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String trackTitle = intent
						.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
				String title;
				// A null or empty now-playing text shows the no_track string instead of a blank
				// title.
				if (trackTitle == null || trackTitle.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					// If we're stopped and we have a message, suppress track
					// title.
					if (audioService != null
							&& audioService
									.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						// While stopped with a status message other than no_track, such as an
						// error, the title is set empty instead of the incoming track name.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							title = "";
						} else {
							title = trackTitle;
						}
					} else {
						title = trackTitle;
					}
				}
				setTrackTitle(title);
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// We don't care about this option.
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR"
					.equals(action)) {
				// The error text becomes the title and statusText, so the next Stopped broadcast
				// clears it because it differs from no_track.
				String message = intent
						.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * The parent-activity class names come from a resource array rather than being listed in code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// do basic setup
		super.onCreate(savedInstanceState);

		// Get a local broadcast manager to use for the lifetime of this
		// activity.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// On connect, the service is taken from the ServiceBinder's serviceRef and given the two
		// cache file names through setCurrentFile and loadIfNotMissing.
		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) binder.serviceRef.get();
				cacheBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadIfNotMissing("Radio257478_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Only the flag and trackInfoCache are cleared; audioCacheService keeps its last
				// reference.
				cacheBound = false;
				trackInfoCache = null;
			}
		};

		playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceRef.get();
				serviceBound = true;
				// The controls are brought in line with the service before the playlist is
				// reconciled below.
				updatePlaybackUi();

				if (audioService != null && isPlaylistPlaying()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service already holds a non-empty playlist that isSameAs ours, this
					// screen adopts the service's object so both share index and state. A null or
					// empty service playlist is replaced by ours; a different non-empty one is
					// left alone.
					if (servicePlaylist != null
							&& servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							// We can adopt the service's state.
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// The service has no playlist; give it ours.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					// Start a requested track.
					if (autoPlayTrackIndex >= 0) {
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						trackAutoPlay = false;
						return;
					}
					if (trackAutoPlay) {
						playTrack(0);
						trackAutoPlay = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};

		// Blinker is given a runnable that flips the time view between visible and invisible on
		// each run.
		blinkHandler = new Blinker(new Runnable() {
			// blinks the time when paused
			@Override
			public void run() {
				if (timeCurrentView != null) {
					timeCurrentView
							.setVisibility(blinkVisible ? View.VISIBLE
									: View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		progressRunnable = new Runnable() {
			// updates progress indicator
			@Override
			public void run() {
				// Polls audioService.getPosition; -1 means no position and shows 0:00. The seek
				// bar branch posts through the seek bar and the other through the time view, in
				// both cases only while isPlaying.
				if (audioService != null) {
					int position;
					if (seekBar != null) {
						position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000);
						}
					} else {
						position = audioService.getPosition();
						if (position != -1) {
							setTimeText(TimeFormatter.format(position));
						} else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		};

		// Initialize the UI
		// Set up the action bar
		setToolbarTitle(R.string.Radio257478_activity_title);

		// Inflate module-specific player controls.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		// setInflatedId(-1) passes View.NO_ID, so the inflated root keeps the id from
		// radio_controls; the stub is hidden if nothing was inflated.
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.radio_controls);
			musicStub.setInflatedId(-1);
			View musicView = musicStub.inflate();
			if (musicView == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		// used in several places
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

		// Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize(true) tells RecyclerView that adapter changes don't change its own size,
		// so it can skip relayout of its parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// trackInfoRequested records whether the information dialog, or the load that leads to it,
		// was in progress before recreation; it picks the max age passed to the playlist load
		// below.
		boolean trackInfoRequested;
		if (savedInstanceState != null) {
			// Restore saved state information.
			trackInfoRequested = savedInstanceState
					.getBoolean(STATE_SHOWING_TRACK_INFORMATION);
			showingTrackInfo = trackInfoRequested;
			lastFailedStreamUri = savedInstanceState
					.getString(STATE_LAST_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable(STATE_GETTING_TRACK_INFO_ITEM);
			// A pending item means the load spinner was showing, which also counts as a request
			// for track information.
			if (pendingTrackItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(STATE_TRACK_INFORMATION_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(STATE_TRACK_INFORMATION_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(STATE_TRACK_INFORMATION_AUTHOR);
			trackInfoYear = savedInstanceState
					.getString(STATE_TRACK_INFORMATION_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(STATE_TRACK_INFORMATION_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(STATE_TRACK_INFORMATION_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(STATE_TRACK_INFORMATION_SCROLL_Y, 0);
			statusText = savedInstanceState
					.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState
					.getBoolean(STATE_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState
					.getBoolean(STATE_REFRESH_ACTION_NEEDED);
			playlistExpandable = savedInstanceState
					.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		} else {
			trackInfoRequested = false;
		}

		// The launch intent may name a track to play.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// AutoPlayTrack defaults to -1, which means no track was requested.
			autoPlayTrackIndex = startIntent.getIntExtra(
					"AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		// trackAutoPlay is false after onCreate and nothing in this class sets it true, so only an
		// AutoPlayTrack index starts playback by itself.
		trackAutoPlay = false;

		// When the manager is idle, expandable resources start a background load whose outcome
		// comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise the playlist is built
		// right here from the resource arrays.
		if (!(Radio257478_PlaylistManager
				.isLoadingOrExpanding(this))) {
			// The manager is not loading; load the saved playlist or create it from resources.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257478_track_types,
					R.array.Radio257478_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, 24 hours, passed as the max age when no
				// track information was showing or requested; otherwise 0 is passed.
				startPlaylistLoad(
						(!showingTrackInfo && !trackInfoRequested) ? 1000 * 60 * 60 * 24
								// 24 hours
								: 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// This id is the same one expandPlaylist gives its builder.
				expander.id = "Radio257478/radio_playlist_1540";
				expander = expander.withResources(this,
						R.array.Radio257478_track_files,
						R.array.Radio257478_track_titles,
						R.array.Radio257478_track_descriptions,
						R.array.Radio257478_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshTrackList();
			}
		} else {
			// The manager is loading the playlist; let it load in the background.
			if (savedInstanceState == null) {
				// On a fresh start both refreshNeeded and playlistExpandable are computed from the
				// resources; after recreation the restored values are kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257478_track_types,
						R.array.Radio257478_track_files);
			}
			// An expand in progress shows the spinner; if the menu doesn't exist yet,
			// showRefreshAction only sets progressWhenReady for onCreateOptionsMenu.
			if (Radio257478_PlaylistManager
					.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Setup volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad goes into R.id.contentAdLayout; onDelayedAdLoad loads into the same container
		// again.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// The rotation is read once when the activity is created.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the icon color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// save the item we're getting track info for.
		if (pendingTrackItem != null) {
			savedState
					.putParcelable(STATE_GETTING_TRACK_INFO_ITEM,
							pendingTrackItem);
		}
		// lastFailedStreamUri is written even when null, so a restore reads back exactly the value
		// held now.
		savedState.putString(STATE_LAST_HTML, lastFailedStreamUri);

		// save state information like scroll position
		savedState.putBoolean(STATE_SHOWING_TRACK_INFORMATION, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key isn't written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt(STATE_TRACK_INFORMATION_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		savedState.putString(STATE_TRACK_INFORMATION_TITLE, trackInfoTitle);
		savedState.putString(STATE_TRACK_INFORMATION_ALBUM, trackInfoAlbum);
		savedState.putString(STATE_TRACK_INFORMATION_AUTHOR, trackInfoArtist);
		savedState.putString(STATE_TRACK_INFORMATION_YEAR, trackInfoYear);
		savedState.putString(STATE_TRACK_INFORMATION_SHOUTCAST,
				trackInfoShoutcast);
		savedState.putString(STATE_TRACK_INFORMATION_DESCRIPTION,
				trackInfoDescription);
		savedState.putBoolean(STATE_PROGRESS_WHEN_ACTION_READY,
				progressWhenReady);
		savedState.putBoolean(STATE_REFRESH_ACTION_NEEDED, refreshNeeded);
		savedState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save list position
		saveListPosition();

		// Cleared here so the flag only stays set from onRetainCustomNonConfigurationInstance
		// until the next pause.
		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this stop belongs to a configuration change before handing back the base
		// class's retained object.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is re-synced when the screen comes back: a finished expand is run
		// again and a saved list is reloaded with a 24-hour max age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257478_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000 * 60 * 60 * 24); // 24 hours
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// playerState is refreshed from the stored player type at every start.
		playerState = PodcastPreferences
				.getPlayerType(this);

		// Bind to the player service.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action and PLAYER_TYPE 3 travel in the bind intent; BIND_AUTO_CREATE
			// creates the service if it isn't running.
			Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters and nulls it,
		// so the next onStart registers a new one. LocalBroadcastManager delivers only within this
		// app's process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}
		// end of intent receivers

		updatePlaybackUi();
	}

	/**
	 * Writes the mode to the service, the playlist and REPEAT_MODE in the player preferences, then
	 * shows the message if there is one. commit() writes the preference file on the calling thread
	 * before it returns.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Remember the repeat mode in the service.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Remember the repeat mode in the playlist.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Remember the repeat mode for next time we play.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE",
						repeatMode
								.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The shuffle mode is set on this playlist and on the service's playlist object, which can be
	 * a different object, then saved as PLAYLIST_MODE for getPlaybackMode to read back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Remember the shuffle mode in the playlist.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// Get the service's current playlist.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Remember the shuffle mode for next time we play.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE",
						shuffleMode
								.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// The saved name wins. Playlist.ShuffleMode.valueOf throws IllegalArgumentException if the
		// stored name is no longer a constant.
		if (modeName != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			// Fallback order: this playlist's mode, then the service's, then SEQUENTIAL. A
			// playlist whose shuffleMode is null makes this return null.
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if the manager doesn't have it saved.
		if (playlistExpandable
				&& !Radio257478_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// End the sync task in progress
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Disconnect from the player service.
		if (serviceBound) {
			// audioService keeps its reference after unbinding, so later callbacks still see a
			// service object.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Remove broadcast receivers.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes setTrackTitle, updatePlaybackUi and the Stopped handler
		// look the views up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// An information load still running is cancelled and its item dropped so the listener has
		// nothing left to show.
		if (pendingLoadTask != null) {
			pendingLoadTask.cancel(true);
			pendingLoadTask = null;
		}
		pendingTrackItem = null;

		// Drop the reference to the service.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// These are managed dialogs: showDialog creates each id once through this method and runs
		// onPrepareDialog before every show, and removeDialog discards it so the next show builds
		// it again.
		switch (id) {
		case DIALOG_TRACK_INFORMATION:
			// The view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both the OK button and cancelling clear showingTrackInfo, which is
							// saved in the instance state.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_TRACK_LOAD:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels the metadata task, clears the pending item and
			// removes the dialog; with no task pending, none of that happens.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel any ongoing load.
					if (pendingLoadTask != null) {
						pendingLoadTask.cancel(true);
						pendingLoadTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_TRACK_LOAD);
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

	private void savePlaylist() {
		// ask the PlaylistManager to save our playlist
		Intent saveIntent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.action.SAVE",
				null, this, Radio257478_PlaylistManager.class);
		saveIntent.putExtra(
				"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
				"Radio257478_playlist.json");
		// The playlist reaches the manager through its static setLoadedPlaylist slot; the intent
		// carries only the action and the file name.
		Radio257478_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Update the UI to reflect updated player status.
	 */
	void updatePlaybackUi() {
		// Does nothing unless the service holds this playlist, so another playlist's playback
		// never changes these controls.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				int progress;
				// The title is fetched from the service only when trackTitleView is null, which
				// playTrack and onStop force.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}
				// Start the progress indicator while playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Starts the per-second position loop; progressRunnable keeps reposting while
					// the service plays.
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			// update the play controls
			updatePlayControls(audioService.isPlaying());
		}
	}

	private boolean isPlaylistPlaying() {
		// False when either side is missing; otherwise the result of playlist.isSameAs on the
		// service's playlist.
		return audioService != null && playlist != null
				&& (playlist.isSameAs(audioService.getPlaylist()));
	}

	private void startPlaylistLoad(long maxAgeMillisecs) {
		// The manager gets the file name and max age; the result arrives later as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.action.LOAD",
				null, this, Radio257478_PlaylistManager.class);
		intent.putExtra(
				"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
				"Radio257478_playlist.json");
		intent.putExtra(
				"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate our common menu
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item appears only when shareMenuEnabled is true; otherwise it is removed from
		// the inflated menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A refresh button is displayed if a playlist can be created from the
		// resources.
		if (refreshNeeded) {
			// The item is kept as refreshMenuItem so showRefreshAction and hideRefreshAction can
			// swap its action view; a spinner asked for earlier is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class overload receives the inflater and a flag after this menu's own items are
		// set up.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// If we have a playlist and the position was in range, create a menu.
		if (playlist != null) {
			// The item id of every entry added below is the track index, and the group id selects
			// the action, which onContextItemSelected reads back.
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Track info is offered only for a non-null item; a null item gets the generic
					// header and no info entry.
					menu.add(ITEM_GROUP_TRACKINFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					// The ringtone entry also requires a phone device; see isPhoneDevice.
					if (isPhoneDevice()) {
						menu.add(ITEM_GROUP_RINGTONE, trackIndex, Menu.NONE,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(ITEM_GROUP_NOTIFICATION, trackIndex, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(ITEM_GROUP_ALARM, trackIndex, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(ITEM_GROUP_SHARE, trackIndex, Menu.NONE,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 goes straight to the base class. Known groups return
		// true, unknown ones are passed to super.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case ITEM_GROUP_TRACKINFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// pendingTrackItem carries the item to onPrepareDialog, which starts the
						// matching metadata task for the spinner dialog.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_TRACK_LOAD);
					}
				}
				break;
			}
			case ITEM_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a sound needs the write-settings permission first;
					// handleRingtonePermission then handles the storage permission and the actual
					// request.
					if (canWriteSettings()) {
						handleRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE,
								trackIndex);
					} else {
						// need to request permission first
						handleWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE,
								trackIndex);
					}
				}
				break;
			case ITEM_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION,
								trackIndex);
					} else {
						handleWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION,
								trackIndex);
					}
				}
				break;
			case ITEM_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
					} else {
						handleWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM,
								trackIndex);
					}
				}
				break;
			case ITEM_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// send the audio item title and URI
							String text = buildNowPlayingText(audioItem);
							// An empty text falls back to the station name for currentTrackIndex.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										StationNames.getName(this, currentTrackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Radio257478.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio257478.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case ITEM_GROUP_GETAUDIO: {
				// Download the item and play it when the download is done.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Download-then-play: a PendingIntent for the PLAY action goes to the
						// cache service with the download. Each PendingIntent gets its own
						// IdGenerator request code, so it doesn't match and replace an earlier one
						// with the same intent.
						int startPlaybackIntentRequestCode = IdGenerator.next();
						Playlist thePlaylist = playlist;
						String playbackTitle = audioItem.title;
						Intent playbackIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY",
								null, this, AudioService.class);
						playbackIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
								trackIndex);
						playbackIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE",
								3);
						// put a copy of the playlist id into the intent
						if (thePlaylist != null) {
							playbackIntent.putExtra(
									"com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID",
									thePlaylist.id);
						}

						// The service needs this to rebuild our playlist.
						playbackIntent.putExtra(
								"com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257478_PlaylistManager.getActionPrefix());

						// fall-back title in case we don't have a playlist
						if (playbackTitle != null && !playbackTitle.isEmpty()) {
							playbackIntent.putExtra(
									"com.welletec.biblia.nvi.emportugues.extra.TITLE",
									playbackTitle);
						}

						// Intent to load the playlist if the manager has none.
						Intent playlistLoadIntent = Radio257478_PlaylistManager
								.createLoadIntent(this, "Radio257478_playlist.json");
						playbackIntent.putExtra(
								"com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										playlistLoadIntent, 0));

						PendingIntent startPlaybackIntent = PendingIntent
								.getService(this,
										startPlaybackIntentRequestCode,
										playbackIntent, 0);

						if (startPlaybackIntent != null) {
							// Without a connected cache service, the same request is sent as a
							// DOWNLOAD intent with AUTOPLAY true, which also starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true,
										startPlaybackIntent);
							} else {
								// The cache service isn't running yet. Use
								// an intent to get it to start.
								Intent cacheIntent = new Intent(
										"com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra(
										"com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra(
										"com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT",
										startPlaybackIntent);
								startService(cacheIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									Radio257478.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case ITEM_GROUP_CACHE_FETCH: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Downloads here don't play afterwards; live streams and items that aren't
						// downloadable are ignored.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent(
									"com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						} else {
							audioCacheService.downloadDefault(audioItem.uri);
						}
					}
				}
				break;
			}
			case ITEM_GROUP_CACHE_CANCEL: {
				// A cancel needs the connected cache service; without one the selection does
				// nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case ITEM_GROUP_PLAY:
			case ITEM_GROUP_PLAYLIST:
				playTrack(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; other rows are ignored.
			case ITEM_GROUP_PAUSE:
				// only if this item is the service's current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			case ITEM_GROUP_STOP:
				// only if this item is the service's current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			case ITEM_GROUP_CACHE_FETCH_PIN: {
				if (audioService != null && playlist != null) {
					boolean dataChanged = false;
					// If the row is the service's current track, playback stops before the cached
					// item's size is set to 0. The rows are redrawn only when that size was set.
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						// stop the current track first
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(
									playlist.getUri(trackIndex), 0);
						}
						dataChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(
								playlist.getUri(trackIndex), 0);
						dataChanged = true;
					}
					if (dataChanged) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case ITEM_GROUP_CACHE_DELETE_MEDIA: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Without a connected cache service the delete is sent as a DELETE intent,
						// which starts the service.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent(
									"com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(
									"com.welletec.biblia.nvi.emportugues.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						} else {
							audioCacheService
									.deleteItem(audioItem.uri);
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
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service first, then sends PLAY with
					// the playlist's current index, passed on as is even when it is -1; a null
					// playlist sends index 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// If we don't have a current track index, start at 0.
					int trackIndex = playlist != null ? playlist
							.getCurrentIndex() : 0;
					intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
							trackIndex);

					intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE",
							3);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// With this playlist playing, previous and next go to the service; otherwise only
				// the local current index moves and the rows are redrawn.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio257478.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist
								.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio257478.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// toggle modes
				Playlist.ShuffleMode mode = getPlaybackMode();
				// SEQUENTIAL switches to SHUFFLE; any other mode, null included, switches to
				// SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// cycle through the repeat modes
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or null mode counts as OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		// This item always shows the no_current_track toast and never scrolls the list.
		case R.id.goto_current_track:
			Toast.makeText(Radio257478.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding so refreshTrackList can restore it
			// when PLAYLIST_EXPANDED arrives.
			saveListPosition();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.share: {
			String text;
			// Share text comes from the service's now-playing text plus any remote address, else
			// the playlist's current item, else the station name for currentTrackIndex.
			if (audioService != null
					&& (audioService.hasTrack())) {
				text = audioService.getNowPlayingText();
				// A now-playing text equal to no_track is treated as empty, so it ends up with the
				// station-name fallback.
				if (text == null || text.length() == 0
						|| text.equals(getString(R.string.no_track))) {
					text = "";
				} else {
					text = getString(R.string.listening_to,
							text);
				}

				// add the track's address
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist
						.getCurrentItem());
			} else {
				text = "";
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			result = true;
			break;
		}
		case R.id.stop:
			// Attempt to stop the service if it's reachable.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle items return false, so the base class also gets the selection.
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		default:
			result = false;
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFORMATION) {
			// Each field has a heading, a divider line and a text view, shown together when the
			// field is non-empty and hidden together (GONE) otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View view;

				// Set up the title.
				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows track_has_no_title instead of a blank line.
					textView.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Set up the artist.
				view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set up the album.
				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set up the year.
				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set up the shoutcast description.
				view = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set up the description.
				view = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the view has laid out the new
						// text, restoring trackInfoScrollY, which is 0 for a freshly loaded
						// dialog.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// Set the scroll position.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_LOAD) {
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// localItem is final so the listeners can still show this item after
				// pendingTrackItem has been cleared or replaced.
				final AudioItem localItem = audioItem;
				// A live stream fetches metadata only when its address differs from lastFailedStreamUri.
				// Otherwise the dialog opens at once with empty metadata.
				if (audioItem.type.isLiveStream()) {
					// It's a shoutcast stream.
					if (hasHtmlChanged(audioItem.uri)) {
						// A null address also counts as unchanged, which skips the fetch and opens
						// the dialog with empty metadata.
						pendingTrackItem = audioItem;

						// Launch a load task
						StreamInfoTask loadTask = new StreamInfoTask(
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(
											StreamMetadata streamMetadata) {
										showTrackInfo(localItem, streamMetadata);
									}
								});
						// pendingLoadTask is stored so cancelling the spinner or destroying the
						// activity can cancel the task.
						pendingLoadTask = loadTask;
						loadTask.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}

				// Save the audioItem, so we don't lose it if we rotate the
				// display.
				pendingTrackItem = audioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(StreamMetadata streamMetadata) {
						showTrackInfo(localItem, streamMetadata);
					}
				};

				// Asset paths are relative to playlist.folder when it is set: folder "music" and
				// uri "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri alone.
				if (audioItem.isAsset()) { // It's a local asset.
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					pendingLoadTask = assetTask;
					try {
						String fileName = audioItem.uri;
						// prepend the asset folder if there's one set
						String assetFolder = (playlist != null) ? playlist.folder : null;
						String filePath = assetFolder != null && !"".equals(assetFolder)
								? assetFolder + "/" + fileName : fileName;
						// openFd throws IOException for a missing asset or one stored compressed
						// in the package.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingLoadTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							// On failure the information dialog still opens, filled from the item
							// alone with null metadata, in a posted runnable that runs after this
							// prepare callback returns.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_LOAD);
									setTrackInfo(localItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFORMATION);
								}
							});
						}
						return;
					}
				}
				// It's a resource from somewhere else.
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
				// Any item that is neither a live stream nor an asset is read through
				// RemoteTrackInfoTask using its address.
				pendingLoadTask = remoteTask;
				remoteTask.execute(new String[] { audioItem.uri });
				return;
			}
			// With no item to load, the spinner is removed in a posted runnable instead of inside
			// its own prepare call.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_LOAD);
					}
				});
			}
		}
	}

	void showTrackInfo(final AudioItem localItem,
			final StreamMetadata streamMetadata) {
		// The pending state is cleared first, so a spinner cancel arriving after the result finds
		// no task to cancel.
		pendingLoadTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_LOAD);
					setTrackInfo(localItem, streamMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFORMATION);
					hasHtmlChanged(localItem.uri);
				}
			});
		}
	}

	// Fills the track information fields from the item and the stream's
	// metadata.
	private void setTrackInfo(AudioItem localItem, StreamMetadata streamMetadata) {
		String shoutcastText;
		// StreamMetadata.empty() is compared by reference, so only that exact object counts as no
		// metadata.
		if (streamMetadata != null
				&& streamMetadata != StreamMetadata.empty()) {
			String lineSeparator = System
					.getProperty("line.separator");
			if (streamMetadata.getSongTitle()
					.length() > 0) {
				// A song title from the stream goes two line separators below the item's own
				// title.
				trackInfoTitle = localItem.title
						+ lineSeparator
						+ lineSeparator
						+ streamMetadata.getSongTitle();
			} else {
				trackInfoTitle = localItem.title;
			}
			// A status of 0 reads as offline and any other value as online, followed by current
			// and unique listeners, peak, maximum and bitrate, each on its own line.
			shoutcastText = getString((streamMetadata.status != 0) ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(
							R.string.metadata_current_listeners,
							streamMetadata.currentListeners,
							streamMetadata.uniqueListeners)
					+ lineSeparator
					+ getString(
							R.string.metadata_peak_listeners,
							streamMetadata.peakListeners)
					+ lineSeparator
					+ getString(
							R.string.metadata_max_listeners,
							streamMetadata.maxListeners)
					+ lineSeparator
					+ getString(
							R.string.metadata_bitrate,
							streamMetadata.bitrate);
		} else {
			trackInfoTitle = localItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared, so onPrepareDialog hides their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = localItem.description;
	}

	// Whether the address differs from the last remembered one.
	private boolean hasHtmlChanged(String address) {
		// A null address never counts as changed.
		return address != null && !address.equals(lastFailedStreamUri);
	}

	// Whether the cache service has a file by this name on disk.
	private boolean isCachedFileAvailable(String fileName) {
		// A null or empty name counts as unavailable; otherwise the path from getItemPath is
		// checked with File.exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grants) {
		// The request code names the sound type, and only the first grant is checked because a
		// single permission was asked for.
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grants.length > 0
					&& grants[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted - try to set the ringtone again
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_SET_NOTIFICATION:
			if (grants.length > 0
					&& grants[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted - try to set the notification again
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_SET_ALARM:
			if (grants.length > 0
					&& grants[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted - try to set the alarm again
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grants);
			break;
		}
		// The pending request is cleared whatever the outcome, including for codes passed to the
		// base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A result has come back from the write settings permission request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The write-settings screen returns here; resultCode isn't read because canWriteSettings
		// checks the permission again.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			// When it is granted, the stored request goes on to the storage step; when it isn't,
			// the stored request is dropped.
			if (canWriteSettings()) {
				// Make the most recent ringtone request again, if we have one.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleRingtonePermission(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the user to allow this app to modify system settings.
	 *
	 * @param requestCode
	 *            - Requested sound type request code.
	 * @param trackIndex
	 *            - Track index to use.
	 */
	private void handleWriteSettingsPermission(final int requestCode,
			final int trackIndex) {
		// Save the original request params. We'll use these values
		// again if we get an activity result saying that the user
		// granted the system settings permission.
		pendingRequestCode = requestCode;
		// Stored before the dialog so onActivityResult can resume the same request after the
		// settings screen.
		pendingTrackIndex = trackIndex;

		String message;
		DialogInterface.OnClickListener grantClickListener;
		DialogInterface.OnCancelListener cancelClickListener;
		message = getString(R.string.write_settings_permission_request);

		grantClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// showPermissionDialog gives this listener to both buttons, so which tells OK from
				// Cancel.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the write-settings screen for this app's own package.
					intent.setData(Uri.parse("package:"
							+ "com.welletec.biblia.nvi.emportugues"));
					startActivityForResult(intent,
							PERMISSION_REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// They didn't give us permission. Clear stored request
					// variables.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		// pressing the back button has the same effect as tapping 'No'
		cancelClickListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, grantClickListener, cancelClickListener);
	}

	/**
	 * Called after we have verified that we can modify system settings.
	 *
	 * @param requestCode
	 *            - Requested sound type request code.
	 * @param trackIndex
	 *            - Track index to use.
	 */
	private void handleRingtonePermission(final int requestCode,
			final int trackIndex) {
		// Stored again because requests arriving from onActivityResult pass through here too.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Three outcomes: a rationale dialog before asking, a direct storage permission request,
		// or, when already granted, setting the sound now. Both request paths resume in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message;
				DialogInterface.OnClickListener grantClickListener;
				DialogInterface.OnCancelListener cancelClickListener;
				// Say what we're going to do and ask if OK to do it.
				message = getString(R.string.file_save_permission_request);

				grantClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode still holds this call's requestCode, so the
							// result arrives under the same sound type.
							ActivityCompat
									.requestPermissions(
											Radio257478.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// They didn't give us permission. Clear stored
							// request variables.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				cancelClickListener = new DialogInterface.OnCancelListener() {
					// pressing the back button has the same effect as
					// tapping 'No'
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, grantClickListener,
						cancelClickListener);
				return;
			}
			ActivityCompat
					.requestPermissions(
							Radio257478.this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							requestCode);
			return;
		}
		// go ahead and make the request
		switch (requestCode) {
		// Each request code picks the matching RingtoneManager type; an unknown code does nothing.
		case PERMISSION_REQUEST_SET_RINGTONE:
			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_SET_NOTIFICATION:
			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_SET_ALARM:
			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// The request is done, so the pending state is cleared.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows a dialog asking the user for a permission.
	 *
	 * @param permissionText
	 *            - text to display in the dialog
	 * @param okClickListener
	 *            - listener to handle button clicks
	 * @param cancelClickListener
	 *            - listener to handle cancelling
	 */
	private void showPermissionDialog(String permissionText,
			DialogInterface.OnClickListener okClickListener,
			DialogInterface.OnCancelListener cancelClickListener) {
		// OK and Cancel share okClickListener, and a back press goes to cancelClickListener.
		new AlertDialog.Builder(this).setMessage(permissionText).setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelClickListener)
				.create().show();
	}

	/**
	 * Set the indicated track as the chosen sound type.
	 *
	 * @param trackIndex
	 *            track index of track to set
	 * @param soundType
	 *            type of sound to set
	 */
	private void setAsSound(int trackIndex, int soundType) {
		// make sure that external storage is available
		if (isExternalStorageMounted()) {
			// An index outside the playlist gives a null item and the could-not-get-item toast.
			if (playlist != null) {
				AudioItem audioItem = playlist
						.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (audioItem != null) {
					// a live stream can't be used
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								Radio257478.this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// a ringtone needs a phone
					if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								Radio257478.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService gets the item, the playlist folder and the
					// RingtoneManager type; its RINGTONE_SET and ERROR broadcasts reach
					// SetRingtoneReceiver.
					Intent setSoundIntent = new Intent(Radio257478.this,
							SetRingtoneService.class);
					setSoundIntent.putExtra(
							"com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					setSoundIntent.putExtra(
							"com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					setSoundIntent.putExtra(
							"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(setSoundIntent);
				} else {
					Toast.makeText(Radio257478.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio257478.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Radio257478.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Make the indicated track current and have the service play it.
	 *
	 * @param trackIndex - the int position of the track
	 */
	private void playTrack(int trackIndex) {
		// The playlist index is set first; with no adapter item or no service, only that index
		// changes.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		// The adapter's item at the same index must exist before anything is sent to the service.
		AudioItem trackData = (listAdapter != null) ? (AudioItem) listAdapter
				.getItem(trackIndex) : null;
		if (trackData != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing trackTitleView makes updatePlaybackUi fetch the new now-playing text.
			trackTitleView = null;

			// Bind the service if it isn't bound yet; the connection updates
			// the UI.
			if (!serviceBound) {
				// When the player isn't bound, the same PLAY intent is used for the bind and
				// onServiceConnected updates the UI instead.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The toast is created with empty text once; later calls only change its text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Show the pause button while this playlist plays, the play button
	 * otherwise.
	 *
	 * @param isPlaying
	 *            whether the service is playing
	 */
	private void updatePlayControls(boolean isPlaying) {
		// The pause button shows only while the service plays this playlist, the play button
		// otherwise; the stop button isn't changed here.
		boolean playing = isPlaying && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String text) {
		// The time view is looked up on first use; if it still can't be found, the text is
		// dropped.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is set even when the view can't be found, so the text still reaches the saved
		// instance state.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Hands a newly loaded playlist to the service, carrying over the
	// service's current track and state when the playlists match.
	private void setTrackTitleFromPlaylist(Playlist playlist) {
		// Callers pass the playlist field itself after assigning it, so both names refer to one
		// object. The service's playback state is copied onto the playlist, and its current index
		// as well when the two are isSameAs but don't match; a service playlist that neither
		// matches nor isSameAs leaves everything unchanged.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// A service playlist that matches keeps our index and only lends its playback
				// state.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// use the servicePlaylist's current track.
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is used only when its item equals the service's current
					// item. Otherwise that item is searched in the new list, first by indexOf and
					// then by URI.
					if (newTrackIndex == -1
							|| !AudioItem.areSame(servicePlaylist
									.getItem(newTrackIndex), audioService.getCurrentItem())) {
						// find the service's current track in the new
						// playlist.
						AudioItem audioItem = audioService
								.getCurrentItem();

						if (audioItem != null) {
							newTrackIndex = playlist
									.indexOf(audioItem);
							if (newTrackIndex == -1) {
								newTrackIndex = playlist
										.indexOfUri(audioItem.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}
					// An invalid index, -1 included, leaves the playlist's current index
					// unchanged.
					if (playlist.isValidIndex(newTrackIndex)) {
						playlist
								.setCurrentIndex(newTrackIndex);
					}
				}
				// Set the playlist to the service's state.
				playlist.playbackState = audioService
						.getPlaybackState();
			}
			// The playlist goes to the service even when the service had none; the early return
			// above is the only path that skips this.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	// Save the first visible item in the list.
	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
			// row is fully visible.
			int position = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			// If the scroll position was unknown, we'll set it to 0.
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					// Playback state and current index are stored next to the scroll index, under
					// the activity's own preferences.
					if (playlist != null) {
						edit.putString("playerState",
								playlist.playbackState.name());
						edit.putInt(PLAYLIST_TRACK_INDEX_SETTING,
								playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void expandPlaylist() {
		// Ask the playlist manager to build the playlist from the resource
		// arrays and save it.
		Context application = getApplicationContext();

		Intent expandIntent = new Intent(
				"com.welletec.biblia.nvi.emportugues.Radio257478.PlaylistManager.action.EXPAND", null,
				application, Radio257478_PlaylistManager.class);

		// A playlist carrying only id, source and modes is placed in the manager's static slot;
		// the intent names the resource arrays to fill it from.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
				this);
		builder.id = "Radio257478/radio_playlist_1540";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio257478_PlaylistManager
				.setLoadedPlaylist(builder.build());
		expandIntent.putExtra(
				"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257478_track_files);
		expandIntent.putExtra(
				"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257478_track_titles);
		expandIntent
				.putExtra(
						"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio257478_track_descriptions);
		expandIntent
				.putExtra(
						"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio257478_track_types);
		expandIntent
				.putExtra(
						"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
						"Radio257478_playlist.json");
		// The manager is asked to save after expanding, so the result is written to
		// Radio257478_playlist.json without a separate save call.
		expandIntent
				.putExtra(
						"com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		// The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and both stop the spinner
		// started here.
		startService(expandIntent);
		// show the refresh icon
		showRefreshAction();
	}

	private void refreshTrackList() {
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap the playlist in.
		if (recyclerView == null) {
			return;
		} else if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_radio257478);
			recyclerView.setAdapter(adapter);
		} else {
			// adapt the data we're showing.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Reset scroll position from prefs now that we've attached the adapter.
		restoreListPosition();

		// Start a requested track if the service isn't already busy with
		// this playlist.
		if (playlist != null && audioService != null) {
			// A requested track starts only if the service is stopped, or paused on another
			// playlist; the request is consumed either way.
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService
						.isStopped()
						|| (audioService
								.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (!trackAutoPlay) {
				// Without an autoplay request, trackAutoPlay is already false, so returning skips
				// the reset below.
				return;
			} else {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService
						.isStopped()
						|| (audioService
								.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			trackAutoPlay = false;
		}
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// 0 is used when nothing was saved; getPreferences uses this activity's own file,
			// separate from getPlayerPrefs.
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/*
	 * Return audio preferences handle.
	 */
	private SharedPreferences getPlayerPrefs() {
		// Shuffle and repeat modes live in this named file instead of the activity's own
		// preferences.
		return getSharedPreferences(
				"com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
	}

	// the name of the indicated track's index
	private static final String PLAYLIST_TRACK_INDEX_SETTING = "currentTrack";

	// The playlist
	private Playlist playlist;

	// Keys used in saving and restoring UI state.
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
	private static final String STATE_SHOWING_TRACK_INFORMATION = "ShowingTrackInfo";
	private static final String STATE_LAST_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String STATE_TRACK_INFORMATION_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFORMATION_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFORMATION_AUTHOR = "TrackInfoArtist";
	private static final String STATE_TRACK_INFORMATION_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFORMATION_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFORMATION_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFORMATION_SCROLL_Y = "TrackInfoScrollY";

	// dialog that shows track information
	private static final int DIALOG_TRACK_INFORMATION = 2;
	/**
	 * These fields fill the information dialog; setTrackInfo sets them and they are saved and
	 * restored with the instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// progress dialog shown while track information loads
	private static final int DIALOG_TRACK_LOAD = 3;

	/**
	 * The item whose information is loading and its task; both are null when nothing is pending.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingLoadTask;

	/**
	 * Declared volatile, so a write from any thread is visible to the reads in hasHtmlChanged.
	 */
	volatile String lastFailedStreamUri;

	private void showRefreshAction() {
		boolean startProgressWhenReady;
		// With the refresh item present, its action view becomes an indeterminate spinner; without
		// it, progressWhenReady puts the spinner off until onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}

		// Remember the state of the progress display.
		progressWhenReady = startProgressWhenReady;
	}

	private void hideRefreshAction() {
		// Removing the action view shows the plain refresh icon again.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		// Remember the state of the progress display
		progressWhenReady = false;
	}

	/**
	 * Request codes 1 to 3 also choose the sound type in the permission handlers; 50 marks the
	 * write-settings screen result.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	// context menu groups
	private static final int ITEM_GROUP_RINGTONE = 1;
	private static final int ITEM_GROUP_NOTIFICATION = 2;
	private static final int ITEM_GROUP_ALARM = 3;
	private static final int ITEM_GROUP_SHARE = 4;
	private static final int ITEM_GROUP_TRACKINFO = 6;
	/**
	 * onCreateItemContextMenu adds only the track-info, ringtone, notification, alarm and share
	 * groups; onContextItemSelected also handles the groups from here on.
	 */
	private static final int ITEM_GROUP_GETAUDIO = 11;
	private static final int ITEM_GROUP_CACHE_FETCH = 12;
	private static final int ITEM_GROUP_CACHE_CANCEL = 13;
	private static final int ITEM_GROUP_PLAY = 14;
	private static final int ITEM_GROUP_PLAYLIST = 15;
	private static final int ITEM_GROUP_PAUSE = 16;
	private static final int ITEM_GROUP_STOP = 17;
	private static final int ITEM_GROUP_CACHE_FETCH_PIN = 18;
	private static final int ITEM_GROUP_CACHE_DELETE_MEDIA = 19;

	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257478_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		// The shared parentChecker decides whether the parent screen can be reached, using the
		// "material" key.
		return Radio257478.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		// The ad is loaded again into the same container that onCreate used.
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	// Set the color of the player control icons and text; -1 takes the color
	// from the toolbar theme.
	private void applyToolbarColors(int iconColor) {
		// With -1 the icon color comes from the toolbar theme's primary color; a theme attribute
		// of 0 keeps the previous toolbarIconColor.
		if (iconColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
						themeId));
				toolbarIconColor = iconColor;
			}
		} else {
			toolbarIconColor = iconColor;
		}

		// The text color starts equal to the icon color and becomes the theme's secondary color
		// when the toolbar theme resolves.
		toolbarTextColor = toolbarIconColor;

		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
					toolbarIconColor);
		}

		ImageView imageView;
		// Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
		// its color, and both text views take toolbarIconColor.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int highlightColor) {
		// -1 means no swatch: the controls keep their background, but the icons are still
		// recolored from highlightColor below.
		if (color != -1) {
			toolbarSwatchColor = color;

			// set the color of the player controls
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// A highlightColor of -1 makes applyToolbarColors fall back to the theme color.
		applyToolbarColors(highlightColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Whether this device can make phone calls.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so ringtone options stay available in that
		// case.
		return ((telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Whether this app may modify system settings; always true before
	 * Android 6.0.
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions return true here without
		// asking.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Whether external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}

	/**
	 * Get a printable name of the sound type.
	 *
	 * @param soundType the type of sound - one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM.
	 * @return a string with a printable version of the sound type.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		// Any other value throws IllegalArgumentException; setAsSound passes only these three
		// RingtoneManager types.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + String.valueOf(soundType));
		}
		return getString(stringId);
	}
}
