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
import android.content.SharedPreferences.Editor;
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the control buttons and also receives row clicks and
 * context-menu creation from PlaylistAdapter, so all three kinds of input come back into methods
 * of this class.
 */
public class Radio257534 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Written into audioService.playerType and sent as the PLAYER_TYPE extra on every path where
	 * this screen drives the service, so the service always receives the same value from here.
	 */
	private static final int						AUDIO_CONTROLLER_PLAYER	= 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches it to resume the sound request that was waiting on that permission.
	 */
	private static final int						PICK_AUDIO_RINGTONE_ID	= 50;
	static private boolean							firstRun				= true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int										toolbarColor;

	private String									statusText;

	/**
	 * Taken from the binder's serviceRef in onServiceConnected and set back to null in onDestroy;
	 * nearly every method checks it for null first, because the bind is asynchronous and starts
	 * only in onStart.
	 */
	private AudioService							audioService;
	private boolean									cacheBound;
	/**
	 * Null until cacheServiceConnection connects. Each use checks it, and the download and delete
	 * context actions fall back to sending an intent to AudioCacheService when it is null.
	 */
	private AudioCacheService						audioCacheService;
	private CacheListener							cacheListener;

	private LocalBroadcastManager					broadcastManager;
	private AudioServiceReceiver					audioServiceReceiver;
	private SetRingtoneReceiver						setRingtoneReceiver;
	private PlaylistManagerReceiver					playlistManagerReceiver;

	/**
	 * Cancelled with interruption and dropped in onStop, so a pass over the cache cannot refresh
	 * the list after the screen has stopped.
	 */
	private CacheSyncTask							cacheSyncTask;
	private View									trackInfoView;

	/**
	 * These trackInfo fields hold the text shown by dialog 2. onSaveInstanceState writes them to
	 * the bundle and onCreate reads them back, so the dialog can be rebuilt with the same content
	 * after re-creation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Row whose details are being looked up. Context option 6 sets it before showDialog(3),
	 * onPrepareDialog for id 3 starts the lookup from it, and it is cleared when the lookup ends,
	 * is cancelled, or the activity is destroyed; it is saved under "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml before a live-stream lookup and kept across re-creation under
	 * "LastBad7Html"; volatile so that a write from another thread is seen by the next read.
	 */
	volatile String lastFailedStreamUri;

	/**
	 * Decides whether the playlist goes through the playlist manager: when true, onStop saves it
	 * and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or setupAdapter call starts track 0; onCreate sets it
	 * false and each start path clears it after use.
	 */
	private boolean startFromFirst;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem								refreshItem;
	/**
	 * Records that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it once refreshItem is found; stopRefreshIndicator clears it.
	 */
	private boolean									progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is true only for an expandable playlist and
	 * is saved in the bundle so a re-created screen keeps the same menu.
	 */
	private boolean									needRefreshAction;

	/**
	 * True while dialog 2 is on screen; the dialog's OK and cancel handlers clear it, and onCreate
	 * uses the restored value to choose the playlist's max age.
	 */
	boolean											showingTrackInfo;

	private Playlist								playlist;

	private SeekBar seekBar;
	private TextView								currentTimeView;

	private TextView								titleView;
	private ImageButton								playButton;
	private ImageButton								pauseButton;
	private ImageButton								stopButton;

	/**
	 * Passed to StationNames.getName to build the fallback share text when no track text can be
	 * built.
	 */
	int												stationIndex			= -1;

	/**
	 * The pair holds the sound type (1 ringtone, 2 notification, 3 alarm) and row index while a
	 * permission dialog or the settings screen is open; -1 in both means nothing is pending, and
	 * each outcome resets them.
	 */
	private int										pendingPermissionRequest	= -1;
	private int										pendingTrackIndex			= -1;

	private PlayerType								playerType					= PlayerType.STREAM;

	/**
	 * Created on first use and then reused, so each showToast call only changes its text and shows
	 * it again.
	 */
	private Toast									toast						= null;

	/**
	 * Starting values only; onCreate calls applyToolbarColor, which replaces accentColor when a
	 * color is found and always recomputes tintColor from it.
	 */
	private int										accentColor					= -536870913;
	private int										tintColor					= -536870913;

	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
	 * marks a bind already requested, and onStart binds only when both are false.
	 */
	private boolean									serviceBound				= false;
	private boolean									serviceBinding				= false;

	/**
	 * These flags gate both the context-menu entries and their handlers; with all four false, only
	 * the track-info entry is added to a row's menu.
	 */
	private boolean									ringtoneAllowed				= false;
	private boolean									notificationAllowed			= false;
	private boolean									alarmAllowed				= false;
	private boolean									shareAllowed				= false;
	private boolean showShareAction = false;

	private boolean									blinkOn						= false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it by lookup listeners
	 * run on the main thread and may touch views and dialogs.
	 */
	private final Handler							handler						= new Handler();

	/**
	 * Display rotation read once in onCreate; -1 remains if no display is returned.
	 */
	private int										rotation					= -1;

	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none.
	 * onServiceConnected or setupAdapter plays it once, whichever has both a playlist and a
	 * service first, and then resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, the service is taken from the binder, the title and time are refreshed, and the
	 * paused blink restarts when the service is paused on this playlist; the playlists are then
	 * reconciled and any pending start is carried out.
	 */
	private ServiceConnection						audioServiceConnection		= new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			if (audioService != null && isPlayingPlaylist()
					&& AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist equal to this one replaces the activity's copy, so
				// both sides share one object and its current index; an empty or missing one is
				// replaced by this playlist; a non-empty different one is left as it is.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;

						audioService.playerType = AUDIO_CONTROLLER_PLAYER;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}

					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_CONTROLLER_PLAYER;
					audioService.setAutoPlay(false);
				}

				// A pending auto-play index wins over startFromFirst; both flags are cleared, so
				// the start happens only once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirst = false;
				} else if (startFromFirst) {
					playTrack(0);
					startFromFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at its working file and loads this screen's saved
	 * cache file when that file exists; a disconnect also drops cacheListener.
	 */
	private ServiceConnection						cacheServiceConnection		= new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio257534_cache.dat");

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	// Blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each run flips blinkOn after applying it, so runs alternate: starting from false,
			// the first run hides the time, the second shows it, and so on until the blinker is
			// stopped.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Sets the playlist's current index, then fetches the row's item from the adapter; only when
	 * both that item and the service exist does it hand the playlist over and start the play
	 * action with TRACK_INDEX. Without an adapter item or a service, only the index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_CONTROLLER_PLAYER;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// updateNowPlaying writes the title only while titleView is null, so clearing it makes
			// the next refresh look the view up again and write the new track's text.
			titleView = null;

			// If the service is not yet bound, it is bound with the same intent, and
			// onServiceConnected does the refresh; otherwise the refresh happens at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Does nothing unless the service plays this activity's playlist. A position of -1 shows as
	 * 0:00; for a track that is playing, progressUpdater is queued one second later, and the
	 * play/pause buttons always follow the service's playing state.
	 */
	void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				setCurrentTimeText((currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00"));

				if (audioService.isPlaying()) {

					if (currentTimeView != null) {
						// This post starts the once-a-second loop; progressUpdater reposts itself
						// only while the service is playing, so the loop ends by itself on pause
						// or stop.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Every second while the service plays, moves the seek bar, when there is one, and updates the
	 * time text; with no seek bar it updates only the text and posts itself on currentTimeView
	 * instead.
	 */
	private Runnable								progressUpdater				= new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {
				int currentPosition;

				if (seekBar != null) {
					currentPosition = audioService.getPosition();
					// A position of -1 means the service has no position; the text then shows 0:00
					// instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));

					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(currentPosition));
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
	 * True for a non-null value that differs from lastFailedStreamUri; null gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastFailedStreamUri);
	}

	/**
	 * Background pass over the playlist that brings each cached row's cache state in line with the
	 * files on storage and with what the audio service is doing; it returns whether anything
	 * changed, and onPostExecute redraws the list only then. It reads the activity through the
	 * radio field, which must be set before execution.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio257534 radio;

		@Override
		protected Object doInBackground(Object[] args) {
			boolean changed = false;
			if (radio.playlist != null && radio.audioCacheService != null) {

				// Both conditions are read once per pass. Queued downloads start only while
				// NetworkState.isConnected() is true, and missing storage makes every file check
				// fail.
				boolean storageMounted = isStorageMounted();
				boolean onMobile = NetworkState.isConnected();
				AudioItem current = null;
				int size;
				boolean itemIsCurrent;
				if (radio.audioService != null) {
					boolean playlistsEqual = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service holds another playlist, playlistsEqual is false, so the
					// later checks set no row to PLAYING, STREAMING or PAUSED and set every row
					// marked PLAYING or STREAMING to STOPPED.
					current = playlistsEqual ? radio.audioService.getCurrentItem() : AudioItem.empty();
					size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							itemIsCurrent = item.isSameAs(current);
							if (radio.audioCacheService.isCached(fromUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
								// A row keeps its downloaded flag only while storage is mounted
								// and while its cache file name is non-empty and the file exists;
								// otherwise the flag is cleared.
								if (cacheItem.flagged) {
									boolean handled = false;
									if (storageMounted) {
										File cacheFile = null;
										if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											cacheFile = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
											if (cacheFile != null && cacheFile.exists()) {
												handled = true;
											}
										}
									}
									if (!handled) {
										radio.audioCacheService.setItemFlag(fromUri, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED row whose file still exists gets its downloaded
									// flag; otherwise its state falls back to NONE. Either way
									// changed becomes true, so the list is redrawn after such a
									// row is seen.
									boolean handled = false;
									if (storageMounted) {
										File cacheFile = null;
										if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											cacheFile = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
											if (cacheFile != null && cacheFile.exists()) {
												handled = true;
											}
										}
									}
									if (handled) {
										radio.audioCacheService.setItemFlag(fromUri, true);
									} else {
										radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// cacheState is the state read before this iteration's updates. A
								// queued row is downloaded only if it is downloadable and not a
								// live stream; a row shown as playing or streaming that is not the
								// service's current item in this playlist becomes STOPPED.
								if (onMobile && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if(!item.type.isLiveStream()) {
											radio.audioCacheService.downloadDefault(item.uri);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

									if (!playlistsEqual || !itemIsCurrent) {
										radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current row mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other service state the
							// row keeps what it had.
							if (playlistsEqual && itemIsCurrent) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no service bound, only the flag and file checks run, and no playback
					// state is touched.
					size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (radio.audioCacheService.isCached(fromUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
								if (cacheItem.flagged) {
									boolean handled = false;
									if (storageMounted) {
										File cacheFile = null;
										if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											cacheFile = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
											if (cacheFile != null && cacheFile.exists()) {
												handled = true;
											}
										}
									}
									if (!handled) {
										radio.audioCacheService.setItemFlag(fromUri, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean handled = false;
									if (storageMounted) {
										File cacheFile = null;
										if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											cacheFile = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
											if (cacheFile != null && cacheFile.exists()) {
												handled = true;
											}
										}
									}
									if (handled) {
										radio.audioCacheService.setItemFlag(fromUri, true);
									} else {
										radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}

				}
			} else {
				if (radio.playlist != null) {
					AudioCacheService audioCacheService = radio.audioCacheService;
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task, as after onStop, never redraws; otherwise the redraw happens only
			// when some row was changed.
			boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (radio.recyclerView != null) {
						RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * showPlayButton is true only when playing this activity's playlist, and it then hides play
	 * and shows pause; in every other case play is shown and pause hidden. Both buttons are looked
	 * up lazily.
	 */
	private void updatePlayControls(boolean playing) {
		boolean showPlayButton = false;
		if (playing && isPlayingPlaylist()) {
			showPlayButton = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!showPlayButton) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The type 1, 2 or 3 also serves as the permission request code, so onRequestPermissionsResult
	 * can tell which sound to set. Without storage permission it either shows a rationale dialog
	 * first or asks at once; with it, the sound is set now and the pending pair cleared.
	 */
	private void setSoundOrRequest(int type, int index) {
		pendingPermissionRequest = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(Radio257534.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Radio257534.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch(which) {
								// The request code is read from the field at the time of the
								// click, which still holds the type stored at the top of this
								// method.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio257534.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);
									break;
								// default sits before BUTTON_NEGATIVE so that any button other
								// than OK falls through to the same reset.
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(Radio257534.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
				
			}
			
		} else {
			// Types outside 1 to 3 set nothing, but the pending pair is still cleared below.
			switch (type) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Order of sources: the saved PLAYLIST_MODE name, then the activity's playlist, then the
	 * service, then SEQUENTIAL. The saved string must be a ShuffleMode constant name, because
	 * Enum.valueOf throws IllegalArgumentException for any other name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
	 * Writes the mode to the activity's playlist and to the service's playlist, which may be the
	 * same object, and stores its name under PLAYLIST_MODE. A null or empty toastText changes the
	 * mode silently, as the options-menu handlers do.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
	 * getPreferences(MODE_PRIVATE), which holds this activity's list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);

	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * or outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Scrolls to the saved "listIndex", or to the top (0) when nothing was saved; it is called
	 * from setupAdapter each time the adapter is set or refreshed.
	 */
	private void restoreListPosition() {
		int listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index when there is a playlist; commit writes synchronously before onPause returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, for example one tall row partly scrolled off, the
			// layout manager returns INVALID_POSITION, and 0 is stored instead.
			if (currentItem == AdapterView.INVALID_POSITION) {
				if (layoutManager != null) {
					currentItem = 0;
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentItem);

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
	 * The service gets the mode through its own setter, the playlist through its field, and the
	 * name is stored under REPEAT_MODE. The playlist-manager receiver sets the repeat mode from
	 * repeatModeOff(), not from this preference.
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
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * The gate for the receivers and updateNowPlaying: false when there is no service, no
	 * playlist, or the service's playlist is a different one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Static, because CacheSyncTask calls it as well as setAsSound; true only for the
	 * MEDIA_MOUNTED state.
	 */
	static private boolean isStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()));
	}

	/**
	 * Before API 23 there is no runtime check, so it is always true there; from API 23 on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings () {
		boolean writeSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);

		}
		return writeSettings;
	}

	/**
	 * Starts at true, so a missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives
	 * false, which hides the ringtone entry and refuses ringtones in setAsSound.
	 */
	private boolean hasTelephony() {
		boolean has = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			has = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return has;
	}

	/**
	 * Stores the pending pair and asks the user first; OK opens the system write-settings screen
	 * for this package, and onActivityResult then rechecks and retries through setSoundOrRequest,
	 * which handles the storage permission. Write-settings is therefore settled before storage.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingPermissionRequest = type;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.welletec.biblia.nvi.emportugues");
							intent.setData(uri);
							startActivityForResult(intent, PICK_AUDIO_RINGTONE_ID);
							break;
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks in this order: storage mounted, playlist present, valid index with an item, not a
	 * live stream, then telephony for ringtones only. Each failure shows a long toast; success
	 * passes the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
	 */
	private void setAsSound(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);					
				}
				if (item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on any device; only
						// TYPE_RINGTONE needs a phone type other than NONE.
						if(hasTelephony() || type!=RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", type);

							startService(serviceIntent);
						} else {

							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
	 * The view is looked up on first use and cached; onStop does not clear it, but a missing view
	 * only means the text is skipped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState keeps the latest
	 * title and onCreate can show it again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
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
			} else if ("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's shared
	 * playlist with repeat OFF and the saved shuffle mode, sync it to the service and rebind the
	 * adapter; NOT_LOADED falls back to expanding from resources; ERROR stops the spinner for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced: the service is updated
				// only if it has no playlist or already has this one.
				boolean updateService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						updateService = true;
					}
				}
				Playlist.RepeatMode repeatMode = repeatModeOff();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio257534_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylistFile();

					if (updateService) {

						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_CONTROLLER_PLAYER;
					}


					updateNowPlaying();

					if (audioService != null && isPlayingPlaylist()
							&& AudioService.PlaybackState.Paused==audioService.getPlaybackState()) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt from the resource arrays;
				// the expansion ends in PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						updateService = true;
					}
				}
				Playlist.RepeatMode repeatMode = repeatModeOff();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Unlike LOADED, no save is started here, because expandPlaylist already asks the
				// manager to save after expanding; the spinner is stopped even when no playlist
				// came back.
				Playlist newPlaylist = Radio257534_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_CONTROLLER_PLAYER;
					}
				}

				stopRefreshIndicator();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus constant name for valueOf; a missing
				// extra skips the check.
				String statusString = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = 
							PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshIndicator();

						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Keeps the service's current track and state when it already plays this playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Note that matches is tested against the activity's playlist field, while
				// isSameAs below uses the new playlist; a service playlist equal to neither makes
				// the method return without handing anything to the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service playlist's index is kept when the item there is the service's
					// current item. Otherwise the current item is searched in the new list by
					// equality and then by uri. Example: the service plays the item at row 5 of
					// the new list while its own index is 3, so indexOf gives 5.
					int newIndex = servicePlaylist.getCurrentIndex();

					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {

							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The playback state is copied whenever the service has a playlist, so the new
				// playlist shows the same playing, paused or stopped state in the list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AUDIO_CONTROLLER_PLAYER;
		}
	}

	/**
	 * Every playlist built or loaded here starts with repeat OFF.
	 */
	private static Playlist.RepeatMode repeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then restores the scroll position.
	 * With a service bound, a pending auto-play or start-from-first plays only when the service is
	 * stopped, or paused on another playlist; a service already playing is left alone.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257534));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// autoPlayTrack is reset even when no playback was started, so it applies at most
			// once.
			if (autoPlayTrack >= 0) {

				boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()) {

					playTrack(autoPlayTrack);
				} else if (audioService.isPaused()) {
					if (!playlistsEqual) {
						playTrack(autoPlayTrack);
					}
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending start, it returns here and startFromFirst keeps its false
				// value.
				if (!startFromFirst) {
					return;
				}

				boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()) {

					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!playlistsEqual) {
						playTrack(0);
					}
				}
			}
			startFromFirst = false;
		}
	}

	/**
	 * The playlist travels through the manager's static shared slot, not the intent, so it must be
	 * set before the SAVE service is started.
	 */
	private void savePlaylistFile() {
		Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.action.SAVE", null, this, Radio257534_PlaylistManager.class);
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257534_playlist.json");
		Radio257534_PlaylistManager.setSharedPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Asks the manager to load the saved file when it is no older than maxAge; onCreate passes
	 * 86400000 ms (24 hours) normally and 0 while track info is showing. The result arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.action.LOAD", null, this, Radio257534_PlaylistManager.class);
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257534_playlist.json");
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Seeds the shared slot with a playlist carrying only the id, source and modes, and passes the
	 * resource array ids so the manager builds the tracks itself and saves them afterward; the
	 * spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257534_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio257534/radio_playlist_1573";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = repeatModeOff();
		expander.ownerClassName = getClass().getName();

		Radio257534_PlaylistManager.setSharedPlaylist(expander.build());
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257534_track_files);
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257534_track_titles);
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257534_track_descriptions);
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257534_track_types);
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257534_playlist.json");
		serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);
		startRefreshIndicator();
	}

	private static String eventName() {
		return "Radio".toLowerCase()+"_event";
	}

	/**
	 * Handles the control buttons plus the shuffle and repeat indicators; play, pause and stop act
	 * only when a service is bound.
	 */
	@Override
	public void onClick(View view) {
		if(view!=null) {
			int id = view.getId();
			if(id==R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_CONTROLLER_PLAYER;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 without a playlist,
					// and always sends the playlist to the service first.
					serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", AUDIO_CONTROLLER_PLAYER);
					startService(serviceIntent);

					eventName();
					getActivityTitleForAnalytics();

				}
			} else if(id==R.id.pause) {
				if (audioService != null) {

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio257534.this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if(id==R.id.stop) {
				if (audioService != null) {

					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio257534.this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if(id==R.id.prev) {
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local playlist index moves and the rows are redrawn, and with
				// no playlist a toast is shown.
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Radio257534.this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id==R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, Radio257534.this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id==R.id.indicator_shuffle) {
				// Toggles between the two modes: SEQUENTIAL turns into SHUFFLE, and any other
				// value turns into SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id==R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist or a null mode
				// counts as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatModeOff();
				switch (mode) {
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
	 * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * track info) and its item id carries the row index. Example: long-pressing row 7 with
	 * notifications allowed adds group 2, id 7, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem item = playlist.getItem(i);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				if (hasTelephony()) {
					contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch(type) {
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
			throw new IllegalArgumentException("Invalid type: " 
					+ String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * Negative indexes, such as a row with no adapter position, are ignored.
	 */
	@Override
	public void onItemClick(int i) {
		if (i < 0) {
			return;
		}
		playTrack(i);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Only the write-settings request is handled here: if the permission is now granted and both
	 * pending values are set, the sound request is retried; if not, the pending pair is cleared.
	 * super always runs afterward.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_AUDIO_RINGTONE_ID) {
			if (canWriteSettings()) {

				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setSoundOrRequest(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}



	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257534_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * The item id is the row index put there by onCreateItemContextMenu. Groups 1 to 4 and 6 act
	 * on that row; groups 11 to 19 go through the inner switch, and any other group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position != AdapterView.INVALID_POSITION) {
			int optionId = item.getGroupId();
			Intent share = null;
			switch (optionId) {
			// Sound groups work only when allowed; without write-settings permission they go
			// through requestWriteSettings first, and otherwise straight to the storage permission
			// step.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {

						setSoundOrRequest(1, position);
					} else {

						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {

						setSoundOrRequest(2, position);
					} else {

						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {

						setSoundOrRequest(3, position);
					} else {

						requestWriteSettings(3, position);
					}
				}
				break;
			// The share text comes from buildNowPlayingText; a missing item or playlist shows a
			// toast instead and starts nothing.
			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String text = buildNowPlayingText(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNames
										.getName(this, stationIndex));
							}
							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
								
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}							
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null) {
						startActivity(share);
					}
				}
				break;
			// Stashes the row and shows the progress dialog; onPrepareDialog for id 3 then starts
			// the lookup. It returns true even when there is no playlist.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			default:
				boolean isActed = false;
				Intent serviceIntent;
				switch (optionId) {
				default:
					return super.onContextItemSelected(item);
				// Option 18 on the service's current row stops playback directly and sets the
				// cached size to 0; on any other row it only sets the size to 0, and only when the
				// cache service is bound. The rows are redrawn when something was done.
				case 18:
				{
					boolean handled = false;
					if (audioService != null) {
						if (playlist != null) {
							boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
							if (playlistsEqual && playlist.isCurrentIndex(position)) {

								audioService.playerType = AUDIO_CONTROLLER_PLAYER;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getUri(position), 0);
								}
								handled = true;
							} else {
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getUri(position), 0);
									handled = true;
								}
							}
							if (handled) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						} 
					}
				}
				break;
				// Stop (17) and pause (16) act only when the row is the current item of the
				// playlist the service is playing, and then go through service intents.
				case 17:
					if (audioService != null) {

						if (playlist != null) {
							boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
							boolean handled = false;
							if (playlistsEqual) {
								if (playlist.isCurrentIndex(position)) {
									handled = true;
								}
							}
							if (handled) {

								audioService.playerType = AUDIO_CONTROLLER_PLAYER;
								audioService.setAutoPlay(false);

								serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 16:
					if (audioService != null) {

						if (playlist != null) {
							boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
							boolean handled = false;
							if (playlistsEqual) {
								if (playlist.isCurrentIndex(position)) {
									handled = true;
								}
							}
							if (handled) {

								audioService.playerType = AUDIO_CONTROLLER_PLAYER;
								audioService.setAutoPlay(false);
								serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				// Both 14 and 15 play the row and count as an action.
				case 15:
				case 14:
					playTrack(position);
					isActed = true;
					break;
				// Cancels a running download of the row's uri; without a bound cache service
				// nothing happens.
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {

								audioCacheService.cancelDownload(selectedItem.uri);
							}
						}
					}
					break;
				// Queues a download of a downloadable, non-live row, directly when the cache
				// service is bound or by an intent with AUTOPLAY false when it is not.
				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable()) {
								if(!selectedItem.type.isLiveStream()) {
									if (audioCacheService != null) {

										audioCacheService.downloadDefault(selectedItem.uri);
									} else {
										serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", selectedItem.uri);
										serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);
										startService(serviceIntent);
									}
								}
							}
						}
					}
					break;
				// Deletes the row's cached copy, directly or by a DELETE intent to the cache
				// service.
				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.uri);
							} else {
								serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", selectedItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				// Downloads the row and plays it when done. The play intent carries the row index,
				// player type, playlist id, manager prefix, optional title and a pending load
				// intent, so the service can reload the saved playlist file before playing.
				case 11:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {	
							if (selectedItem.isDownloadable()) {
								if(!selectedItem.type.isLiveStream()) {
									// Each PendingIntent gets its own IdGenerator.next() request
									// code, so a new download's intent is not matched with one
									// created earlier.
									int requestCode = IdGenerator.next();
									Playlist playlistRef = playlist;
									String title = selectedItem.title;
									Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
									playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", AUDIO_CONTROLLER_PLAYER);
									if (playlistRef != null) {
										playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", playlistRef.id);
									}
									playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257534_PlaylistManager.getActionPrefix());

									if (title != null && !title.isEmpty()) {
										playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
									}
									// The load intent names the same playlist file that
									// savePlaylistFile and loadPlaylistIfStale use.
									Intent loadIntent = Radio257534_PlaylistManager.createLoadIntent(this, "Radio257534_playlist.json");
									playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

									PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (playPendingIntent != null) {

										if (audioCacheService != null) {
											audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
										} else {
											serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
											serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", selectedItem.uri);
											serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
											serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", playPendingIntent);
											startService(serviceIntent);
										}
										isActed = true;
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;



				}
				if (isActed) {
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and the list, restores saved state, reads the auto-play extra, and
	 * chooses where the playlist comes from. A playlist from the manager arrives later by
	 * broadcast, after onStart has registered the receiver.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257534_activity_title);


		// The controls come from a stub that is replaced by the radio_controls layout; if
		// inflation returns null, the stub is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated layout keeps the id it has in its own layout file.
			musicControlsStub.setInflatedId(View.NO_ID);
			View controlsView=musicControlsStub.inflate();
			if (controlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// This local copy starts false; it also turns true when a lookup was pending, so the
		// playlist load below uses max age 0.
		boolean showingTrackInfo = false;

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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A non-null bundle means re-creation; every trackInfo field, the title and the menu flags
		// come back from it.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastFailedStreamUri = icicle.getString("LastBad7Html");
			pendingItem = icicle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		// The "AutoPlayTrack" extra defaults to -1, meaning no track is started.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startFromFirst = false;

		// When the manager is idle, the playlist is either requested from it (expandable) or built
		// here from the four resource arrays and bound to the adapter right away.
		if (!Radio257534_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257534_track_types, R.array.Radio257534_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Both copies must be false for the normal 24-hour max age; if either is true, 0
				// is passed. Example: on re-creation with the info dialog open, the field is true,
				// so 0 is passed.
				boolean shouldLoadPlaylist = !this.showingTrackInfo && !showingTrackInfo;
				loadPlaylistIfStale(shouldLoadPlaylist ? 86400000L : 0L);
			} else {

				// The direct build uses the same id, source and modes as expandPlaylist, but fills
				// the tracks from the resource arrays here.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio257534/radio_playlist_1573";
				expander = expander.withResources(this, R.array.Radio257534_track_files,
						R.array.Radio257534_track_titles, R.array.Radio257534_track_descriptions,
						R.array.Radio257534_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = repeatModeOff();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				setupAdapter();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start,
			// because after re-creation it came from the bundle; the spinner shows only while the
			// manager is expanding.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257534_track_types, R.array.Radio257534_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio257534_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys control the music stream, and ads load into contentAdLayout before the
		// rotation is read.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 picks theme colors until onToolbarSwatchReady supplies real ones.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 is built once around trackInfoView, and onPrepareDialog fills it on every show; its
	 * OK and cancel handlers clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		// Cancelling the progress dialog aborts the running lookup and removes the dialog, so the
		// next showDialog(3) builds it again.
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is kept, as an always-shown action, only when showShareAction is true. The
	 * refresh item is kept only when needRefreshAction is true, and a spinner requested earlier
	 * starts now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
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

		// refreshItem is cached here because start and stop of the spinner work on this menu item.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				startRefreshIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A primary color of -1 leaves the controls background unchanged; the secondary color, even
	 * -1, is handed to applyToolbarColor, which falls back to the theme for -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(secondaryColor);
	}

	/**
	 * The accent is the given secondary color, or for -1 the toolbar theme's primary color; if the
	 * theme attribute is unresolved, accentColor keeps its previous value. The play, pause and
	 * stop icons and the title and time text all take the accent.
	 */
	private void applyToolbarColor(int secondaryColor) {
		if (secondaryColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				secondaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				accentColor = secondaryColor;
			}
		} else {
			accentColor = secondaryColor;
		}
		tintColor = accentColor;

		// tintColor starts as the accent and becomes the theme's secondary color when the toolbar
		// theme resolves.
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Cancels a running lookup and drops pendingItem and the service reference, so code that
	 * checks audioService treats the service as gone.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Menu items not handled here fall through to super; the shuffle items never set handled, so
	 * super is asked for them too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The scroll position is saved before re-expanding, and setupAdapter restores it when the
		// new playlist arrives.
		case R.id.refresh:
			saveListPosition();

			expandPlaylist();

			eventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.stop:

			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		case R.id.share:

			// Preference order: the service's now-playing text (unless it is the no_track text),
			// plus the uri of a remote item; then the playlist's current item; then the station
			// name.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += current.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
			}		        
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames
						.getName(this, stationIndex));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
						
			handled = true;
			break;
		case R.id.repeat_mode_off:

			if (playlist != null) {
				repeatMode = repeatModeOff();
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:

			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:

			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// Shuffle items change the mode without a toast, because setShuffleMode gets null text.
		case R.id.shuffle_mode_off:

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:

			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The list position is saved on every pause, so the next setupAdapter scrolls back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each optional field shows its heading, line and text only when non-empty. For
	 * dialog 3, the lookup for pendingItem is started, and with no pending item the dialog is
	 * removed instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {

			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty or missing title shows the track_has_no_title string.
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the text has been laid out;
						// the offset comes from the bundle or is 0 after a new lookup.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams go to StreamInfoTask, which reports stream metadata; files go to asset
			// or remote tag readers, which report title, album, artist and year.
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()){

					// A live stream whose URI equals lastFailedStreamUri skips the network lookup and
					// shows title-only info.
					if (isNewBadHtml(pendingItem.uri)) {
						final AudioItem item = pendingItem;
						pendingItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(final StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};

						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });

					} else {
						showTrackInfo(pendingItem, StreamMetadata.empty());
					}
				} else {
					final AudioItem item = pendingItem;
					pendingItem = item;

					// Files report tag fields; missing values become empty strings, so
					// onPrepareDialog hides those sections.
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							// pendingItem and trackInfoTask are cleared at once, while all dialog
							// and field work is posted to the main-thread handler.
							pendingItem = null;
							trackInfoTask = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoArtist = artist != null ? artist : "";
										trackInfoAlbum = album != null ? album : "";
										trackInfoYear = year != null ? year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}

					};

					// An asset is opened by file descriptor under the playlist folder when one is
					// set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
					if (item.isAsset()) {

						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String tempUri = item.uri;
							String assetPath = playlist != null ? playlist.folder : null;
							if (assetPath != null && !"".equals(assetPath)) {
								tempUri = assetPath + "/" + tempUri;
							}

							assetTask.execute(getAssets().openFd(tempUri));
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears, with
							// title-only info.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamMetadata.empty());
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
				// With nothing pending, as after a restore with no lookup saved, the progress
				// dialog is removed on the next main-thread turn.
				if (handler != null) {

					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the lookup state, then on the main thread removes the progress dialog, fills the
	 * stream fields and shows dialog 2. Artist, album and year are always empty for streams.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The empty metadata is compared by reference, so only that shared object, or
					// null, takes the title-only branch.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						// The title puts the song title under the item title after a blank line;
						// the status text lists online state, listeners, peak, maximum and
						// bitrate, one per line.
						String crlf = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0
								? item.title + crlf + crlf + metadata.getSongTitle() : item.title;
						trackInfoShoutcast = getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ crlf
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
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
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Appends whichever of artist, album and year are non-empty in brackets, then the uri for
	 * remote items. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
	 * 1999)". With no title, only the uri is used; the result is wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String tempArtist = item.artist;
				String tempAlbum = item.album;
				String tempYear = item.year;

				boolean showArtist = tempArtist != null && tempArtist.length() > 0;
				boolean showAlbum = tempAlbum != null && tempAlbum.length() > 0;
				boolean showYear = tempYear != null && tempYear.length() > 0;

				// Commas go only between present parts, so album-only gives "Song (B)" and
				// year-only gives "Song (1999)".
				if (showArtist || showAlbum || showYear) {
					title += " (";
					if (showArtist) {
						title += tempArtist;
						if (showAlbum) {
							title += ", " + tempAlbum;
						}
						if (showYear) {
							title += ", " + tempYear;
						}
					} else if (showAlbum) {
						title += tempAlbum;
						if (showYear) {
							title += ", " + tempYear;
						}
					} else {
						if (showYear) {
							title += tempYear;
						}
					}
					title += ")";
				}
				// A remote item's uri is always appended after a space, since the title here is
				// non-empty.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * Only for expandable playlists: an EXPANDED status re-expands from resources, a SAVED status
	 * reloads the file when it is no older than 24 hours, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257534_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				loadPlaylistIfStale(86400000L);
			}
		}
	}

	/**
	 * Codes 1 to 3 are the sound types sent by setSoundOrRequest; on denial or empty results
	 * nothing is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared after every result, including codes handled by super.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the lookup in progress, the track-info text and the menu flags, so onCreate can
	 * rebuild the dialogs and the menu.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

		if (pendingItem != null) {
			icicle.putParcelable("GettingTrackInfo", pendingItem);
		}
		icicle.putString("LastBad7Html", lastFailedStreamUri);
		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is written, and onCreate then reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		icicle.putString("TrackInfoTitle", trackInfoTitle);
		icicle.putString("TrackInfoAlbum", trackInfoAlbum);
		icicle.putString("TrackInfoArtist", trackInfoArtist);
		icicle.putString("TrackInfoYear", trackInfoYear);
		icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		icicle.putString("TrackInfoDescription", trackInfoDescription);

		icicle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		icicle.putBoolean("NeedRefreshAction", needRefreshAction);
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		icicle.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the service once with a START intent, and registers each
	 * receiver only if it is not already registered.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind while the first is still connecting.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", AUDIO_CONTROLLER_PLAYER);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio257534.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio257534.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.welletec.biblia.nvi.emportugues.Radio257534.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio257534.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// On a first start the service is not yet connected, so this does nothing and
		// onServiceConnected does the refresh.
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist when the manager is not already saving or expanding, cancels
	 * the cache pass, unbinds and unregisters everything that onStart set up, and stops the
	 * spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio257534_PlaylistManager.isSavingOrExpanding(Radio257534.this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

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

		// The cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshIndicator();
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistsEqual = isPlayingPlaylist();

			// Broadcasts about another playlist are ignored here.
			if (!playlistsEqual) {

				return;
			}

			if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant, since valueOf is applied to
				// it without a check.
				String stateExtra = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
				intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateExtra);
				switch (state) {
				// Preparing shows the new title and the pause button, stops the blink and resets
				// the time to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateNowPlaying();
					updatePlayControls(true);		        	
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows the play button and starts blinking the time; Playing refreshes
				// through updateNowPlaying, which restarts the progress loop.
				case Paused:
					updatePlayControls(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				// Stopped resets the seek bar and time, shows play, stops the blink and clears the
				// title unless it already shows the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayControls(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;
				default:
					break;
				}

				// Every state change redraws the rows, so row state indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar moves only when present; the time text is updated in both cases.
				if (seekBar != null) {

					int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {

					int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);
			        setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string; while the service is stopped, any other
				// text is blanked unless the title already shows no_track.
				String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}

				setTrackTitle(text);

			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title line; a missing message leaves the
				// title as it is.
				String errorMsg = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
				if (errorMsg != null) {

					setTrackTitle(errorMsg);
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With the menu item present, its action view becomes the progress layout; without it,
	 * progressWhenReady stays true so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshIndicator() {
		boolean any = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			any = false;
		} 
		progressWhenReady = any;
	}

	/**
	 * Clears both the spinner and the deferred request, so a later menu build does not restart it.
	 */
	private void stopRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}
}
