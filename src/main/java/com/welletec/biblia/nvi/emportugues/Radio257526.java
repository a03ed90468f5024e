/*
 * Shows a radio playlist in a RecyclerView and drives a separately bound AudioService that does
 * the actual playback. The playlist comes either straight from resource arrays in onCreate or from
 * Radio257526_PlaylistManager, which loads a saved JSON file or expands the resource arrays and
 * reports back through local broadcasts handled by PlaylistManagerReceiver. Playback commands
 * leave as service intents, while state, position and now-playing text come back through
 * AudioServiceReceiver, which updates the buttons, title and elapsed time. The playlist field is
 * shared with the service, and isSameAs checks decide whether the service is playing this
 * activity's list. Binding and receiver registration happen in onStart and are undone in onStop,
 * so every callback assumes it runs between those two.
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
 * The activity is its own click listener for the transport buttons and its own row click and
 * context-menu listener for the PlaylistAdapter, so all user input funnels into onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected below.
 */
public class Radio257526 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}

	}

	/**
	 * Receives the playback service's local broadcasts; onStart registers it for exactly five
	 * actions (state, now-playing text, position, track, error) and onStop unregisters it, so
	 * nothing here runs while the activity is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// ignore if this is not the active player
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
				intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState and NullPointerException if the STATE extra is missing, so the
				// sender must always include a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				
					// Paused shows the play button and starts the blinker, which toggles the
					// elapsed-time text on and off until a later Playing, Preparing or Stopped
					// broadcast stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
						
					// updatePlaybackUi refreshes title and position and starts the once-per-second
					// progressRunnable; the elapsed view is forced VISIBLE because the blinker may
					// have stopped while it was hidden.
					case Playing:
						showsSeekBar();
						showsElapsedTime();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (elapsedView != null)) {
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}
						
						break;
						
					// Preparing shows the pause button early (playing is passed as true) and
					// rewinds the displayed position to 0:00 before the new track reports any
					// position.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinker != null) && (elapsedView != null)) {
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedText("0:00");
						break;
						
					// The seekbar is looked up lazily here because onStop clears the seekBar
					// field; if the layout has no such view it stays null and only the text is
					// reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (elapsedView != null)) {
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no-track
						// message, which is left in place so the user still sees why nothing
						// plays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
				
					default:
						break;
				
				}

				// Rows draw their own playing or paused markers from the playlist, so the whole
				// list is redrawn after each state change; recyclerView is assumed set, as
				// onCreate does.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent, so a broadcast without it
					// shows 0:00 rather than leaving the old time.
					final int newPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION",0);
					seekBar.setProgress(newPosition);
					setElapsedText(formatTime(newPosition));
				} else {
					// use progress TextView
					showsElapsedTime();
					final int newPosition = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION",0);
					setElapsedText(formatTime(newPosition));
				}
				
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String newText = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track message; for example an empty
				// extra shows that message even while the service is stopped.
				if ((newText == null) || (newText.length() == 0)) {
					newText = getString(R.string.no_track);
				} else {
					// While stopped and already showing a real title, incoming text is replaced by
					// an empty string, so a stopped player shows a blank title instead of stale
					// track text.
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							// if we're stopped, don't update the now playing text
							newText = "";
						}
					}
				}
				setStatusText(newText);
				
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the current title unchanged instead of blanking
				// it.
				String errorMessage = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
			
		}

	}

	/**
	 * Receives the playlist manager's broadcasts and installs whatever playlist the manager has
	 * placed in its static current-playlist slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hand the playlist to the service only if it has none or the same one
				boolean updateService = true;
				// updateService is decided against the playlist held before this broadcast: with
				// no bound service it is false; if the service has no playlist or one that
				// isSameAs the old list it is true; a different playlist in the service stays
				// untouched.
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				// A freshly loaded playlist always starts with repeat OFF, while shuffle is
				// restored from the saved PLAYLIST_MODE preference or fallback chain in
				// getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result over through a static slot, not the intent; a null
				// slot means nothing is installed and the UI keeps the old list.
				Playlist newPlaylist = Radio257526_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs after the field is replaced, so its matches check
					// compares the service's list with the new one and carries the service's
					// current index and playback state into it.
					syncServicePlaylist(playlist);
					refreshList();

					// Writing the list back immediately keeps the JSON file consistent with the
					// repeat and shuffle modes just applied.
					savePlaylist();
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					showsSeekBar();
					showsElapsedTime();
					updatePlaybackUi();
					
					// If the service was already paused on this list before the activity came up,
					// the blinker is restarted so the paused state is visible without waiting for
					// a new broadcast.
					if ((audioService != null) && isPlayingThisPlaylist() &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)){
						if (blinker != null) {
							blinker.start();
						}
					}
					isCacheEnabled();
				}
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no playlist, expand from the RESID
				expandPlaylist();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same install sequence as PLAYLIST_LOADED, minus savePlaylist, because
				// expandPlaylist asks the manager to save after expanding; the refresh spinner is
				// stopped even when no playlist arrived.
				boolean updateService = true;
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio257526_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				
				stopRefreshProgress();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by stopping the refresh spinner; a missing
				// status extra is ignored, while an unknown name would throw in valueOf.
				final String stateName = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(stateName);
					
					switch (state) {
					
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
						
					default:
						break;
					
					}
				}
			}
		}

	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on external
	 * storage and with what the service is playing; owner must be set before execute, and
	 * doInBackground always returns a Boolean telling onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257526 owner;

		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task skips the redraw, and onStop cancels it, so the adapter is never
			// touched after the activity stops.
			if (!isCancelled() && (Boolean)result) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				// Files are treated as missing whenever external storage is not mounted, so
				// unmounting storage clears flags and resets downloaded items on the next pass.
				boolean cacheEnabled = isExternalStorageMounted();
				boolean downloadEnabled = NetworkState.isConnected();
				
				if (owner.audioService != null) {
					// When another playlist is playing, playingItem is the empty placeholder, so
					// item.isSameAs(playingItem) is false for every row.
					boolean playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem playingItem = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
					
					int numItems = owner.playlist.size();
					
					// isCancelled is checked once per item, so cancel(true) from onStop ends the
					// loop after the current item.
					for (int i=0; (i < numItems) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean currentItem = item.isSameAs(playingItem);
							
							if (owner.audioCacheService.isCached(key)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(key);

								// A flagged record whose file has vanished loses its flag; a
								// record whose file is still present is left unchanged and does
								// not count as a change.
								if (cacheItem.flagged) {
									// does the file still exist?
									boolean fileExists = false;
									
									if (cacheEnabled && (owner.audioCacheService != null) && 
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
										fileExists = true;
									}
									
									if (!fileExists) {
										// update cache item
										owner.audioCacheService.setItemFlag(key,false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// does the file still exist?
									boolean fileExists = false;
									
									if (cacheEnabled && (owner.audioCacheService != null) && 
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
										fileExists = true;
									}

									// A DOWNLOADED record counts as a change either way: a present
									// file gets flagged, a missing one is reset to NONE so it can
									// be fetched again.
									if (fileExists) {
										// update cache item
										owner.audioCacheService.setItemFlag(key, true);
									} else {
										// update cache item
										owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState currentState = cacheItem.state;

								// Queued downloads are only re-requested while the network is
								// connected, and never for non-downloadable items or live streams.
								if (downloadEnabled && (currentState == CacheItem.CacheState.QUEUED)) {

									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											// send download request
											owner.audioCacheService.downloadDefault(item.uri);
										}
									}
								} else if (((currentState == CacheItem.CacheState.PLAYING) ||
											(currentState == CacheItem.CacheState.STREAMING))) {
									// A PLAYING or STREAMING record is stale when the service is
									// on another playlist or on another item of this one, and is
									// set to STOPPED.
									if (!playing) {
										// update cache item
										owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									} else if (!currentItem) {
										// update cache item
										owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
								
							}
							// The current item's record is then set from the service's live state:
							// STREAMING or PLAYING while playing, PAUSED while paused, and
							// untouched otherwise.
							if (playing && currentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(key,CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(key,CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(key,CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
					
				} else {

					// Without a bound playback service only the file-existence checks run, since
					// playing and queued states cannot be judged.
					int numItems = owner.playlist.size();
					
					for (int i=0; (i < numItems) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (owner.audioCacheService.isCached(key)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(key);

								if (cacheItem.flagged) {
									// does the file still exist?
									boolean fileExists = false;
									
									if (cacheEnabled && (owner.audioCacheService != null) && 
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
										fileExists = true;
									}
									
									if (!fileExists) {
										// update cache item
										owner.audioCacheService.setItemFlag(key,false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// does the file still exist?
									boolean fileExists = false;
									
									if (cacheEnabled && (owner.audioCacheService != null) && 
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
										fileExists = true;
									}

									if (fileExists) {
										// update cache item
										owner.audioCacheService.setItemFlag(key, true);
									} else {
										// update cache item
										owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
				
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

	}

	/**
	 * Menu group ids; onCreateItemContextMenu puts the action in the group id and the track
	 * position in the item id, and the ringtone ids 1 to 3 also serve as runtime permission
	 * request codes.
	 */
	static private final int MENU_RINGTONE = 1;
	static private final int MENU_NOTIFICATION = 2;
	static private final int MENU_ALARM = 3;
	static private final int MENU_SHARE = 4;
	static private final int MENU_TRACK_INFO = 6;
	static private final int MENU_DOWNLOAD_AND_PLAY = 11;
	static private final int MENU_QUEUE_DOWNLOAD = 12;
	static private final int MENU_CANCEL_DOWNLOAD = 13;
	static private final int MENU_PLAY = 14;
	static private final int MENU_PLAY_SELECTED = 15;
	static private final int MENU_PAUSE = 16;
	static private final int MENU_STOP = 17;
	static private final int MENU_RESET_TRACK = 18;
	static private final int MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Ids for the showDialog/onCreateDialog/onPrepareDialog managed dialogs.
	 */
	static private final int DIALOG_TRACK_INFO = 2;
	static private final int DIALOG_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	static private final int PERMISSION_RESULT_WRITE_SETTINGS = 50;

	/**
	 * Bundle key under which lastFailedStreamUri survives recreation.
	 */
	static private final String LAST_BAD_7_HTML = "LastBad7Html";
	
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int swatchColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	
	/**
	 * Scroll offset of the track-info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * The track* strings are the content of the track-info dialog; they are filled by
	 * showTrackInfo or a TrackInfoTask listener, saved with the instance state and read back in
	 * onPrepareDialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Non-null while track info is being fetched; it is saved as a parcelable so a recreated
	 * activity can resume the fetch, and onCreate then loads the playlist with a zero max age.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile because it is read when choosing a stream metadata fetch and restored in onCreate;
	 * a live stream whose URI equals it skips the network fetch.
	 */
	volatile String lastFailedStreamUri;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; true only for playlists the manager can
	 * expand.
	 */
	private boolean needsRefresh;
	boolean showingTrackInfo;
	
	private Playlist playlist;
	private CacheListener cacheListener;
	private SeekBar seekBar;
	private TextView elapsedView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * -1 is passed to StationNames.getName when building the fallback share text.
	 */
	int stationIndex = -1;
	
	/**
	 * -1 in either pending field means no ringtone request is in flight; both carry the request
	 * across permission dialogs and are reset on every exit path.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int iconColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;
	private boolean showShareItem = false;

	private boolean blinkOn = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread even when a background task posts them.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra; whichever of onServiceConnected or
	 * refreshList first finds both playlist and service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName svcName, IBinder binder) {
			// serviceRef.get() can yield null, which is why every later use of audioService checks
			// for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			showsElapsedTime();
			updatePlaybackUi();
			
			if ((audioService != null) && isPlayingThisPlaylist() &&
				(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)){
				if (blinker != null) {
					blinker.start();
				}
			}
			
			// Nothing is handed to the service until a playlist exists; if binding completes
			// first, the playlist receivers and refreshList do the handover later.
			if (playlist != null) {
				if (audioService != null) {

					// use last loaded playlist unless service has one already
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service adopts this playlist; a service already on the same
					// playlist is kept, and its instance replaces the local one so both share one
					// current index and playback state.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
					} else {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(isCacheEnabled());
							isCacheEnabled();
							
							// update adapter
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					isCacheEnabled();
					
					// Auto-play is consumed here when the playlist was ready before binding
					// finished; a specific track takes precedence over playing the first one.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName svcName) {
			// Only the flag is cleared; audioService keeps the last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
		
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName svcName, IBinder binder) {
			// Restores cache records: the current file is set to audio_cache.dat first, then the
			// activity's own cache file is loaded if it exists.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			// restore cache
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio257526_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName svcName) {
			cacheBound = false;
			// Dropping cacheListener on disconnect stops it from outliving the cache service.
			cacheListener = null;
			isCacheEnabled();
		}
		
	};

	/**
	 * Each run flips blinkOn and shows or hides the elapsed time accordingly; the Blinker controls
	 * when runs happen, and start/stop are driven by the Paused and other playback states.
	 */
	private Blinker blinker = new Blinker(
		new Runnable() {
			@Override
			public final void run() {
				// blink the elapsed time text
				if (elapsedView != null) {
					if (blinkOn) {
						elapsedView.setVisibility(View.VISIBLE);
					} else {
						elapsedView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		}
	);

	/**
	 * Polls the service position and reposts itself every 1000 ms while the service reports
	 * playing, so the chain ends by itself on the first run after playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int newPosition = audioService.getPosition();
					// -1 means the service does not know the position; the seekbar still gets -1
					// but the text shows 0:00.
					if (newPosition != -1) {
						// show progress
						seekBar.setProgress(newPosition);
						setElapsedText(formatTime(newPosition));
					} else {
						// position unknown
						seekBar.setProgress(newPosition);
						setElapsedText("0:00");
					}
					// if playing, do it until it stops
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable,1000L);
					}
				} else {

					// Without a seekbar the chain reposts on elapsedView, which setElapsedText has
					// just looked up.
					showsElapsedTime();
					int newPosition = audioService.getPosition();
					if (newPosition != -1) {
						// show progress
						setElapsedText(formatTime(newPosition));
					} else {
						// position unknown
						setElapsedText("0:00");
					}
					// if playing, do it until it stops
					if (audioService.isPlaying()) {
						elapsedView.postDelayed(progressRunnable,1000L);
					}
				}
			}
		}
	};

	// fixed feature switches of this player layout
	private static boolean showsSeekBar() {
		return false;
	}

	private static boolean showsElapsedTime() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Positions are formatted by TimeFormatter, the same formatter updatePlaybackUi uses directly.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Builds the share text for an item, for example title A, no album, year 1999, artist B and
	 * remote URI u gives "A (1999, B) u"; with no title the URI alone is used, and the result is
	 * always wrapped in the listening_to string, even for a null item.
	 */
	private String nowPlayingText(AudioItem item) {
		String result = "";

		if (item != null) {

			if ((item.title != null) && (item.title.length() > 0)) {
				result = item.title;
				boolean showAlbum = (item.album != null) && (item.album.length() > 0);
				boolean showYear = (item.year != null) && (item.year.length() > 0);
				boolean showArtist = (item.artist != null) && (item.artist.length() > 0);
				
				// show the other available values
				if (showAlbum || showYear || showArtist) {
					result += " (";
					if (showAlbum) {
						result += item.album;
						if (showYear) {
							result += ", " + item.year;
						}
						if (showArtist) {
							result += ", " + item.artist;
						}
					} else if (showYear) {
						result += item.year;
						if (showArtist) {
							result += ", " + item.artist;
						}
					} else if (showArtist) {
						result += item.artist;
					}
					
					result += ")";
				}

				// Remote items append their URI after the parenthesised details, separated by a
				// space.
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				result = item.uri;
			}
		}
		
		return getString(R.string.listening_to, result);
	}

	/**
	 * Sets the ringtone at once when external storage write permission is held; otherwise it asks,
	 * showing a rationale dialog first when the system says one is due, and uses the menu type
	 * itself as the permission request code so onRequestPermissionsResult can map it back.
	 */
	private void setRingtoneOrAskPermission(int type, int index) {
		
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener clickListener;
		DialogInterface.OnCancelListener cancelListener;
		
		int check = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	
            	clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    	switch (which) {
                    		case DialogInterface.BUTTON_POSITIVE:
        						// The request code is pendingRingtoneType, read when OK is
        						// pressed; a negative or any other button clears both pending
        						// fields.
        						ActivityCompat.requestPermissions(Radio257526.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRingtoneType);
        						break;
        					
        					case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            	pendingRingtoneType = -1;
                            	pendingTrackIndex = -1;
                            	break;
                    	}
                    }
                };
                
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                    	pendingRingtoneType = -1;
                    	pendingTrackIndex = -1;
                    }
                };

	    		showPermissionDialog(
	    				getString(R.string.file_save_permission_request), 
                        clickListener, 
                        cancelListener);
            } else {
            	ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
            }
        } else {
        	// MENU_* values are translated to RingtoneManager types; any other type does nothing
        	// but still clears the pending fields.
        	switch (type) {
        	case MENU_ALARM:
    			setAsRingtone(index, RingtoneManager.TYPE_ALARM);
        		break;
        	case MENU_NOTIFICATION:
    			setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case MENU_RINGTONE:
    			setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
        		break;
        	default:
        		break;
        	}
        	pendingRingtoneType = -1;
        	pendingTrackIndex = -1;
        }
	}

	/**
	 * Asks the playlist manager service to load Radio257526_playlist.json with the given maximum
	 * age in milliseconds; the outcome arrives as one of the broadcasts handled by
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.action.LOAD", null, this, Radio257526_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257526_playlist.json");
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Called from metadata task callbacks, so the work is posted to the UI handler; the task and
	 * item are cleared first so a later onSaveInstanceState does not restart a finished fetch.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
        	handler.post(
    			new Runnable() {
    				@Override
    				public final void run() {
    					// remove progress indicator
    					removeDialog(DIALOG_PROGRESS);
    					
    					// display track info
    					String shoutcast = "";
    					// Null or empty metadata gives a title-only dialog; otherwise the stream's
    					// song title is appended after a blank line and the stream status,
    					// listeners, peak, maximum and bitrate fill the shoutcast section.
    					if ((metadata == null) || (metadata == StreamMetadata.empty())) {
    						trackTitle = item.title;
    					} else {
    						String LS = System.getProperty("line.separator");
    						
    						if (metadata.getSongTitle().length() > 0) {
    							trackTitle = item.title + LS + LS + metadata.getSongTitle();
    						} else {
    							trackTitle = item.title;
    						}
    						shoutcast =
    							getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
        							+ LS + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
        							+ LS + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
        							+ LS + getString(R.string.metadata_max_listeners, metadata.maxListeners)
        							+ LS + getString(R.string.metadata_bitrate, metadata.bitrate);
    					}
            			trackShoutcast = shoutcast;
            			// Artist, album and year are cleared so values from an earlier file track
            			// do not appear in a stream's dialog.
            			trackArtist = "";
            			trackAlbum = "";
            			trackYear = "";
            			trackDescription = item.description;
            			trackInfoScrollY = 0;
    					showingTrackInfo = true;
    					showDialog(DIALOG_TRACK_INFO);
    					
    					differsFromLastBad(item.uri);
    				}
        		}
        	);
		}
	}
	
	/**
	 * Returns true only for a non-null value unequal to lastFailedStreamUri; a null input gives false.
	 */
	private boolean differsFromLastBad(String url) {
		boolean result = false;
		
		if ((url != null) && !url.equals(lastFailedStreamUri)) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, then persists it under PLAYLIST_MODE, where getShuffleMode and the playlist
	 * receivers read it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				prefsEditor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * The repeat mode goes through the service setter and onto the local list, and is stored under
	 * REPEAT_MODE; the playlist receivers and expandPlaylist still start each new list with repeat
	 * OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * back-press or outside-touch dismissal goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
	    new android.support.v7.app.AlertDialog.Builder(this)
	    		.setMessage(message)
	            .setPositiveButton(android.R.string.ok, clickListener)
	            .setNegativeButton(android.R.string.cancel, clickListener)
	            .setOnCancelListener(cancelListener)
	            .create()
	            .show();
    }

    /**
     * Play and pause are mutually exclusive: pause shows only when playing is true and the service
     * is on this playlist, so a different playlist playing leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	// show enabled state and radio button
    	boolean playAndPause = playing && isPlayingThisPlaylist();
    	
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playAndPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playAndPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Registered in onStart for the ringtone service's two result actions; neither action changes
     * the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// when user uses the Ringtone Manager, setting of the ringtone is no longer
				// success/failure
			} else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

    /**
     * A color of -1 means take the toolbar theme's primary color; when the theme attribute is
     * unresolved iconColor keeps its previous value, and the result tints the play, pause and stop
     * icons and colors the title and elapsed text.
     */
    private void applyToolbarColor(int toolbarColor) {
    	
    	if (toolbarColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this,R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,theme));
				iconColor = toolbarColor;
			}
		} else {
			iconColor = toolbarColor;
		}
		
		// buttons
		secondaryColor = iconColor;
		
		// secondaryColor starts as iconColor and is replaced by the theme's secondary color when
		// the toolbar theme resolves.
		int theme = ThemeUtils.resolveThemeAttr(this,R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,theme),iconColor);
		}

		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
		}
		
        TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
		}

	}

    /**
     * Stores the pending request, then offers to open the system screen where the user grants this
     * package permission to modify system settings; on return onActivityResult retries the request
     * through setRingtoneOrAskPermission.
     */
    private void requestRingtoneWriteSettings(int type, int index) {
		
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		
    	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            	switch (which) {
            		case DialogInterface.BUTTON_POSITIVE:
        				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        				intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
        				startActivityForResult(intent, PERMISSION_RESULT_WRITE_SETTINGS);
						break;
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
                    	pendingRingtoneType = -1;
                    	pendingTrackIndex = -1;
                    	break;
            	}
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
            	pendingRingtoneType = -1;
            	pendingTrackIndex = -1;
            }
        };

		showPermissionDialog(
				getString(R.string.write_settings_permission_request), 
                clickListener, 
                cancelListener);
	}

	/**
	 * Pushes newPlaylist into the service while keeping the track the service is on; for a
	 * playlist that is not the service's, it returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				// When the lists differ in content but are the same playlist, the service's
				// current index is trusted only if its item is still the one playing; otherwise
				// the playing item is searched in newPlaylist by identity and then by URI, for
				// example a track moved from index 4 to 2 yields index 2.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int newTrackIndex = audioPlaylist.getCurrentIndex();
					// are the track IDs the same?
					if ((newTrackIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						// see if we can find a different track playing
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							newTrackIndex = newPlaylist.indexOf(serviceAudioItem);
							if (newTrackIndex == -1) {
								// see if we have the same file with a different id
								newTrackIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}
					// An index the new list cannot hold, including -1, leaves newPlaylist's own
					// current index as it was.
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// The service's playback state is copied even when the lists already match, so
				// rows draw the right state after the handover.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast instance is reused, so rapid messages replace the visible one instead of queueing;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Validates storage, playlist and index, refuses live streams and refuses a phone ringtone on
	 * devices without telephony, then starts SetRingtoneService with the item, playlist folder and
	 * RingtoneManager type to copy and register the sound.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				
				AudioItem ringtoneItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					ringtoneItem = playlist.getItem(trackIndex);
				}
				if (ringtoneItem != null) {
					
					if (ringtoneItem.type.isLiveStream()) {
		                Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getTypeName(type)),Toast.LENGTH_LONG).show();
					} else if ((!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE))) {
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
					} else {
			
						// start service to fetch/copy to a playable location
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
						intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);
		
						startService(intent);
						
					}
				} else {
	                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
				}
			} else {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		} else {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getTypeName(type)),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is found lazily and cached; onStop does not clear this cache, unlike titleView and
	 * seekBar.
	 */
	private void setElapsedText(String text) {
		if (elapsedView == null) {
			elapsedView = (TextView)findViewById(R.id.time_current);
		}
		if (elapsedView != null) {
			elapsedView.setText(text);
		}
	}

	/**
	 * Selects the track locally and sends the service a PLAY intent with the index; startService
	 * keeps the service running beyond the binding, and the same intent is used to bind when no
	 * binding exists yet.
	 */
	private void playTrack(int newPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(newPosition);
		}
		
		// The item is read from the adapter; when the adapter or service is missing, only the
		// local index changes and nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(newPosition);
		}

		// send START command to player service
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", newPosition);
			startService(intent);
			
			// Clearing titleView makes updatePlaybackUi, or the next setStatusText, look the view
			// up and rewrite the title from the service's now-playing text.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * The text is kept in statusText for the no-track comparisons and for onSaveInstanceState even
	 * when the view cannot be found.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException, so callers must pass RingtoneManager constants, not MENU_* ids.
	 */
	private String getTypeName(int type) {
		int typeName = R.string.notification_sound;
		
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(typeName);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent activities come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this,"material");
	}

	private static String getEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257526_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Publishes a playlist built from the expander's settings to the manager's static slot, then
	 * asks the manager to expand the four track resource arrays into it and save the result; the
	 * outcome returns as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
	 */
	private void expandPlaylist() {
		// expand from the RESID
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257526_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio257526/radio_playlist_1565";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio257526_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257526_track_files);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257526_track_titles);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257526_track_descriptions);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257526_track_types);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257526_playlist.json");
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and only swaps its playlist afterwards, then scrolls to the
	 * saved position and, once both playlist and service exist, runs any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this, 
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio257526));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean dualPlayer = !playlist.isSameAs(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or paused on a different
				// playlist; for example with autoPlayTrack 3 and the service paused on another
				// list, track 3 starts, and in every case the request is consumed.
				if ((audioService.isStopped()) || (audioService.isPaused() && dualPlayer)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean dualPlayer = !playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && dualPlayer)) {
					playTrack(0);
				}
			} else {
				// With neither request pending, autoPlayFirst is left untouched; if playlist or
				// service is still null, both requests wait for onServiceConnected.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Shuffle and repeat live in this named file, separate from the activity-private preferences
	 * that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored name that is not a ShuffleMode makes valueOf throw; with nothing stored, the
	 * fallback order is the local playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
		if (shuffleMode == null) {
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

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int top = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(top);
			}
		}
	}

	private void saveListPosition() {
		int top = 0;
		
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example one taller than the screen, so 0 is
			// stored instead.
			top = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (top == -1) {
				top = 0;
			}
		
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", top);
					if (playlist != null) {
						// The playback state and current track are stored alongside the scroll
						// index, and nothing is written when the layout manager does not exist
						// yet.
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound, a playlist exists and the service's playlist isSameAs it.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;

		if (audioService != null) {
			playing = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
		}
		
		return playing;
	}

	private boolean canWriteSettings() {
		
		// From API 23 changing the ringtone needs the user-granted write-settings permission;
		// earlier versions grant it at install time.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * Devices whose telephony service reports PHONE_TYPE_NONE are not phones; a missing
	 * TelephonyManager still counts as a phone.
	 */
	private boolean isPhoneDevice() {
		boolean result = true;
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the options menu has not been created yet, refreshPending stays true and
	 * onCreateOptionsMenu calls this again once the refresh item exists.
	 */
	private void startRefreshProgress() {
		refreshPending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
	}

	/**
	 * The flag is cleared even when no menu item exists, so a stop before menu creation cancels a
	 * pending start.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshPending = false;
	}

	/**
	 * Acts only while the service is on this playlist; the title is rewritten only when titleView
	 * is null, which happens after playTrack or onStop, and each call while playing starts another
	 * progress chain.
	 */
	void updatePlaybackUi() {
		// restore the title, the current position and the play/pause button state
		
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					// update now playing text
					setStatusText(audioService.getNowPlayingText());
				}
				int newPosition = audioService.getPosition();
				if (newPosition != -1) {
					// show progress
					setElapsedText(TimeFormatter.format(newPosition));
				} else {
					// position unknown
					setElapsedText("0:00");
				}
				// if playing, do it until it stops
				if (audioService.isPlaying()) {
					if (elapsedView != null) {
						elapsedView.postDelayed(progressRunnable,1000L);
					}
				}
			} else {
				// not prepared, set to 0
				setElapsedText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager saves whatever sits in its static slot, so the slot is set before the service is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.action.SAVE", null, this, Radio257526_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257526_playlist.json");
		Radio257526_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for a row being removed, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses its MENU_* constant as the group id and the row position as the item id,
	 * which onContextItemSelected decodes; the ringtone entry also needs a phone device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (canSetRingtone && isPhoneDevice()) {
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen retries the pending ringtone request only if
		// both pending values survived; without the grant they are dropped.
		if (requestCode == PERMISSION_RESULT_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					setRingtoneOrAskPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes the playlist's current index, or 0 with no playlist, and sends the
				// service this activity's player type.
				intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
			// Prev and next go to the service when it is on this playlist; otherwise only the
			// local cursor moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with any other stored mode treated as
			// sequential so the toggle turns shuffle on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts from
			// OFF.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// -1 is the item id of menu entries that did not come from a playlist row, so they go to
		// the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog picks
		// the fetcher and starts it.
		if (groupId == MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}
		
		switch (groupId) {
			case MENU_RINGTONE:
				// A ringtone change first needs the write-settings grant and then the storage
				// permission, checked in that order.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setRingtoneOrAskPermission(MENU_RINGTONE, itemId);
					} else {
						requestRingtoneWriteSettings(MENU_RINGTONE, itemId);
					}
				}
				break;
			case MENU_NOTIFICATION:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setRingtoneOrAskPermission(MENU_NOTIFICATION, itemId);
					} else {
						requestRingtoneWriteSettings(MENU_NOTIFICATION, itemId);
					}
				}
				break;
			case MENU_ALARM:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setRingtoneOrAskPermission(MENU_ALARM, itemId);
					} else {
						requestRingtoneWriteSettings(MENU_ALARM, itemId);
					}
				}
				break;
			case MENU_SHARE:
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = nowPlayingText(audioItem);
							// shareText comes from nowPlayingText, which always wraps its result
							// in the listening_to string.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, StationNames.getName(this,stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download-and-play packs a PLAY request into a PendingIntent that runs after the
			// download. Each PendingIntent gets a fresh IdGenerator.next() value. PendingIntents
			// that differ only in extras match each other, so reusing a request code would hand
			// back an earlier one with stale extras.
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Only downloadable, non-live items can be downloaded before playing.
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							// The play intent carries the playlist id, the manager's action prefix
							// and a PendingIntent that reloads the saved playlist, so the service
							// can restore the list before playing once the download finishes.
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257526_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
						}
						Intent loadIntent = Radio257526_PlaylistManager.createLoadIntent(this, "Radio257526_playlist.json");
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent starts it, with the same autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_QUEUE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Queued downloads go through the bound cache service when available,
						// otherwise through a DOWNLOAD intent with autoplay off.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadDefault(audioItem.uri);
						}
					}
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_PLAY:
			case MENU_PLAY_SELECTED:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE:
				// Pause and stop are sent only when the chosen row is the service's current track
				// on this playlist.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_STOP:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_RESET_TRACK:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					// Reset stops playback first when the row is playing here, then sets the
					// cached size for its URI to 0; a non-playing row is only reset when the cache
					// service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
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
			case MENU_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Deletion goes through the bound cache service when available, otherwise
						// through a DELETE intent.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257526_activity_title);
		
		// The controls stub is inflated with the radio layout; setInflatedId(NO_ID) keeps the
		// inflated view's own id, so the play, pause and stop lookups below find it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// gettingTrackInfo becomes true when the dialog was showing or a fetch was running,
			// which makes the playlist load below use a zero max age.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastFailedStreamUri = savedInstanceState.getString(LAST_BAD_7_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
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
				setStatusText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// The launch intent can request a track to auto-play, and -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		
		// When the manager is idle, expandable playlists are loaded from the saved JSON, accepting
		// a copy up to 86400000 ms (one day) old; others are built directly from the resource
		// arrays without the manager.
		if (!Radio257526_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257526_track_types, R.array.Radio257526_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio257526/radio_playlist_1565";
				Playlist.PlaylistExpander loaded = expander.withResources(this,
						R.array.Radio257526_track_files,
						R.array.Radio257526_track_titles,
						R.array.Radio257526_track_descriptions,
						R.array.Radio257526_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// While the manager is busy, only a fresh start recomputes expandability; a
				// recreated activity keeps the restored values and shows the spinner if an
				// expansion is running.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257526_track_types, R.array.Radio257526_track_files);
			}
			if (Radio257526_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyToolbarColor(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused; content is filled in onPrepareDialog
	 * each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog rebuilds it.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareItem) {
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
		
		// The refresh item exists only for expandable playlists; a spinner requested earlier is
		// applied now that the item exists.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled so its callback cannot show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		
			case R.id.goto_current_track:
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll position first so refreshList can restore it after the
				// re-expansion.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					result = true;
				}
				break;
			case R.id.share:
				// send intent
				String shareText = "";
				
				// Sharing prefers the service's now-playing text plus the URI of a remote item,
				// then the playlist's current item, and finally the station name when the text is
				// still empty.
				if ((audioService != null) && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += nowPlayingItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = nowPlayingText(playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this,stationIndex));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				result = true;
				break;
			
			// The shuffle cases leave result false, so the base class also receives these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			default:
				break;
		
		}

		// Items not handled here fall through to the base class.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on every pause, so they survive even if
		// the process is killed afterwards.
		saveListPosition();
		
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section of the dialog (artist, album, year, stream details, description) is
			// shown only when its text is non-empty and hidden entirely otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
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
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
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
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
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
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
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
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the scroll view has not been laid out
							// yet when the dialog is prepared.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
		} else if (id == DIALOG_PROGRESS) {
			final AudioItem infoItem = trackInfoItem;
			if (infoItem != null) {
				// Live streams use a stream metadata task unless their URI equals
				// lastFailedStreamUri, in which case the dialog opens at once with empty metadata.
				if (infoItem.type.isLiveStream()) {
					if (differsFromLastBad(infoItem.uri)) {
						trackInfoItem = infoItem;
						StreamInfoTask metadataTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamMetadata metadata) {
								showTrackInfo(infoItem, metadata);
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{infoItem.uri});
						return;
					}
					showTrackInfo(infoItem, StreamMetadata.empty());
					return;
				}
				
				trackInfoItem = infoItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(String title, String album, String artist, String year) {
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
						trackTitle = ((title != null) && (title.length() > 0)) ? title : infoItem.title;
						trackAlbum = album;
						trackArtist = artist;
						trackYear = year;
						trackShoutcast = "";
						trackDescription = infoItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				
				if (infoItem.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileName = infoItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Asset paths are prefixed with the playlist folder when one is set, for
						// example folder radio and file a.mp3 give radio/a.mp3.
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(infoItem, null);
								}
							});
						}
					}
					return;
				}
				
				RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{infoItem.uri});
				return;
			}
			
			// With no item to fetch, the progress dialog is removed in a posted runnable rather
			// than during preparation.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the MENU_* ids passed by setRingtoneOrAskPermission, so each maps
		// back to its RingtoneManager type using the stored track index.
		switch (requestCode) {
		case MENU_RINGTONE: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case MENU_NOTIFICATION: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case MENU_ALARM: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		}
		}
		
		// Pending values are cleared after every result, including codes handled by the base
		// class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist, the manager's last status decides whether to expand
		// again or reload the saved file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio257526_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString(LAST_BAD_7_HTML, lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		// Every key written here is read back in onCreate, so the two lists must stay in step.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// sign up for notifications
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null, and onStop nulls
		// it, so each start and stop pair registers it exactly once.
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
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257526.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the state of any track already playing before the first broadcast arrives.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio257526_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding here means audioService broadcasts stop, but audioService keeps its reference
		// until onDestroy.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
	
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clearing the cached views makes the next update look them up again, and a null titleView
		// makes updatePlaybackUi rewrite the title.
		titleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryTextColor) {
		
		// -1 means the swatch has no vibrant color, so the controls keep their background; the
		// text color is always applied.
		if (vibrantColor != -1) {
			swatchColor = vibrantColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(primaryTextColor);

	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies the base activity's layout, which holds the controls stub, recycler and ad
		// container used in onCreate.
		setContentView(R.layout.audio_main);
	}
}
