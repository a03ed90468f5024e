/*
 * Shows a radio playlist screen and drives playback through a bound audio service. It builds the
 * track list from resource arrays or, when the list is expandable, has a playlist manager service
 * load, expand and save it as a JSON file and report back through local broadcasts. The list is
 * shown in a RecyclerView, and play, pause, stop, previous and next are sent to the service as
 * action intents; the service's broadcasts then update the buttons, title, time text and list
 * rows. onStart binds the service and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so live updates arrive only between those two calls. Row
 * context-menu choices such as ringtone, notification or alarm sound are held in
 * pendingRequestCode and pendingPosition until the write-settings and storage permission steps are
 * answered.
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

public class Radio257484 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
      
	//
	// Activity overrides
	// Methods are listed in alphabetical order
	//
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257484_activity_title);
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
	public String[] getParentClassNamesArray() {
		// Reads the parent class names from the activity_000_classes array resource, so the list
		// comes from resources and not from code.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		
		// Delegates to the shared static parentChecker with the key "material"; the result depends
		// only on that checker and this activity.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 50 is the one requestWriteSettingsPermission passes when it opens the
		// system write-settings page. resultCode is not consulted; canWriteSettings() is asked
		// again to learn whether access was actually granted.
		if (requestCode == 50) {
			
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				
				// pending request?
				if ((pendingRequestCode != -1) && (pendingPosition != -1)) {

					// Resumes the sound request recorded before the settings page opened.
					// setRingtoneWithPermission then handles the storage permission step, and the
					// pending pair is cleared once the sound is set or the storage request is
					// answered.
					setRingtoneWithPermission(pendingRequestCode, pendingPosition);
				}
			}
			else {
				
				// cancel any pending request

				pendingRequestCode = -1;
				// Access was refused, so dropping the pending pair keeps a later permission result
				// from replaying the old menu choice.
				pendingPosition = -1;
			}
		}
		
		// The superclass still receives every result, including code 50, after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the control-bar buttons by view id. Each handled branch returns early; an unknown
	 * id, a null view or a null audio service falls through and does nothing, so play, pause and
	 * stop are silently ignored until the service is bound.
	 */
	@Override
	public void onClick(View view) {
		
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				
				if (audioService != null) {
					
					// make sure we have a playlist to give the service
					audioService.setPlaylist(playlist);
					// Player type 3 is set on the service object and also sent as an intent extra
					// below, so both the field and the command agree on the player type.
					audioService.playerType = 3;

					// set up the intent to play
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					// make sure the service starts at the current index
					intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					
					intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
					
					// Playback starts through startService with a PLAY action intent instead of a
					// direct method call, so the service handles it as a normal command. The track
					// index extra falls back to 0 when there is no playlist.
					startService(intent);
					String activityName = this.getEventName();
					String activityTitle = this.getActivityTitleForAnalytics();
					
					return;
				}
			}
			else if (id == R.id.pause) {
				
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
					
					return;
				}
			}
			else if (id == R.id.stop) {
				
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
					
					return;
				}
			}
			else if (id == R.id.prev) {
				
				// isPlaylistPlaying() is true only when the service is bound and holds the same
				// playlist as this screen, so prev and next are sent to the service only in that
				// case.
				if (isPlaylistPlaying()) {
	
					startService(new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()));
				}
				else if (playlist != null) {

					// we aren't playing the playlist, so move the current track manually
					playlist.previous();

					// Without the service the current index moves locally, and the adapter is told
					// to redraw so the highlighted row follows the new index.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				
				return;
			}
			else if (id == R.id.next) {
				
				if (isPlaylistPlaying()) {

					startService(new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass()));
				}
				else if (playlist != null) {

					// we aren't playing the playlist, so move the current track manually
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				return;
			}
			else if (id == R.id.indicator_shuffle) {
				
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button behaves as
				// a two-state toggle even if some other stored mode is current.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
				return;
			}
			else if (id == R.id.indicator_repeat) {

				// A missing playlist or an unset repeat mode counts as OFF, so the first press
				// then selects ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null) && (playlist.repeatMode != null)
						? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				// Each press moves repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
				// ALL_TRACKS back to OFF, with a toast naming the new mode.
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

				return;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent = null;
		// The menu item id carries the row's playlist position, as added in
		// onCreateItemContextMenu, and the group id selects the action. An item id of -1 goes
		// straight to the superclass.
		int position = item.getItemId();
		
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		
		case 1:
			// Groups 1, 2 and 3 share one pattern. Without write-settings access the choice is
			// parked in the pending fields and the system settings page is offered; with access,
			// the storage permission step runs directly. The group number doubles as the request
			// code, which setRingtoneWithPermission and onRequestPermissionsResult map to the
			// ringtone, notification and alarm types.
			if (ringtoneAllowed) {
				
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
			}
			// Returns true even when the feature flag is off, so these groups never reach the
			// superclass.
			return true;
			
		case 2:
			if (notificationAllowed) {
				
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
			}
			return true;
			
		case 3:
			if (alarmAllowed) {
				
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
			}
			return true;
			
		case 4:
			if (shareTrackAllowed) {
				
				String text;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {

						// we share the same message as "menu_share"
						text = describeItem(trackItem);
						if (text.length() == 0) {
							// If the item description comes out empty, the share text names the
							// station for lastSelectedIndex instead.
							text = getString(R.string.listening_to, StationNames.getName(this, lastSelectedIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				// intent stays null on both error paths, so the send activity starts only when a
				// track was found and described.
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
			
		case 6:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					// The item is stored before dialog 3 is shown because onPrepareDialog reads
					// gettingTrackItem to choose and start the matching info task.
					gettingTrackItem = trackItem;
					Radio257484.this.showDialog(3);
				}
			}
			return true;
			
        // Download and then play. Only downloadable items that are not live streams qualify. A
        // PLAY intent for this row is wrapped in a PendingIntent and given to the cache service;
        // it carries the track index, player type 3, the playlist id, the manager action prefix,
        // the title and a second PendingIntent that loads the playlist JSON, so the receiving
        // service has what it needs to start this track.
        case 11:
            if (playlist != null) {
                AudioItem pdlItem = playlist.getItem(position);
                if ((pdlItem != null) && pdlItem.isDownloadable()
                        && !pdlItem.type.isLiveStream()) {

                    // autoplay after the download succeeds, we use a PendingIntent so
                    // the cache service can start playback
                    int playId = IdGenerator.next();

                    // playlist for download/play purposes
                    Playlist pdlPlaylist = playlist;

                    // title for prettier notifications
                    String pdlTitle = pdlItem.title;

                    // create the intent the service fires to play once the download is ready
                    Intent receiver = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class);
                    receiver.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);

                    // set the type and playlist if we know them
                    receiver.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
                    if (pdlPlaylist != null) {
                        receiver.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", pdlPlaylist.id);
                    }
                    receiver.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio257484_PlaylistManager.getActionPrefix());

                    // add the title, if we have one
                    if ((pdlTitle != null) && (!pdlTitle.isEmpty())) {
                        receiver.putExtra("com.welletec.biblia.nvi.emportugues.extra.TITLE",
                                pdlTitle);
                    }

                    // add the intent to the service to load the playlist if needed
                    Intent loadIntent = Radio257484_PlaylistManager.createLoadIntent(this, "Radio257484_playlist.json");
                    // Each PendingIntent gets a fresh request code from IdGenerator. Under the
                    // platform's PendingIntent matching, a shared code with flags 0 would return
                    // an existing PendingIntent with its old extras, so distinct codes keep each
                    // download's play and load intents separate.
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    receiver.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);

                    PendingIntent playPendingIntent = PendingIntent.getService(this, playId, receiver, 0);
                    if (playPendingIntent != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // travels as a DOWNLOAD intent with AUTOPLAY true and the same play
                        // PendingIntent, so both paths hand over identical autoplay data.
                        if (audioCacheService != null) {
                            audioCacheService.download(pdlItem.uri,
                                    false,
                                    true,
                                    playPendingIntent);
                        }
                        else {

                            // ask the cache service to do the download and start playing afterwards
                            Intent pdlIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            pdlIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", pdlItem.uri);

                            pdlIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true);

                            pdlIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(pdlIntent);
                        }

                        // log the event
                        String activityName = this.getEventName();
                        String activityTitle = this.getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;

        // Download only. The bound cache service's downloadDefault is used when available;
        // otherwise a DOWNLOAD intent with AUTOPLAY false is sent, with the same downloadable and
        // non-live checks as group 11.
        case 12:
            if (playlist != null) {
                AudioItem pdlItem = playlist.getItem(position);
                if ((pdlItem != null) && pdlItem.isDownloadable()
                        && !pdlItem.type.isLiveStream()) {

                    // download to the cache but don't autoplay

                    if (audioCacheService == null) {

                        // ask the cache service to do the download
                        Intent pdlIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        pdlIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", pdlItem.uri);
                        pdlIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false);

                        startService(pdlIntent);
                    }
                    else {
                        audioCacheService.downloadDefault(pdlItem.uri);
                    }
                }
            }
            return true;

        // Cancelling goes only through the bound cache service; without a binding this branch does
        // nothing and still reports the item as handled.
        case 13:
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem pdlItem = playlist.getItem(position);
                if (pdlItem != null) {
                    audioCacheService.cancelDownload(pdlItem.uri);
                }
            }
            return true;

        // Groups 14 and 15 both play the row's track through playTrack, the same path as a plain
        // row click.
        case 14:
        case 15:
            playTrack(position);

            String activityName = this.getEventName();
            String activityTitle = this.getActivityTitleForAnalytics();

            return true;

        // Pause is sent only when this playlist is the service's playlist and the row is its
        // current track, so choosing it on another row does nothing. Autoplay is switched off
        // first.
        case 16:
            if (audioService != null) {
                boolean isCurrent = false;
                if (playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                }

                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent playIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playIntent);
                }
            }
            return true;

        // Same rule as group 16 but with the STOP action: only the service's current track on this
        // same playlist is stopped.
        case 17:
            if (audioService != null) {

                boolean isCurrent = false;
                if (playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                }

                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            return true;

        // Resets the row's cached size to 0 in the cache service. If the row is the service's
        // current track on this playlist, playback is stopped first. The list is redrawn only when
        // a reset actually happened, which needs the cache service bound.
        case 18:
            if ((audioService != null) && (playlist != null)) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);

                boolean needsUpdate = false;

                if (isCurrent) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                    }

                    needsUpdate = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(position), 0);

                    needsUpdate = true;
                }

                if (needsUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        // Deletes the row's cached file: directly through the bound cache service, otherwise by a
        // DELETE intent carrying the item uri.
        case 19:
            if (playlist != null) {
                AudioItem pdlItem = playlist.getItem(position);
                if (pdlItem != null) {
                    if (audioCacheService == null) {
                        // ask the cache service to delete the download
                        Intent pdlIntent = new Intent("com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        pdlIntent.putExtra("com.welletec.biblia.nvi.emportugues.extra.FROM_URI", pdlItem.uri);

                        startService(pdlIntent);
                    }
                    else {
                        audioCacheService.deleteItem(pdlItem.uri);
                    }
                }
            }
            return true;
        }
		
		// Groups not handled above go to the superclass.
		return super.onContextItemSelected(item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Intent intent;
		boolean extracted;
		
		// The local broadcast manager must exist before onStart, which registers all three
		// receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio257484_activity_title);
	
		// find and attach the listeners to the play/pause/stop buttons so we get clicks


		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		// The control bar is a ViewStub filled with the radio_controls layout. setInflatedId(-1)
		// leaves the inflated root with its own id, and a failed inflate hides the stub.
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);

			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already cached, then wired to onClick; a layout
		// without one of them simply skips it.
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

		// The layout must contain R.id.recycler, since it is used right away without a null check;
		// setHasFixedSize lets the RecyclerView skip remeasuring itself when rows change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// trackInfoWasShowing also becomes true when a track-info fetch was in progress at save
		// time, marked by a saved GettingTrackInfo item; this later forces maxAge 0 when loading
		// the playlist.
		boolean trackInfoWasShowing = false;
		if (savedInstanceState != null) {

			trackInfoWasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				trackInfoWasShowing = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored status text is pushed into the title view at once, so the control bar
			// shows it before onStart binds the service.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// the launcher may ask us to start playing a track automatically
		intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack absent or -1 means no automatic playback; refreshList and
			// onServiceConnected check and consume this value.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// If the manager is already loading or expanding, its broadcast will deliver the list, so
		// nothing is built here. On a fresh start only the expandable flag is recomputed, and the
		// refresh spinner is shown while an expansion runs.
		extracted = Radio257484_PlaylistManager.isLoadingOrExpanding(this);
		if (!extracted) {
			
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257484_track_types,
					R.array.Radio257484_track_files);
			
			if (playlistExpandable) {
				
				refreshNeeded = true;
				
				// a saved playlist may only be reused when no track info was being shown
				boolean canAutoplay = !(showingTrackInfo || trackInfoWasShowing);
				// 24 × 60 × 60 × 1000 is 86,400,000 ms, one day, so a saved playlist up to a day
				// old may be loaded. While track info is showing or was being fetched, 0 is passed
				// instead.
				long maxAge = canAutoplay ? (24L * 60L * 60L * 1000L) : 0L;
				loadPlaylist(maxAge);
			}
			else {
				// Non-expandable playlists are built here synchronously from the four resource
				// arrays and shown at once, with repeat OFF and the stored shuffle mode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio257484/radio_playlist_1544";
				Playlist.PlaylistExpander tracks = expander.withResources(this,
							R.array.Radio257484_track_files,
							R.array.Radio257484_track_titles,
							R.array.Radio257484_track_descriptions,
							R.array.Radio257484_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				
				refreshList();
			}
		}
		else {
			
			if (savedInstanceState == null) {

				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257484_track_types,
						R.array.Radio257484_track_files);
			}
			
			if (Radio257484_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColor to take the colour from the toolbar theme.
		applyToolbarColor(-1);
	}
	
	/**
	 * Dialog 2 is the track-info view and dialog 3 an indeterminate progress shown while the info
	 * is fetched; other ids go to the superclass. Managed dialogs are created once here and filled
	 * each time in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		switch (id) {
			
		case 2:
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its text
			// views and scroll view later.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so the saved state no
							// longer reports the dialog and onCreate's playlist age rule returns
							// to the one-day limit.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
			
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the running info task and removes
					// dialog 3, so it is rebuilt and prepared again next time. When no task
					// exists, nothing is cleared.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						Radio257484.this.removeDialog(3);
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
		// The share item is pinned to the toolbar with its icon when sharing is allowed and
		// removed from the menu otherwise.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuAllowed) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only when the playlist can be re-expanded. If an expansion
		// started before this menu existed, showRefreshAction set progressWhenReady, and the
		// spinner is attached now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	public void onDestroy() {
		
		// Cancels any running track-info task so its result is not delivered to a destroyed
		// activity, and drops the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean isHandled = false;
		
		switch (item.getItemId()) {
		
		// This item always answers with the no-current-track toast in this class.
		case R.id.goto_current_track:
			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			isHandled = true;
			break;

		case R.id.refresh:
			// Refresh saves the scroll position first so refreshList can restore it once the
			// expanded list arrives.
			saveListPosition();

			expandPlaylist();

			String activityName = this.getEventName();
			String activityTitle = this.getActivityTitleForAnalytics();

			isHandled = true;
			break;

		// The repeat menu items set the mode without a toast (null message) and only count as
		// handled when a playlist exists.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;

		case R.id.share:
			String text = "";
			// Prefers what the service reports as now playing. The no_track placeholder is
			// skipped, and for remote items the uri is appended after a space, giving the
			// listening_to text followed by " " and the uri.
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				
				// add the track address if it is an online track
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					
					text += currentItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				// Without a loaded track in the service, the playlist's current item is described
				// instead; index -1 means no track is selected.
				text = describeItem(playlist.getCurrentItem());
			}
			
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames.getName(this, lastSelectedIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			isHandled = true;
			break;

		// The shuffle items leave isHandled false, so after the mode is set the superclass also
		// receives the selection.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

			
		case R.id.stop:
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stop);
			}

			isHandled = true;
			break;

		default:
			break;
		}
		

		return isHandled ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the first fully visible row, the playback state and the current track on every
		// pause. retainingInstance is reset here and set again by
		// onRetainCustomNonConfigurationInstance.
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it copies the trackInfo fields into
	 * the view; for dialog 3 it starts the fetch whose listener later calls showTrackInfo, which
	 * swaps dialog 3 for dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// A null or empty title shows the track_has_no_title string instead.
					String s = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
					tv.setText(s);
				}
					
				// Each optional section (artist, album, year, stream status, description) follows
				// one rule: a non-empty value shows its heading, divider line and text; null or
				// empty hides all three.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the description text has been
							// laid out. trackInfoScrollY comes from saved state and is reset to 0
							// by showTrackInfo.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem trackItem = gettingTrackItem;
			if (trackItem != null) {
				// Live streams are queried with StreamInfoTask only when the uri differs from
				// lastFailedStreamUri; a uri equal to it gets StreamMetadata.empty() at once,
				// without a request.
				if (trackItem.type.isLiveStream()) {
					
					// live stream: ask the stream for its now playing info
					if (isNewErrorHtml(trackItem.uri)) {

						gettingTrackItem = trackItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							
							@Override
							public void onTrackInfo(StreamMetadata streamMetadata) {
								
								showTrackInfo(trackItem, streamMetadata);
							}
							
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						// The task is stored in trackInfoTask so cancelling the progress dialog or
						// destroying the activity can cancel it.
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {
								trackItem.uri
						});
					}
					else {
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				}
				else {
					
					// internet file or asset
					gettingTrackItem = trackItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						
						@Override
						public void onTrackInfo(StreamMetadata metadata) {
							
							showTrackInfo(trackItem, metadata);
						}
					};
					// Assets are opened here, on the calling thread, to get a file descriptor for
					// AssetTrackInfoTask; other non-stream items are fetched by uri with
					// RemoteTrackInfoTask.
					if (trackItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							
							// create the path by including the playlist folder (if one was given)
							String assetPath = trackItem.uri;
							// The asset path is prefixed with the playlist folder when one is set:
							// folder "audio" and uri "a.mp3" open "audio/a.mp3". A dialog restored
							// before the playlist has loaded has no playlist, and the uri is used alone.
							String playlistFolder = (playlist != null) ? playlist.folder : null;
							if ((playlistFolder != null) && !"".equals(playlistFolder)) {
								assetPath = playlistFolder + "/" + assetPath;
							}
							
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e) {
							// If the asset cannot be opened, the dialog still moves on:
							// showTrackInfo is posted with null metadata, which setTrackInfo
							// treats like empty metadata and fills from the item alone.
							e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (Radio257484.this.handler != null) {
                                Radio257484.this.handler.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
						}
					}
					else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {
								trackItem.uri
						});
					}
				}
			}
			else {
				
				// nothing to get info for, so close the progress dialog
				if (Radio257484.this.handler != null) {
					// Removing the dialog is posted instead of done inside onPrepareDialog, which
					// runs while the dialog is being shown.
					Radio257484.this.handler.post(new Runnable() {
						
						@Override
						public void run() {
							Radio257484.this.removeDialog(3);
						}
					});
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		// Codes 1 to 3 are the storage requests made by setRingtoneWithPermission with the menu
		// group as code. On a grant the sound is set for pendingPosition; on refusal nothing
		// happens. The pending pair is cleared afterwards in every case, including codes passed to
		// the superclass.
		switch (requestCode) {
		
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				
				// the user just gave us permission to write out to the file system
				setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				
				// the user just gave us permission to write out to the file system
				setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				
				// the user just gave us permission to write out to the file system
				setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// cancel any pending request
		pendingRequestCode = -1;
		pendingPosition = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are reconciled. An EXPANDED status starts a new expansion and
		// returns; a SAVED one reloads the JSON if it is under a day old (86,400,000 ms); any
		// other status changes nothing.
		if (playlistExpandable) {
			
			AdManager.refresh();
			PlaylistStatus status = Radio257484_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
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
		
		// Marks a restart for a configuration change; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		// Saves what onCreate needs to rebuild the dialogs and controls: a pending info fetch as a
		// parcelable AudioItem, the dialog text fields and scroll offset, the refresh-spinner
		// flags and the control-bar status text. The scroll offset is written only while the
		// dialog is showing; otherwise onCreate reads it as 0.
		super.onSaveInstanceState(savedInstanceState);
		
		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// playerMode is read from preferences again on every start.
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// serviceBound and bindPending together keep onStart from binding twice: bindPending
		// covers the gap before onServiceConnected sets serviceBound.
		if (!serviceBound && !bindPending) {
			
			bindPending = true;
			
			Intent service = new Intent("com.welletec.biblia.nvi.emportugues.audio.action.START",
					null,
					this,
					AudioService.class);
			service.putExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3);
			
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 3 travel on the binding intent.
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and nulls it, keeping registration paired across start and stop cycles.
		if (audioReceiver == null) {

			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED");
			
			filter.addAction("com.welletec.biblia.nvi.emportugues.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			
			IntentFilter filter = new IntentFilter("com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			
			filter.addAction("com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls at once from an already bound service; with no service yet this
		// does nothing, and onServiceConnected repeats it.
		updatePlaybackUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, so two requests do not write the same JSON file at once.
		if (playlistExpandable) {
			if (!Radio257484_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again; audioService keeps its
		// reference until onDestroy.
		if (serviceBound) {
			unbindService(audioServiceConnection);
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

		// The cached title view and seek bar are dropped and looked up again on next use;
		// hideRefreshAction also clears progressWhenReady.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		
		// -1 means no swatch colour, and then only the text colour is applied; a real colour also
		// tints the control bar background.
		if (primaryColor != -1) {
			toolbarSwatchColor = primaryColor;
        
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		
		applyToolbarColor(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    //  RecyclerView controller methods

    // recyclerView listens for track selected actions
    @Override
    public void onItemClick(int position) {

        // this means they clicked somewhere in the list but not on a track
        if (position < 0) {
            return;
        }

        // A row click plays that track at once through playTrack.
        playTrack(position);

        String activityName = this.getEventName();
        String activityTitle = this.getActivityTitleForAnalytics();
    }


    // recyclerView listens for create context menu actions
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Entries are added with the action as group id and the row position as item id, which is
        // exactly what onContextItemSelected decodes. The track-info entry (group 6) appears only
        // when the row has an item.
        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // ringtone options only make sense on devices with telephony
            if (ringtoneAllowed && hasTelephony()) {
                // hasTelephony() is also true when no TelephonyManager is available, so the
                // ringtone entry shows in that case too.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	//
	// private helpers
	//

	// builds the "listening to" text for an item, including its details and address
	private String describeItem(AudioItem item) {
		// Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)"; album "B" alone
		// gives "Song (B)"; year alone gives "Song (1999)". With no title the uri alone is used,
		// and with neither the text is empty before being wrapped in listening_to.
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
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
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// title cannot be empty here, since it was checked above and details only lengthen
				// it, so remote items always get a space before the uri.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is held. If a rationale should
	 * be shown, a dialog asks first and only OK issues the system request; otherwise the request
	 * is made directly. In both cases the pending pair stays set for onRequestPermissionsResult.
	 * With the permission already held, the sound is set at once and the pending pair cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingPosition = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio257484.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
							return;
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
		// nothing but still clears the pending state.
		switch (requestCode) {
		case 1:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager to load the JSON file if it is no older than maxAge ms. The answer
	 * arrives later as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.action.LOAD",
				null, this, Radio257484_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
				"Radio257484_playlist.json");
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called by the info-task listeners and the asset error path. The task fields are cleared at
	 * once, while all dialog work is posted to the handler created with the activity; dialog 3 is
	 * removed before dialog 2 is shown with the new texts.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Radio257484.this.removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio257484.this.showDialog(2);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, which may be a different
	 * object, and stores its name under PLAYLIST_MODE so getPlaylistMode returns it next time.
	 * commit() writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its own setRepeatMode, this playlist through its field,
	 * and the name is stored under REPEAT_MODE; the toast shows only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// fills the track info dialog texts from the item and any stream metadata
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// With metadata, the title gains the stream's song title after a blank line, and the
		// status text lists online or offline, current and unique listeners, peak, max and
		// bitrate, one per line. The comparison with StreamMetadata.empty() is by reference, so
		// null or that returned object takes the plain path. Artist, album and year are always
		// cleared, and the description comes from the item.
		String shoutcastText;
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle()
					: item.title;
			// A non-zero metadata.status reads as online, zero as offline.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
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

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when playing and this playlist is the service's; otherwise Play shows, so
	 * when both buttons exist exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the path the service
	 * gives for it exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastFailedStreamUri.
	 */
	private boolean isNewErrorHtml(String html) {
		return (html != null) && !html.equals(lastFailedStreamUri);
	}

	/**
	 * Parks the request, then explains it in a dialog. OK opens the system write-settings page for
	 * this package with request code 50, whose result onActivityResult turns back into
	 * setRingtoneWithPermission. Cancel, any other button or dismissing the dialog clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingPosition = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.welletec.biblia.nvi.emportugues"));
					Radio257484.this.startActivityForResult(intent, 50);
					return;
				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	// carries the current track and player state over to a new playlist and hands it to the service
	private void copyState(Playlist newPlaylist) {
		// Moves the service onto the new playlist. If the service's list matches this.playlist,
		// only the playback state is copied. Otherwise the service's list must be isSameAs the new
		// one or the method returns untouched; then its current index is carried over, or, if that
		// slot no longer holds the playing item, the item is looked up in the new list by object
		// and then by uri. For example, index 4 holding another item leads to indexOf; -1 leaves
		// the new list's index unchanged.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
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
	 * One Toast is reused, so quick mode changes replace the text instead of queueing several
	 * toasts.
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

	/**
	 * -1 takes the primary colour of the toolbar theme; if the theme attribute resolves to 0,
	 * toolbarColor keeps its previous value. The accent colour is derived from it, and
	 * toolbarColor tints the play, pause and stop icons and the title and time text.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				toolbarColor = color;
			}
		}
		else {
			toolbarColor = color;
		}
		toolbarAccentColor = toolbarColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid position, item not a live
	 * stream, and telephony for ringtones. Each failure shows its own toast and returns. On
	 * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsSound(int position, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist to position, then, only when the adapter has an item there and the
	 * service is bound, hands the playlist to the service and sends a PLAY intent for that index.
	 * If the binding has meanwhile dropped, the same intent is used to bind again and the UI
	 * refresh waits for onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (((adapter != null) ? (AudioItem) adapter.getItem(position) : null) != null && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi look it up again and set the
			// new now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText always holds the last text set, even when no title view exists, so it is kept in
	 * saved state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types have names here; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist with this screen's id and modes but no resource arrays attached, hands it
	 * to the manager through setCurrentPlaylist, then asks the manager to fill it from the four
	 * arrays and save it to the JSON file afterwards. The spinner shows until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio257484_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio257484/radio_playlist_1544";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio257484_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257484_track_files);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257484_track_titles);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257484_track_descriptions);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257484_track_types);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
				"Radio257484_playlist.json");
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, then restores the
	 * saved scroll row. An explicit autoPlayTrack is consumed on the first pass with both playlist
	 * and service present; otherwise autoPlayPending plays track 0 under the same condition.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio257484));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// Evaluated as stopped or (paused and not the same playlist), so a service paused
				// on this same playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored name wins; valueOf throws if the stored text is not a ShuffleMode name. Without a
	 * stored value the current playlist and then the service supply the mode, and SEQUENTIAL is
	 * the last default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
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

	/**
	 * The stored row index defaults to 0, so a first visit starts at the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// that case is stored as row 0.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * True when the service is bound and its playlist isSameAs this one, whatever the playback
	 * state.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API level M, writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * True when the phone type is anything but NONE, or when the telephony service is unavailable.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Swaps the refresh item for an indeterminate progress view. If onCreateOptionsMenu has not
	 * run yet, progressWhenReady records that the spinner should be attached once the item exists.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		}
		else {
			// the menu isn't ready yet, so show progress once it is
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless this playlist is the service's. The title is set only when the title
	 * view is not cached, the time shows the service position or 0:00 for -1, and while playing
	 * progressUpdater is started one second later on the time view.
	 */
	void updatePlaybackUi() {
		if ((audioService != null) && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist object is handed over through the manager's static setCurrentPlaylist, not the
	 * intent; only the file name travels as an extra.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.action.SAVE",
				null, this, Radio257484_PlaylistManager.class);
		intent.putExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
				"Radio257484_playlist.json");
		Radio257484_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//
	// internal classes (last)
	//

	//
	// Broadcast receivers
	//
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
		}
    }
	
	/**
	 * Acts on service broadcasts only while this screen's playlist is the service's; all others
	 * are dropped. STATE_CHANGED updates buttons, seek bar, time and blinker and redraws the list;
	 * POSITION_CHANGED updates the time text; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 * TRACK_CHANGED matches no branch.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			
			if ("com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals(action)) {
				
				String state = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.STATE");

				int type = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
				// each STATE_CHANGED broadcast must carry it.
				switch (AudioService.PlaybackState.valueOf(state)) {
				
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
					
					// stop blinking the time view and make sure it is visible
					if ((titleBlinker != null) && (currentTimeView != null)) {
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					// set the play time text view (independent of any seek bar)
					setTimeText("0:00");

					break;
					
				case Stopped:

					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					// set the play time text view (independent of any seek bar)
					setTimeText("0:00");

					// show the play button
					updatePlayPauseButtons(false);
					
					// stop blinking the time view and make sure it is visible
					if ((titleBlinker != null) && (currentTimeView != null)) {
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// When stopped, the title is cleared unless it already reads the no_track
					// string.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					
				case Playing:
					updatePlaybackUi();
					
					updatePlayPauseButtons(true);
					
					// stop blinking the time view and make sure it is visible
					if ((titleBlinker != null) && (currentTimeView != null)) {
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
					
				// The blinker keeps toggling the time view's visibility until a later Preparing,
				// Playing or Stopped state stops it.
				case Paused:
					
					updatePlayPauseButtons(false);
					
					// blink the time view while paused
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;

				default:
					break;
				}

				// The list is redrawn after every state change so the row indicators follow
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION",
                            0);
                    setTimeText(TimeFormatter.format(position));
                }
			}
			else if ("com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT");

				// Null or empty text becomes the no_track string. While the service is stopped, a
				// non-empty text is replaced by "" unless the current title already reads
				// no_track.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {

					// while stopped, clear the title unless it shows "no track"
					if ((statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if (!"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals(action)
					&& "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}
	
	/**
	 * Handles manager results. LOADED and EXPANDED both adopt the manager's current playlist,
	 * reset repeat to OFF, keep the stored shuffle mode, copy the service state over and redraw;
	 * LOADED also saves the list again and refreshes the controls, and EXPANDED hides the spinner.
	 * NOT_LOADED starts an expansion instead, and an ERROR with status ERROR_EXPANDING hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// isPlaying ends up true when the service is bound and has no playlist or already
				// holds this one; it decides below whether the service is pointed at the new list.
				boolean isPlaying = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					isPlaying = false;
				}
				
				Playlist.RepeatMode prevRepeat = Playlist.RepeatMode.OFF;
				
				Playlist.ShuffleMode prevShuffle = getPlaylistMode();
				
				Playlist newList = Radio257484_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					
					playlist = newList;
					playlist.repeatMode = prevRepeat;
					playlist.shuffleMode = prevShuffle;

					// carry the current track and state over to the new list
					copyState(playlist);

					refreshList();
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();

					if ((audioService != null) && isPlaylistPlaying() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {

						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
				return;
			}
			if ("com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				boolean isPlaying = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					isPlaying = false;
				}
				
				Playlist.RepeatMode prevRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode prevShuffle = getPlaylistMode();
				Playlist newList = Radio257484_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					
					playlist = newList;
					playlist.repeatMode = prevRepeat;
					playlist.shuffleMode = prevShuffle;
					
					// carry the current track and state over to the new list
					copyState(playlist);

					refreshList();
					
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				hideRefreshAction();
				return;
			}
			if (!"com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.welletec.biblia.nvi.emportugues.Radio257484.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS");
				if (status != null) {
					
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {

					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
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

    //
    // Async tasks
    //

    // brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; every playlist, cache and player read in doInBackground goes
         * through this reference.
         */
        Radio257484 activity;

        /**
         * Walks the playlist in the background and reconciles each cached entry: a flagged entry
         * whose file is gone, or whose storage is unmounted, is unflagged; a DOWNLOADED one is
         * flagged if its file exists, else reset to NONE. With the audio service bound it also
         * restarts QUEUED downloads when online, turns stale PLAYING or STREAMING marks into
         * STOPPED, and sets the current track's state from the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean didUpdate = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {

                // Storage and network state are read once for the whole pass, not once per item.
                boolean storageMounted = isExternalStorageMounted();
                boolean isNetworkConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item for the row comparisons below.
                    AudioItem current = isCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    didUpdate = false;

                    // The loop ends early once the task is cancelled; onStop cancels cacheTask.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        boolean isCurrentTrack = item.isSameAs(current);
                        if (activity.audioCacheService.isCached(key)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.flagged) {
                                // An enabled entry is disabled when storageMounted is false
                                // or its cached file is missing.
                                if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    didUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                didUpdate = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            if (isNetworkConnected
                                    && (state == CacheItem.CacheState.QUEUED)) {

                                // Only downloadable, non-live items are queued again.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!isCurrent || !isCurrentTrack)) {

                                // the cache thinks the track is playing but the player doesn't
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                didUpdate = true;
                            }
                        }

                        // the current track's cache state follows the player state
                        if (isCurrent && isCurrentTrack) {

                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                cacheState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            }
                            else {
                                // A current track that is neither playing nor paused keeps
                                // whatever state the checks above left.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(key,
                                    cacheState);
                            didUpdate = true;
                        }
                    }
                }
                else {
                    int trackCount = activity.playlist.size();
                    didUpdate = false;

                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        if (activity.audioCacheService.isCached(key)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.flagged) {
                                if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(key, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            didUpdate = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return didUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a pass that was not cancelled and changed something.
            Boolean updated = (Boolean) result;
            if (!isCancelled() &&
                    updated &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
	
	//
	// static final members (last)
	//

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //
    // private members (last)
    //
    private static boolean pendingFlag = true;
    /**
     * Last swatch colour other than -1, used as the control bar background.
     */
    private int toolbarSwatchColor;

    private String statusText;

    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and row position of a sound request waiting
     * for a permission answer; -1 in both means none.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * On connect, takes the service from the binder's reference, refreshes the controls and
     * restarts the blinker if paused. If the service holds a non-empty playlist that isSameAs this
     * one, this screen adopts the service's object so both share one current index; if it holds
     * none or an empty one, this screen's list is handed over. Pending autoplay then runs, the
     * explicit track first.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlaylistPlaying()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {

                        // use the service's copy so both share the current track
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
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

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset; audioService keeps its reference.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Feature flags for the context-menu sound entries and the share options; all start false in
     * this class.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareTrackAllowed = false;
    private boolean shareMenuAllowed = false;
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Null whenever the options menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    /**
     * The track-info fields have package access and are filled by setTrackInfo, read by
     * onPrepareDialog and written to saved state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * volatile, so a value written on another thread is seen by the thread that reads it.
     */
    volatile String lastFailedStreamUri;
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The list shown in the RecyclerView; after onServiceConnected adopts the service's copy, it
     * is the same object the service plays.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to StationNames for the share fallback text; starts at -1.
     */
    int lastSelectedIndex = -1;

	//
	// UI vars
	//

	private ImageButton playButton, pauseButton, stopButton;
	protected RecyclerView recyclerView;

    // updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Reads the service position on each run. While playing it reposts itself a second
            // later on the seek bar, or on the time view when there is no seek bar, so the chain
            // ends once playback stops.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {

                    // update the seekbar...
                    seekBar.setProgress(position);

                    // ...and then the time text views
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                }
                else {
                    seekBar.setProgress(position);

                    String text = "0:00";
                    setTimeText(text);
                }

                // if we're playing, start the progress timer again
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }

            // no seek bar: just update the time text views
            int position = audioService.getPosition();
            if (position != -1) {
                String text = TimeFormatter.format(position);
                setTimeText(text);
            }
            else {
                String text = "0:00";
                setTimeText(text);
            }

            // if we're playing, restart the timer
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private CacheListener cacheListener;
    private SeekBar seekBar;

    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheTask;
    private TextView currentTimeView;

    private TextView trackTitleView;

    // toggles the time view's visibility on each tick
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips titleBlinkOn, alternating the time view between VISIBLE and
            // INVISIBLE.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

	//
	// settings
	//

	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Shared by showToast and created on its first use.
	 */
	private Toast toast = null;

	private int toolbarColor = -536870913, toolbarAccentColor = -536870913;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private boolean cacheBound;

    private boolean titleBlinkOn = false;

    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the cache service from the binder, then sets audio_cache.dat as its current
            // file and calls loadIfNotMissing with Radio257484_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio257484_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnection clears the cache listener along with the bound flag.
            cacheBound = false;
            cacheListener = null;
        }
    };
}
