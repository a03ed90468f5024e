/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending start-service intents to
 * AudioService, which the activity also binds to so it can read state. The playlist is either
 * built straight from four parallel resource arrays, or obtained from Radio257543_PlaylistManager
 * through LOAD, EXPAND and SAVE intents; the results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * unbinds and unregisters them, so broadcasts only reach a started activity. Context-menu actions
 * use the menu item id as the track position and the group id as the action, and cover setting
 * sounds, sharing, cache downloads and track info. The track-info flow uses two managed dialogs:
 * showing dialog 3 starts a fetch in onPrepareDialog, and showTrackInfo then swaps it for dialog
 * 2. The track-info fields and the UI flags are saved in onSaveInstanceState and read back in
 * onCreate.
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

public class Radio257543 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean isFirstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent activity
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Texts shown in track-info dialog 2. showTrackInfo fills them, onPrepareDialog copies them
	 * into the views, and they are saved and restored so the dialog's contents survive a
	 * configuration change.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set from the context menu before dialog 3 is shown,
	 * and cleared by showTrackInfo or by cancelling. onCreate treats a restored non-null value as
	 * a fetch that was still running.
	 */
	AudioItem trackInfoItem;
	/**
	 * Fetch started in onPrepareDialog. It is cancelled by the progress dialog's cancel listener
	 * and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose URI equals this value is not queried again; showTrackInfo is called with
	 * empty metadata instead.
	 */
	volatile String lastFailedStreamUri;
	/**
	 * True while dialog 2 is up. The OK button and cancel clear it. A restored true value makes
	 * onCreate load the playlist with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track-info ScrollView. It is captured in onSaveInstanceState
	 * and re-applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private int swatchColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and STATE_CHANGED and
	 * NOW_PLAYING_TEXT_CHANGED compare it with the no_track string before blanking the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True when the track arrays must be expanded by the playlist manager rather than built in
	 * place; onStop and onRestart only save or reload through the manager when it is set.
	 */
	private boolean playlistExpandable;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private View trackInfoView;
	private CacheListener pendingCacheTask;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item. While it is null,
	 * startRefreshAnimation can only record startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean retainingConfig;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
	 * restored across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
	 * starts the animation once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Request to play track 0 once both the playlist and the service are ready. onCreate resets
	 * it, and refreshList and onServiceConnected consume it.
	 */
	private boolean startPlayPending;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Passed to StationNames.getName to build fallback share text when no now-playing text can be
	 * formed; -1 is its initial value.
	 */
	int selectedIndex = -1;
	/**
	 * Action (1 ringtone, 2 notification, 3 alarm) and track position carried across the
	 * write-settings screen and the storage permission prompt. -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private Toast toast = null;
	/**
	 * Tint for the control icons and texts; applyToolbarColor overwrites this starting value from
	 * the swatch or the theme.
	 */
	private int textColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested stops a second bindService
	 * between the request and the connection; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each flag both adds a context-menu entry in onCreateItemContextMenu and allows its action in
	 * onContextItemSelected, so the two stay consistent.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShareTrack = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item entirely.
	 */
	private boolean showShareAction = false;
	/**
	 * Visibility the next blinker tick applies to the time label; it flips on each tick.
	 */
	private boolean showTimeOnBlink = false;
	/**
	 * Created with the activity, so it posts to the main looper; dialog changes triggered from
	 * track-info task callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * refreshList or onServiceConnected uses it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Toggles the current time label on each tick while playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Ticks are ignored until setCurrentTimeText has located the time view. Each tick then
			// applies showTimeOnBlink and inverts it, so the label alternates between visible and
			// invisible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(showTimeOnBlink ? View.VISIBLE : View.INVISIBLE);

				showTimeOnBlink = !showTimeOnBlink;
			}
		}
	});

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the row position and its group id names the action;
		// onContextItemSelected reads both back. Invalid positions get no menu at all.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 (track info) is offered only for rows that have an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check setAsSound makes for
			// sound type 1.
			if (canSetRingtone && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotificationSound)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShareTrack)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) return;

		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257543_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int viewId = view.getId();

		if (viewId == R.id.play)
		{
			// The service gets this playlist before the PLAY intent, so the TRACK_INDEX it
			// receives refers to this list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);

				audioService.playerType = 3;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Plays the playlist's current index, or 0 when no playlist has loaded yet.
				serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

				startService(serviceIntent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(svc);
			}
		} else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(svc);
			}
		} else if (viewId == R.id.prev)
		{
			// When the service holds this playlist, the service moves to the previous track
			// itself. Otherwise only the local cursor moves, and the list is redrawn so the
			// highlight follows.
			if (isCurrentPlaylistPlaying())
			{
				Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(svc);
			} else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next)
		{
			// Same split as prev: the service advances when it owns this list; otherwise
			// Playlist.advance with MANUAL moves the local cursor.
			if (isCurrentPlaylistPlaying())
			{
				Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(svc);
			} else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle)
		{
			// Toggle shuffle mode with feedback
			if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat)
		{
			// Rotate through the repeat mode states with feedback
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the track position set when the menu was built; -1 marks an item that did
		// not come from the playlist menu.
		final int id = item.getItemId();

		if (id == -1) // no item selected
		{
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		// Groups: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info, 11 download
		// then play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset
		// cached size, 19 delete from cache.
		switch (groupId)
		{
			case 6:
			{
				// Show the progress dialog; preparing it launches the track info task
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null)
					{
						// trackInfoItem must be set before showDialog, because onPrepareDialog for
						// dialog 3 reads it to choose which fetch to start.
						trackInfoItem = audioItem;

						showDialog(3);
					}
				}
				break;
			}

			case 1:

				if (canSetRingtone)
				{
					// Two gates in order: system write-settings access, then external-storage
					// permission inside setSoundWithPermission. Without the first, the user is
					// sent to the settings screen and onActivityResult resumes the flow.
					if (canWriteSettings())
					{
						setSoundWithPermission(1, id);
					} else
					{
						requestWriteSettingsAndSet(1, id);
					}
				}

				break;

			case 2:

				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, id);
					} else
					{
						requestWriteSettingsAndSet(2, id);
					}
				}

				break;

			case 3:

				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, id);
					} else
					{
						requestWriteSettingsAndSet(3, id);
					}
				}

				break;

			case 4:

				if (canShareTrack)
				{
					Intent intent = null;

					if (playlist != null)
					{
						// Get the selected list view item
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							// Uses the row's own metadata, not the service's now-playing text,
							// since the shared row need not be the one playing.
							String playingText = buildNowPlayingText(audioItem);

							if (playingText.length() == 0)
							{
								playingText = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playingText);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case 11:
			{
				// Download the item and play it once it is cached
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);

					// Only downloadable, non-live items can be cached; live streams have no finite
					// file.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Unique request code, so this play PendingIntent is not merged with one
						// made for another track.
						int requestCode = IdGenerator.next();
						Playlist currentList = playlist;
						String title = audioItem.title;

						// The play intent carries the track index, playlist id, manager prefix and
						// optional title, so the service can start exactly this track once the
						// cache download completes.
						Intent playIntent = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

						if (currentList != null)
						{
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentList.id);
						}

						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257543_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE", title);
						}

						// Load intent for the same playlist file, so the service can reload the
						// list before playing if it needs to.
						Intent loadIntent = Radio257543_PlaylistManager.createLoadIntent(this, "Radio257543_playlist.json");
						// Each PendingIntent gets its own IdGenerator.next() value.
						// PendingIntents that differ only in extras are matched as the same one,
						// and with flags 0 an earlier one would come back with its old
						// TRACK_INDEX.
						playIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent != null)
						{
							// A bound cache service takes the request directly. Otherwise the same
							// request is sent as a DOWNLOAD start intent with AUTOPLAY true and
							// the play PendingIntent.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else
							{
								Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", playPendingIntent);

								startService(serviceIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						} else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					// Get the selected list view item
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same routing as group 11, but with AUTOPLAY false and no play intent, so
						// the download only fills the cache.
						if (cacheService == null)
						{
							Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);

							startService(serviceIntent);
						} else
						{
							cacheService.downloadDefault(audioItem.uri);
						}
					}
				}

				break;
			}

			case 13:
			{
				// Cancelling needs the bound cache service; without it this group does nothing.
				if (playlist != null && cacheService != null)
				{
					// Get the selected list view item
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14:
			case 15:
			{
				playTrackAt(id);

				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
				if (audioService != null)
				{
					// Pauses only when the service holds this playlist and the clicked row is its
					// current track; autoplay is switched off first.
					if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;

						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(serviceIntent);
					}
				}

				break;

			case 17:
			{
				if (audioService != null)
				{
					// Stop follows the same rule as pause: the clicked row must be the service's
					// current track on this playlist.
					if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;

						audioService.setAutoPlay(false);

						Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(svc);
					}
				}

				break;
			}

			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean anyRemoved = false;

					// If the clicked row is playing, playback is stopped before its cached size is
					// reset to 0. Otherwise only the size is reset, and only when the cache
					// service is bound. The list is redrawn only when one of these ran.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;

						audioService.setAutoPlay(false);

						audioService.stopPlayback();

						if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getUri(id), 0);
						}

						anyRemoved = true;
					} else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(id), 0);

						anyRemoved = true;
					}

					if (anyRemoved)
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

			case 19:
			{
				if (playlist != null)
				{
					// Get the selected list view item
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null)
					{
						// Deleting goes through a DELETE start intent when the cache service is
						// not bound, so it still happens without a binding.
						if (cacheService == null)
						{
							Intent serviceIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", audioItem.uri);

							startService(serviceIntent);
						} else
						{
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}

				break;
			}

			default:
				// Groups not listed go to the superclass; every handled group falls through to
				// return true.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257543_activity_title);

		// The stub is swapped for radio_controls. NO_ID lets the inflated root keep the id from
		// its own layout instead of taking a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);

			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already cached; updatePlayPauseButtons uses the same
		// lazy pattern.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// recyclerView is used without null checks in onClick, playTrackAt and the receivers, so
		// the layout must provide R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		// Create a linear layout manager for the list-based recycler view
		layoutManager = new LinearLayoutManager(this);

		// Set the linear layout manager to the recycler view
		recyclerView.setLayoutManager(layoutManager);

		// True when a track-info fetch was in flight at recreation; it shortens the playlist cache
		// age below.
		boolean waitingForTrackInfo = false;

		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null)
			{
				waitingForTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the last title so the controls do not go blank after rotation.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If we were auto-launched, see if we need to start playing automatically
		Intent intent = getIntent();

		if (intent != null)
		{
			// Auto-launch may name a track to play; refreshList or onServiceConnected consumes it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlayPending = false;

		// Does not start a second load when the manager is already loading or expanding, for
		// example after rotation; its broadcast will deliver the list instead.
		if (!Radio257543_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257543_track_types, R.array.Radio257543_track_files);

			if (playlistExpandable)
			{
				// Show the refresh action
				needRefreshAction = true;

				// If the playlist is expandable, go try to load it
				// (if we aren't just rotating and haven't just shown track info)
				loadPlaylist(showingTrackInfo || waitingForTrackInfo ? 0L : 86400000L);
			} else
			{
				// The playlist is built in so load the default now
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// The same id is used in expandPlaylist; both must name the same playlist.
				expander.id = "Radio257543/radio_playlist_1582";

				// The four arrays are read in parallel: entry i of files, titles, descriptions and
				// types form track i.
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio257543_track_files, R.array.Radio257543_track_titles, R.array.Radio257543_track_descriptions, R.array.Radio257543_track_types);

				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getPlayMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = getClass().getName();

				playlist = tracksExpander.build();

				// A built-in list is ready at once, so the adapter can be created now.
				refreshList();
			}
		} else
		{
			// Create again if null due to configuration change
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257543_track_types, R.array.Radio257543_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show the activity indicator in case we are busy expanding
			if (Radio257543_PlaylistManager.isExpanding(this))
			{
				// Show the refresh action (will show the progress indicator)
				startRefreshAnimation();
			}
		}

		// Switch media volume as the default
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Records the rotation at creation time.
		final WindowManager wm = (android.view.WindowManager) getSystemService(WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();

		if (d != null)
		{
			displayRotation = d.getRotation();
		}

		// Use the theme's toolbar color until it is changed via onToolbarSwatchReady
		applyToolbarColor(-1);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String buildEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist with this id and the current shuffle mode but without the track arrays,
	 * and stores it in the manager for the expansion. The service gets the resource ids of the
	 * four parallel arrays and the file name, and saves once expanded. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent svc = new Intent("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257543_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Radio257543/radio_playlist_1582";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		final Playlist playlist = expander.build();

		Radio257543_PlaylistManager.setLoadedPlaylist(playlist);

		svc.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257543_track_files);
		svc.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257543_track_titles);
		svc.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257543_track_descriptions);
		svc.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257543_track_types);

		svc.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257543_playlist.json");
		svc.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(svc);

		// Show the refresh action (will show the progress indicator)
		startRefreshAnimation();
	}

	/**
	 * Maps a sound type to its label. Only 1, 2 and 4 are accepted and anything else throws. For
	 * example, the alarm request code 3 reaches here as type 4 and yields the alarm_sound string.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int messageId;

		switch (ringtoneType)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			case 1:
				messageId = R.string.ringtone;
				break;
			case 2:
				messageId = R.string.notification_sound;
				break;
			case 4:
				messageId = R.string.alarm_sound;
				break;
		}

		return getString(messageId);
	}

	/**
	 * Formats "Title (Artist, Album, Year)", keeping only the non-empty fields in that order. For
	 * example, title "A", artist "B", no album and year "C" give "A (B, C)", and a remote item
	 * then has " " plus its URI appended.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String playingText = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			boolean hasTitle = title != null && title.length() > 0;

			if (hasTitle)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					// Show this as "Title (Artist, Album, Year)"
					playingText = title;

					playingText += " (";

					if (hasArtist)
					{
						playingText += artist;

						if (hasAlbum)
						{
							playingText += ", " + album;

							if (hasYear)
							{
								playingText += ", " + year;
							}
						} else if (hasYear)
						{
							playingText += ", " + year;
						}
					} else if (hasAlbum)
					{
						playingText += album;

						if (hasYear)
						{
							playingText += ", " + year;
						}
					} else if (hasYear)
					{
						playingText += year;
					}

					playingText += ")";
				} else
				{
					playingText = title;
				}

				if (audioItem.isRemote())
				{
					if (playingText.length() > 0)
					{
						playingText += " ";
					}

					playingText += audioItem.uri;
				}
			} else
			{
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0)
				{
					playingText = audioItem.uri;
				}
			}
		}

		// The text is always wrapped in the listening_to template, so even a null item returns the
		// template filled with an empty string.
		return getString(R.string.listening_to, playingText);
	}

	/**
	 * True only when the storage state is exactly MEDIA_MOUNTED; read-only mounts count as not
	 * mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}

		return false;
	}

	/**
	 * Records the pending action and asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes from there.
	 * Cancel, the negative button or dismissal clears the pending pair.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					switch (id)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.welletec.biblia.nvi.emportugues" ));

							startActivityForResult( intent, 50 );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * From API 23, write-settings access is a per-app switch that is checked at runtime; below
	 * that it is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		if( Build.VERSION.SDK_INT >= 23 )
		{
			return Settings.System.canWrite( this );
		}
		else
		{
			return true;
		}
	}

	/**
	 * Stores the pending pair first so the permission callbacks can resume. The action code is
	 * reused as the permission request code, which onRequestPermissionsResult switches on. With
	 * permission already granted, it maps action 1 to type 1, 2 to 2 and 3 to 4, and clears the
	 * pending pair.
	 */
	private void setSoundWithPermission(final int requestCode, final int index )
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)	!= PackageManager.PERMISSION_GRANTED )
		{
			// Should we show an explanation?
			if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)	)
			{
				// Explain to the user why we need to write to external storage
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							switch (id)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions( Radio257543.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
			}
		}
		else
		{
			switch( requestCode )
			{
				case 1:

					setAsSound( index, 1 );
					break;

				case 2:

					setAsSound( index, 2 );
					break;

				case 3:

					setAsSound( index, 4 );
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means the
	 * device cannot take calls.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony when the type is 1 (ringtone). Each failure shows its own toast. Only an item that
	 * passes them all is handed to SetRingtoneService.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream() == false)
					{
						if (hasTelephony() || ringtoneType != 1)
						{
							// Set the ringtone using the current audio item
							Intent svc = new Intent(this, SetRingtoneService.class);
							// The playlist folder goes with the item so the service can locate the
							// file.
							svc.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", audioItem);
							svc.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							svc.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(svc);
						} else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter once, then only swaps its playlist, and restores the saved scroll
	 * position. Auto-play happens only if the service is stopped, or paused on another playlist,
	 * so it never interrupts this list. For example, with autoPlayTrack 2 and the service stopped,
	 * track 2 plays. autoPlayTrack is reset to -1 whether or not it played.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		// When the adapter is created pass it a list of data
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257543));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean currentPlaying = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaying))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (startPlayPending)
			{
				boolean currentPlaying = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaying))
				{
					playTrackAt(0);
				}
			} else
			{
				// With no pending request there is nothing to clear; startPlayPending is already
				// false.
				return;
			}

			startPlayPending = false;
		}
	}

	/**
	 * Named file holding PLAYLIST_MODE and REPEAT_MODE; the list position uses the separate
	 * activity-private file from getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Updates the activity's list, the service's list and the stored preference, so later loads
	 * read the same mode back through getPlayMode. commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode which, String feedback)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = which;
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

		if (serviceList != null)
		{
			serviceList.shuffleMode = which;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", which.name());
				editor.commit();
			}
		}

		if (feedback != null && feedback.length() > 0)
		{
			showToast(feedback);
		}
	}

	/**
	 * A stored preference wins; without one the playlist's mode is used, then the service's, then
	 * SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlayMode()
	{
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode playMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (playMode == null)
		{
			if (playlist != null)
			{
				playMode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				playMode = audioService.getShuffleMode();
			} else
			{
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playMode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or row 0 if nothing was
	 * saved.
	 */
	private void restoreListPosition()
	{
		// Get the default activity preferences
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int firstVisibleEntry = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleEntry);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION means no row is fully visible, for example in an empty list; it is
			// stored as 0.
			int firstVisibleEntry = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleEntry == RecyclerView.NO_POSITION)
			{
				firstVisibleEntry = 0; // to normalize list position
			}

			// Get the default activity preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null)
				{
					edit.putInt("listIndex", firstVisibleEntry);

					if (playlist != null)
					{
						// The playback state and current track are stored next to the list
						// position when a playlist exists.
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to the local list, then stores REPEAT_MODE in the
	 * shared preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode which, String feedback)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(which);
		}

		if (playlist != null)
		{
			playlist.repeatMode = which;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", which.name());
				editor.commit();
			}
		}

		if (feedback != null && feedback.length() > 0)
		{
			showToast(feedback);
		}
	}

	/**
	 * Compares list identity only: true whenever the service holds a list equivalent to this one
	 * (isSameAs), even when it is paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Starts playing the track at the specified index
	 *
	 * @param index The queue index of the track to play
	 */
	private void playTrackAt(int index)
	{
		// The index is set before the adapter lookup, so the adapter and the service agree on the
		// current track.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// Get the selected track to play
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;

			audioService.setAutoPlay(false);

			// Start or resume playback
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", index);

			startService(serviceIntent);

			// Clearing the cached view makes updatePlaybackUi refresh the title, because it only
			// sets the title when this field is null; setTrackTitle looks the view up again.
			trackTitleView = null;

			// Before the first connection the UI is updated from onServiceConnected; once bound it
			// is updated here.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Without the menu item yet, it only records the wish; onCreateOptionsMenu calls back here
	 * once the item exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

			startProgressWhenReady = false;
		} else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Also false for a null URI, so a null URI is never queried either.
	 */
	private boolean differsFromLastHtml(String url)
	{
		return url != null && !url.equals(lastFailedStreamUri);
	}

	/**
	 * Called from task listeners or directly. The task and item are cleared at once, while the
	 * dialog swap is posted to the main thread. For example, item title "Radio X" with song "Song"
	 * gives a title of "Radio X", two line separators, then "Song".
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;

		// Clear the item
		trackInfoItem = null;

		if (handler != null)
		{
			// Remove the progress dialog then show the info
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// empty() is compared by identity, so only that shared instance or null counts
					// as no metadata.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String delimiter = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + delimiter + delimiter + metadata.getSongTitle();
						} else
						{
							trackInfoTitle = item.title;
						}

						// A status of 0 reads as offline and any other value as online; the
						// listener counts and bitrate follow on separate lines.
						trackInfoShoutcast = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + delimiter +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delimiter +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					} else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// These are always cleared, so onPrepareDialog hides the artist, album and
					// year sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED if a saved file newer than maxAge exists, otherwise
	 * with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent svc = new Intent("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.action.LOAD", null, this, Radio257543_PlaylistManager.class);
		svc.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257543_playlist.json");
		svc.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(svc);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.action.SAVE", null, this, Radio257543_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME", "Radio257543_playlist.json");

		// The manager reads the list from its static slot, so it is stored before the SAVE intent
		// is sent.
		Radio257543_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist oldList = audioService.getPlaylist();

			if (oldList != null)
			{
				Playlist.ensureInitialized();

				// When the service's list already equals the activity's, index reconciliation is
				// skipped and only playbackState is copied. Otherwise the service must hold an
				// equivalent list (isSameAs), or the method returns without touching the service.
				if (!oldList.matches(playlist))
				{
					if (!oldList.isSameAs(newList))
					{
						return;
					}

					// When the service's own index is -1, or points to a different item than the
					// one playing, the playing item is looked up in the new list by identity, then
					// by URI. For example, if URI U plays and the new list holds U at 5, index 5
					// becomes current.
					int index = oldList.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem()))
					{
						// Reconcile the current item
						AudioItem currentAudio = audioService.getCurrentItem();

						if (currentAudio != null)
						{
							index = newList.indexOf(currentAudio);

							if (index == -1)
							{
								index = newList.indexOfUri(currentAudio.uri);
							}
						} else
						{
							index = -1;
						}
					}

					// An index not found leaves the new list's own current index unchanged.
					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}

				// Update the play state
				newList.playbackState = audioService.getPlaybackState();
			}

			// A bound service always receives the new list, including when it had none before.
			audioService.setPlaylist(newList);

			audioService.playerType = 3;
		}
	}

	/**
	 * Runs only while the service holds this playlist. A position of -1 shows 0:00. While playing
	 * it schedules progressUpdater one second out, and it always resets the play/pause buttons.
	 */
	void updatePlaybackUi()
	{
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int progress = audioService.getPosition();

				if (progress != -1)
				{
					setCurrentTimeText(TimeFormatter.format(progress));
				} else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else
			{
				setCurrentTimeText("0:00");
			}

			// Update the play/pause button based on the new play state
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it can be saved and
	 * re-applied later.
	 */
	private void setTrackTitle(String songName)
	{
		statusText = songName;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(songName);
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service reports playing, and stops once playback
	 * ends. It updates the seek bar when one is cached and otherwise only the time label.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();

					if (progress != -1)
					{
						seekBar.setProgress(progress);

						setCurrentTimeText(TimeFormatter.format(progress));
					} else
					{
						seekBar.setProgress(progress);

						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else
				{
					int progress = audioService.getPosition();

					if (progress != -1)
					{
						setCurrentTimeText(TimeFormatter.format(progress));
					} else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * -1 means no swatch: the toolbar theme's primary color is used when the attribute resolves,
	 * otherwise textColor keeps its previous value. The secondary color is derived from textColor,
	 * which then tints the play, pause and stop icons and both texts.
	 */
	private void applyToolbarColor(int swatchBodyTextColor)
	{
		// If we didn't get a swatch, retrieve it from the system theme
		if (swatchBodyTextColor == -1)
		{
			int themeType = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeType != 0)
			{
				swatchBodyTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeType));
				textColor = swatchBodyTextColor;
			}
		} else
		{
			textColor = swatchBodyTextColor;
		}

		secondaryColor = textColor;
		int themeType = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeType != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeType), textColor);
		}

		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(textColor);

		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(textColor);

		final ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * -1 for the image color leaves the controls' background unchanged; the text color is handled
	 * by applyToolbarColor in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchImageColor, int swatchBodyTextColor)
	{
		if (swatchImageColor != -1)
		{
			swatchColor = swatchImageColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(swatchColor);
		}

		applyToolbarColor(swatchBodyTextColor);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this list; for example, playing on another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		final boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * One listener handles both buttons, so each caller switches on the button id it is given.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener confirmListener,
		DialogInterface.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, confirmListener)
			.setNegativeButton(android.R.string.cancel, confirmListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * One Toast is reused, so quick repeated feedback replaces the text instead of queuing
	 * messages.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);

				// Showing the toast also resets the length of time to display the toast
				toast.show();
			}
		}
	}

	/**
	 * Finds the time label on first use; the blinker and progressUpdater rely on this lookup
	 * having run.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Get the audio service from the binder
			ServiceBinder svcBinder = (ServiceBinder) binder;
			audioService = (AudioService) svcBinder.serviceRef.get();

			serviceBound = true;

			updatePlaybackUi();

			// If paused, start the blinking
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// If the service already holds an equivalent, non-empty list, the activity adopts the
			// service's copy so both share one cursor. If the service's list is missing or empty,
			// it is given this one.
			if (playlist != null && audioService != null)
			{
				Playlist currentList = audioService.getPlaylist();

				if (currentList != null && currentList.size() != 0)
				{
					// Use the service's copy of this playlist
					if (playlist.isSameAs(currentList))
					{
						playlist = currentList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentList);
						}
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A pending auto-play or start request is honoured here when the connection
				// arrives after the playlist is ready.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					startPlayPending = false;
				} else if (startPlayPending)
				{
					playTrackAt(0);

					startPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service binder instance for the cache service
			ServiceBinder svcBinder = (ServiceBinder) service;

			// Get the audio cache service pointer for the service
			cacheService = (AudioCacheService) svcBinder.serviceRef.get();

			cacheServiceBound = true;

			// Set the cache file
			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.loadIfNotMissing("Radio257543_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The cache service just disconnected
			cacheServiceBound = false;
			pendingCacheTask = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcastIntent)
		{
			String action = broadcastIntent.getAction();

			// Ignore this list if the current list is not playing
			if (!isCurrentPlaylistPlaying()) return;

			if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action))
			{
				String state = broadcastIntent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");
				broadcastIntent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; null or unknown text makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Paused:
					{
						updatePlayPauseButtons(false);

						// If paused, start the blinking
						if (blinker != null)
						{
							blinker.start();
						}

						break;
					}

					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						// In case we are stopped, go ahead and stop blinking and make the time label visible
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Blanks the title on stop unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						// In case we are paused, go ahead and stop blinking and make the time label visible
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// In case we are paused, go ahead and stop blinking and make the time label visible
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Indicate track is starting with a reset seek bar and time
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}
				}

				// Every state change redraws the rows so per-track state indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = broadcastIntent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else
				{
					int seekPosition = broadcastIntent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. While stopped, non-empty text is replaced by an
				// empty title unless the title currently shows no_track.
				String nowPlayingText = broadcastIntent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if (!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)
				&& "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action))
			{
				String errorMessage = broadcastIntent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcastIntent)
		{
			String action = broadcastIntent.getAction();

			if (!"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcastIntent)
		{
			String action = broadcastIntent.getAction();

			if ("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced, so it compares the service's
				// list with the old one. A service with no list counts as a match.
				boolean currentPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				// A loaded list always starts with repeat OFF and the stored shuffle mode.
				Playlist.RepeatMode playMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				Playlist newList = Radio257543_PlaylistManager.getLoadedPlaylist();

				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = playMode;
					playlist.shuffleMode = shuffleMode;

					// Syncs the service first, then rebuilds the rows and writes the list back to
					// the file.
					syncServicePlaylist(playlist);

					refreshList();

					savePlaylist();

					if (currentPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// If paused, start the blinking
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null) blinker.start();
						}
					}
				}
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start an intent to expand the standard playlist
				expandPlaylist();
			} else if ("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean currentPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode playMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				Playlist newList = Radio257543_PlaylistManager.getLoadedPlaylist();

				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = playMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (currentPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}
				}

				// Stop the refresh animation in all cases
				stopRefreshAnimation();
			} else if (!"com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = broadcastIntent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");

				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcastIntent)
		{
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background and returns a
	 * Boolean telling whether any record changed; onPostExecute then redraws the rows.
	 * Cancellation is checked before each item.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * doInBackground reads every field through this reference, so it must be assigned before
		 * execute.
		 */
		Radio257543 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean itemChanged = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Storage and network availability are sampled once for the whole pass.
				boolean fileEnabled = isExternalStorageMounted();
				boolean downloadEnabled = NetworkState.isConnected();

				if (activity.audioService != null)
				{
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service holds another list, an empty item is compared against, so
					// no row counts as playing.
					AudioItem currentAudio = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String fromUri = audioItem.uri;

							boolean isPlaying = isCurrent && audioItem.isSameAs(currentAudio);

							if (activity.cacheService.isCached(fromUri))
							{
								CacheItem item = activity.cacheService.getItem(fromUri);

								// Flagged records lose the flag when their file is missing.
								// DOWNLOADED records gain the flag when the file exists and fall
								// back to NONE when it does not.
								if (item.flagged)
								{
									boolean found = false;

									if (fileEnabled)
									{
										if (activity.cacheService != null &&
											item.fileName != null && item.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(item.fileName)).exists())
										{
											found = true;
										}
									}

									if (!found)
									{
										activity.cacheService.setItemFlag(fromUri, false);

										itemChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// If the cache file is disabled, or
									// we can't find the file then
									// set the new item state to NONE

									boolean found = false;

									if (fileEnabled)
									{
										if (activity.cacheService != null &&
											item.fileName != null && item.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(item.fileName)).exists())
										{
											found = true;
										}
									}

									if (found)
									{
										activity.cacheService.setItemFlag(fromUri, true);
									} else
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									itemChanged = true;
								}

								CacheItem.CacheState itemState = item.state;

								// If cache downloads are enabled, and
								// something is queued for download then
								// restart the download
								if (downloadEnabled &&
									itemState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										// Start or restart the download
										activity.cacheService.downloadDefault(audioItem.uri);
									}
								} else if (itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING)
								{
									if (!isPlaying)
									{
										// Set the new item to stopped
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);

										itemChanged = true;
									}
								}
							}

							// The playing row becomes STREAMING or PLAYING, or PAUSED; a stopped
							// service leaves it unchanged.
							if (isPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
										itemChanged = true;
									} else
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
										itemChanged = true;
									}
								} else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				} else
				{
					// Without the audio service only the file checks run; play states are left
					// alone.
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String fromUri = audioItem.uri;

							if (activity.cacheService.isCached(fromUri))
							{
								CacheItem item = activity.cacheService.getItem(fromUri);

								boolean found = false;

								if (item.flagged)
								{
									if (fileEnabled)
									{
										if (activity.cacheService != null &&
											item.fileName != null && item.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(item.fileName)).exists())
										{
											found = true;
										}
									}

									if (!found)
									{
										activity.cacheService.setItemFlag(fromUri, false);

										itemChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (fileEnabled)
									{
										if (activity.cacheService != null &&
											item.fileName != null && item.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(item.fileName)).exists())
										{
											found = true;
										}
									}

									if (found)
									{
										activity.cacheService.setItemFlag(fromUri, true);
									} else
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									itemChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null)
			{
				if (activity.cacheService == null)
				{
					return itemChanged;
				}
			}

			return itemChanged;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Redraws only when the pass reported a change and was not cancelled.
			if (isCancelled() || !((Boolean) result))
			{
				return;
			}

			// Refresh the list display
			if (activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data )
	{
		// 50 is the code used when opening the write-settings screen. If access is now allowed and
		// a pair is pending, the storage step resumes; otherwise the pending pair is dropped.
		if( requestCode == 50 )
		{
			if( canWriteSettings() )
			{
				if( pendingRequestCode != -1 && pendingTrackIndex != -1 )
				{
					setSoundWithPermission( pendingRequestCode, pendingTrackIndex );
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the action codes passed by setSoundWithPermission, and 3 maps
		// to sound type 4. An empty grantResults array, as for an interrupted request, sets
		// nothing.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared after any result, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If the playlist is expandable...
		if( playlistExpandable )
		{
			AdManager.refresh();

			// Check the playlist state
			PlaylistStatus status = Radio257543_PlaylistManager.readStatus(this);

			if( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Check the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start; onStop resets both flags so the next start binds again.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent svc = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START",
				null, this, AudioService.class);

			// Set the player type
			svc.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);

			bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receiver to handle AudioService positions and commands
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set ringtone receiver
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Set playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257543.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls now in case the service was already connected.
		updatePlaybackUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the activity is being recreated for a configuration change; onPause resets it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// If this is a standard playlist then save it when stopping
		if (playlistExpandable)
		{
			if (!Radio257543_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			// The cache pass is cancelled because it reads activity fields that may change after
			// stop.
			cacheSyncTask.cancel(true);

			cacheSyncTask = null;
		}

		// Unbind from the service but don't stop it
		if (serviceBound)
		{
			unbindService(playerConnection);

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

		// Cached views are dropped so the next updates look them up again; trackTitleView being
		// null also makes updatePlaybackUi refresh the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position is stored on every pause, so restoreListPosition has a recent value.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// A fetch still running would deliver into a destroyed activity, so it is cancelled first.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);

			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only while a fetch is pending; onCreate uses its presence to detect that.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read from the live view only while dialog 2 is showing;
			// otherwise the last stored value is kept.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate( R.menu.radio_list_options_menu, menu );

		// When the share action is shown it is forced onto the toolbar with a share icon;
		// otherwise the item is removed.
		if (showShareAction)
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
		} else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// Captures the refresh item, then starts any animation that was requested before the
			// menu existed.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		} else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Managed dialogs are created once per id and reused by later showDialog calls until
	 * removeDialog. Dialog 3 is removed each time so the next request builds a fresh progress
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
			{
				// Custom view for displaying the track info
				LayoutInflater inflater = LayoutInflater.from(this);

				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Generate the dialog
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the track info task
						if( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );

							trackInfoTask = null;

							trackInfoItem = null;

							removeDialog( 3 );
						}
					}
				});

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Set the text of the title
				if (showingTrackInfo && trackInfoView != null)
				{
					// View resources
					TextView titleText;

					View artistHeading, artistLine;
					TextView artistText;

					View albumHeading, albumLine;
					TextView albumText;

					View yearHeading, yearLine;
					TextView yearText;

					View shoutcastHeading, shoutcastLine;
					TextView shoutcastText;

					View descriptionHeading, descriptionLine;
					TextView descriptionText;

					String text;

					// Title
					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						text = trackInfoTitle;

						if (text == null || text.length() == 0)
						{
							text = getString(R.string.track_has_no_title);
						}

						titleText.setText(text);
					}

					// Artist
					artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					text = trackInfoArtist;

					if (text != null && text.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(text);
							artistText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					// Album
					albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					text = trackInfoAlbum;

					if (text != null && text.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(text);
							albumText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					// Year
					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					text = trackInfoYear;

					if (text != null && text.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(text);
							yearText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					// Shoutcast
					shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					text = trackInfoShoutcast;

					if (text != null && text.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(text);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					// Description
					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					text = trackInfoDescription;

					if (text != null && text.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(text);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll is applied after the dialog has laid out
								// its content.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
			}

			break;

			case 3:
			{
				// Every show of dialog 3 starts a fetch, because this runs on each prepare. A null
				// item only posts removal of the progress dialog.
				final AudioItem item = trackInfoItem;

				// Launch the fetching task for the item
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Query the stream unless it matches the last failed stream URI
						if (differsFromLastHtml(item.uri))
						{
							trackInfoItem = item;

							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(StreamMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}
							};

							StreamInfoTask task = new StreamInfoTask(listener);

							trackInfoTask = task;

							task.execute(item.uri);
						} else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else
					{
						trackInfoItem = item;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};

						// Asset items are opened through the asset manager. The path is prefixed
						// by the playlist folder when one is set: folder "audio" with uri "a.mp3"
						// opens "audio/a.mp3".
						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

							trackInfoTask = task;

							try
							{
								String fileId = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								String fromUri = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileId : fileId;

								AssetFileDescriptor descriptor = getAssets().openFd(fromUri);

								task.execute(descriptor);
							} catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;

								// Clear the track info item
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);

											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}
						} else
						{
							// Other items are fetched from their URI by RemoteTrackInfoTask.
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);

							trackInfoTask = task;

							task.execute(item.uri);
						}
					}
				} else
				{
					// Remove the progress dialog
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		Playlist.RepeatMode playMode;
		Playlist.ShuffleMode shuffleMode;

		boolean handled = false;

		// The shuffle items leave handled false, so the superclass also receives them; the repeat
		// items count as handled only when a playlist exists.
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:

				shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode( shuffleMode, null );
				break;
			case R.id.shuffle_mode_off:

				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode( shuffleMode, null );
				break;
			case R.id.repeat_mode_off:

				playMode = Playlist.RepeatMode.OFF;

				if( playlist != null )
				{
					setRepeatMode( playMode, null );

					handled = true;
				}
				break;
			case R.id.repeat_mode_all:

				playMode = Playlist.RepeatMode.ALL_TRACKS;

				if( playlist != null )
				{
					setRepeatMode( playMode, null );

					handled = true;
				}
				break;
			case R.id.repeat_mode_single:

				playMode = Playlist.RepeatMode.ONE_TRACK;

				if( playlist != null )
				{
					setRepeatMode( playMode, null );

					handled = true;
				}
				break;
			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so the rebuilt list returns to
				// the same row.
				saveListPosition();

				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;
			case R.id.share:
			{
				String playingText = "";

				// With a service track, the share text is the service's now-playing text (unless
				// empty or no_track) plus the URI for remote items. Otherwise the playlist's
				// current item is formatted. The station name is the last fallback.
				if( audioService != null && audioService.hasTrack() )
				{
					String nowPlayingText = audioService.getNowPlayingText();

					if( nowPlayingText != null &&
						nowPlayingText.length() > 0 &&
						!nowPlayingText.equals( getString( R.string.no_track ) ) )
					{
						playingText = getString( R.string.listening_to, nowPlayingText );
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if( audioItem != null && audioItem.isRemote() )
					{
						if( playingText.length() > 0 )
						{
							playingText += " ";
						}

						playingText += audioItem.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					playingText = buildNowPlayingText( playlist.getCurrentItem() );
				}

				if( playingText.length() == 0 )
				{
					playingText = getString( R.string.listening_to, StationNames.getName( this, selectedIndex ) );
				}

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, playingText );

				startActivity( intent );

				handled = true;
			}

			break;
				case R.id.stop:
					{
						// Sends STOP when the service is known; the item counts as handled either
						// way.
						if( audioService != null )
						{
							Intent svc = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );

							startService( svc );
						}

						handled = true;
					}

					break;
		}

		return handled || super.onOptionsItemSelected( item );
	}
}
