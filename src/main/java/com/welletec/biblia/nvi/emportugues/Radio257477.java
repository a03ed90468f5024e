/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls that drive a bound
 * AudioService, and offers per-track actions for sharing, track info, downloads and setting a
 * track as ringtone, notification or alarm sound. The playlist is either built directly from
 * compiled-in resource arrays or, when those need expanding, requested from
 * Radio257477_PlaylistManager, which replies through local broadcasts that PlaylistManagerReceiver
 * turns into the current playlist and hands to the service. onStart binds the audio service and
 * registers the receivers; onStop unregisters them, unbinds and saves the playlist. The service
 * connection callback reconciles the activity's playlist with the one the service already holds.
 * Player broadcasts are applied only while the service plays this playlist, and the track info
 * dialog is filled by background tasks whose results are posted back through a Handler.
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

/**
 * Activity to play and download audio tracks.
 */
public class Radio257477 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    // Parent checker used by isParentReachable()
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    // Background color for the control panel
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved under
     * "StatusText" and restored in onCreate; the Stopped and now-playing handlers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
     * between onStop and the next connection; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache connection is established; when it is null, the download and delete
     * actions fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them, so broadcasts stay inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    // Task that syncs the cache status of the playlist items with the cache service
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    int trackInfoScrollY;       // to restore scroll position
    /**
     * The trackInfo* strings are filled by setTrackInfo, read by onPrepareDialog when dialog 2 is
     * shown, and saved and restored with the instance state so the dialog can be rebuilt with the
     * same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose track info is being fetched
    AudioItem pendingItem;
    // Task that is getting track info
    TrackInfoTask pendingTask;
    /**
     * Restored from and saved under the "LastBad7Html" key; a live stream whose uri equals this
     * value skips the stream metadata query in onPrepareDialog. Being volatile, a write on one
     * thread is seen by reads on any other thread.
     */
    volatile String lastFailedStreamUri;

    /**
     * True when Playlist.isExpandable reports that the resource tracks need the playlist manager;
     * it selects loading over building in onCreate, enables the reload in onRestart and the save
     * in onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshPlaylistView that runs with both a
     * playlist and a service plays track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when enableRefreshAction ran before the options menu existed; onCreateOptionsMenu
     * replays the progress once the refresh item is found, and the flag is saved with the instance
     * state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and saved with the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;   // true if track info dialog is visible
    private Playlist playlist;
    private CacheListener downloadTask;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView stationTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to StationNames.getName to build the fallback share text when no track label could be
     * built.
     */
    int stationIndex = -1;
    /**
     * permissionRequestCode and permissionTrackIndex remember a pending sound request across the
     * permission dialog, the system permission request and the write settings screen; the codes
     * are 1 ringtone, 2 notification and 3 alarm, and both go back to -1 on cancel, denial or
     * completion.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColors whenever a color is passed in or the toolbar theme resolves;
     * otherwise this starting value is what the control icons are tinted with.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Prevents onStart from issuing a second bindService while a binding started by onStart or
     * playTrack is still pending; onStop resets it together with serviceBound.
     */
    private boolean serviceBinding = false;  // true if the service binding is in progress
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareAsAction = false;
    /**
     * Flipped on every blink tick so the time label alternates between hidden and shown.
     */
    private boolean textBlinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 when none; consumed and reset by
     * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;     // track index to auto-play

    /**
     * Defines callbacks for audio service binding.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service instance from the binder's serviceRef, refreshes the controls and
        // starts the blinking label if this playlist is paused. It then reconciles playlists: a
        // non-empty service playlist that is the same as ours replaces our instance so both share
        // one object; an empty or missing one receives ours; a different one is left alone.
        // Finally any pending auto-play is started.
        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();

            serviceBound = true;

            syncPlayerUi();

            if ( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }

            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    // Adopting the service's own instance keeps the current index and playback
                    // state that the service updates visible to this activity and its adapter.
                    if ( playlist.isSameAs( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        // Player type 3 is the value this activity passes everywhere it talks to
                        // the service, including the PLAYER_TYPE extras.
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                } else {
                    // The audio service has no playlist, so give it this one
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }

                // Start auto-play after list is initialized
                if ( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if ( autoPlayPending ) {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected( ComponentName arg0 ) {
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // Called once the cache service is bound; it selects the cache file name and then
            // loads the activity's own cache data if that file exists.
            cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentFile( "audio_cache.dat" );
            cacheService.loadIfNotMissing( "Radio257477_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 ) {
            cacheBound = false;
            // The download listener is dropped because it belongs to the lost service connection.
            downloadTask = null;
        }
    };

    /**
     * Blinks the time label while playback is paused.
     */
    private Blinker blinkHelper = new Blinker( new Runnable() {
        // Each tick shows or hides the label according to textBlinkState and then flips it, so the
        // first tick after start hides the label; stopBlinking forces it visible again.
        @Override
        public void run() {
            if ( timeCurrentView != null ) {
                timeCurrentView.setVisibility( textBlinkState ? View.VISIBLE : View.INVISIBLE );
                textBlinkState = !textBlinkState;
            }
        }
    } );

    /**
     * Updates the progress bar from the audio service.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the player position and shows it on the seek bar and the time label, with -1
        // meaning no position and shown as "0:00". It reposts itself every 1000 ms only while the
        // service reports playing, so the loop ends by itself on pause or stop and is restarted by
        // syncPlayerUi.
        @Override
        public void run() {
            if ( audioService != null ) {
                if ( progressBar != null ) {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        progressBar.setProgress( position );
                        setTimeText( formatTime( position ) );
                    } else {
                        progressBar.setProgress( position );
                        setTimeText( "0:00" );
                    }

                    // Continue event loop if player is playing
                    if ( audioService.isPlaying() ) {
                        // Posting through the view keeps the callback on the UI thread and ties it
                        // to that view's message queue.
                        progressBar.postDelayed( progressUpdater, 1000 );
                    }
                    return;
                }

                // No progress bar, update text only
                int position = audioService.getPosition();
                if ( position != -1 ) {
                    setTimeText( formatTime( position ) );
                } else {
                    setTimeText( "0:00" );
                }

                if ( audioService.isPlaying() ) {
                    timeCurrentView.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };

    /**
     * Returns the share text for a track.
     *
     * @param item metadata for a station
     * @return "listening to" text with the station name, details and link
     */
    private String buildTrackLabel( AudioItem item ) {

        // Builds "title (artist, album, year)" with only the non-empty parts, then appends the uri
        // for remote items. Example: title "Hymn", artist "Choir", empty album, year "Y" gives
        // "Hymn (Choir, Y)"; with no title the uri alone is used, and a null item gives an empty
        // string. The result is always wrapped in the listening_to format string.
        String text = "";

        if ( item != null ) {
            if ( item.title != null && item.title.length() > 0 ) {
                text = item.title;
                boolean hasArtist = ( item.artist != null && item.artist.length() > 0 );
                boolean hasAlbum = ( item.album != null && item.album.length() > 0 );
                boolean hasYear = ( item.year != null && item.year.length() > 0 );
                if ( hasArtist || hasAlbum || hasYear ) {
                    text += " (";
                    if ( hasArtist ) {
                        text += item.artist;
                        if ( hasAlbum ) {
                            text += ", " + item.album;
                        }
                        if ( hasYear ) {
                            text += ", " + item.year;
                        }
                    } else if ( hasAlbum ) {
                        text += item.album;
                        if ( hasYear ) {
                            text += ", " + item.year;
                        }
                    } else if ( hasYear ) {
                        text += item.year;
                    }
                    text += ")";
                }

                // Tack on the link
                if ( item.isRemote() ) {
                    if ( text.length() > 0 ) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if ( item.uri != null && item.uri.length() > 0 ) {
                    text = item.uri;
                }
            }
        }
        return getString( R.string.listening_to, text );
    }

    /**
     * Checks the storage permission, then sets the sound, or requests the permission first.
     */
    private void requestSoundPermissionAndSet( int requestCode, int trackIndex ) {
        // The request is stored first so the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can resume it. Without the storage permission it either explains and
        // then asks, or asks directly with the same code; the answer arrives in
        // onRequestPermissionsResult. With the permission already granted it sets the sound at
        // once and clears the stored request.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if ( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED ) {
            // The rationale dialog is shown only when the system reports that the user declined
            // before; its OK button repeats the request with the stored code, and cancel or back
            // clears the stored request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) ) {
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                if ( which == DialogInterface.BUTTON_POSITIVE ) {
                                    ActivityCompat.requestPermissions( Radio257477.this,
                                            new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode );
                                } else {
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        } );
                return;
            }
            ActivityCompat.requestPermissions( this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode );
            return;
        }
        // The request codes match the context menu group ids: 1 ringtone, 2 notification sound, 3
        // alarm sound; any other code sets nothing.
        switch ( requestCode ) {
            case 1:
                setSoundFromItem( trackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
            case 2:
                setSoundFromItem( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3:
                setSoundFromItem( trackIndex, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Starts loading the saved playlist.
     */
    private void startPlaylistLoad( long maxAgeMillisecs ) {
        // Asks the playlist manager service to load the saved playlist file; the answer comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver. The caller passes the maximum age in milliseconds, such as
        // 86400000 = 24 × 60 × 60 × 1000.
        Intent serviceIntent = new Intent( "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.action.LOAD",
                null, this, Radio257477_PlaylistManager.class );
        serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257477_playlist.json" );
        serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs );
        startService( serviceIntent );
    }

    /**
     * Removes the progress dialog and shows the track info dialog.
     */
    void showTrackInfo( final AudioItem item, final StreamMetadata metadata ) {
        // The pending task and item are cleared first so onSaveInstanceState no longer saves an
        // item whose info has arrived. The dialog work is posted to the Handler so it runs on the
        // UI thread: the waiting dialog 3 is removed, the fields are filled, the scroll is reset
        // to the top and dialog 2 is shown.
        pendingTask = null;
        pendingItem = null;
        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog( 3 );
                    setTrackInfo( item, metadata );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    differsFromLastHtml( item.uri );
                }
            } );
        }
    }

    /**
     * Sets the shuffle mode and shows an optional pop-up message.
     */
    private void setPlaylistMode( Playlist.ShuffleMode mode, String message ) {
        // The mode is applied both to the local playlist and to the service's playlist, which may
        // be a different instance. It is committed synchronously under PLAYLIST_MODE so
        // getPlaylistMode reads it back, and a toast is shown only for a non-empty message, which
        // the menu paths never pass.
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * Sets the repeat mode and shows an optional pop-up message.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
        // Applied through the service as well as to the local playlist and stored under
        // REPEAT_MODE. Newly loaded or expanded playlists start with repeat OFF in
        // PlaylistManagerReceiver regardless of the stored value.
        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void setTrackInfo( AudioItem item, StreamMetadata metadata ) {
        String shoutcastText;
        // StreamMetadata.empty() is compared by reference, so only real metadata adds the song
        // title and the status text. With metadata the title becomes the item title, two line
        // separators and the song title, unless the song title is empty. The status text has five
        // lines: online or offline from status != 0, current and unique listeners, peak listeners,
        // max listeners and bitrate.
        if ( metadata != null && metadata != StreamMetadata.empty() ) {
            String lineSeparator = System.getProperty( "line.separator" );
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append( getString( metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline ) ).append( lineSeparator )
                    .append( getString( R.string.metadata_current_listeners,
                            Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) ).append( lineSeparator )
                    .append( getString( R.string.metadata_peak_listeners,
                            Integer.valueOf( metadata.peakListeners ) ) ).append( lineSeparator )
                    .append( getString( R.string.metadata_max_listeners,
                            Integer.valueOf( metadata.maxListeners ) ) ).append( lineSeparator )
                    .append( getString( R.string.metadata_bitrate,
                            Integer.valueOf( metadata.bitrate ) ) ).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so dialog 2 hides those sections unless
        // values come back from a saved instance state.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and must check for BUTTON_POSITIVE itself; dismissing with
     * back goes to the cancel listener instead.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Shows the pause button while playing this playlist, the play button otherwise.
     */
    private void updatePlayPauseButtons( boolean playing ) {
        // The pause button is shown only when the service plays this playlist, so a service busy
        // with another playlist leaves the play button visible here. Exactly one of the two
        // buttons is visible, and each is looked up lazily the first time it is needed.
        boolean showPause = playing && isPlayingThisPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility( View.VISIBLE );
                return;
            }
            pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Gives false when the cache service is not bound or the name is null or empty; otherwise it
     * checks the file at the service's item path on disk. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cacheFileExists( String fileName ) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File( cacheService.getItemPath( fileName ) ).exists();
    }

    /**
     * True when uri is non-null and is not the value stored in lastFailedStreamUri. A null uri always gives
     * false.
     */
    private boolean differsFromLastHtml( String uri ) {
        // When lastFailedStreamUri is null, every non-null uri gives true, since equals(null) is
        // false.
        return uri != null && !uri.equals( lastFailedStreamUri );
    }

    /**
     * Callers replace a -1 position with "0:00" before or instead of calling this.
     */
    private static String formatTime( int position ) {
        return TimeFormatter.format( position );
    }

    /**
     * Asks the user to allow modifying the system settings.
     */
    private void requestWriteSettingsPermission( int requestCode, int trackIndex ) {
        // Stores the request and explains, then on OK opens the system screen for allowing this
        // package to modify settings with request code 50. onActivityResult picks up code 50,
        // checks the setting again and continues with the storage permission step using the stored
        // code and track; cancel or back clears the stored request.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        if ( which == DialogInterface.BUTTON_POSITIVE ) {
                            Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                            intent.setData( Uri.parse( "package:com.welletec.biblia.nvi.emportugues" ) );
                            startActivityForResult( intent, 50 );
                        } else {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                } );
    }

    /**
     * Gives a newly loaded playlist the current track and state of the audio service playlist.
     */
    private void syncServicePlaylist( Playlist newPlaylist ) {
        // Does nothing unless both the service and the new playlist exist. When the service
        // playlist neither matches the old local playlist nor is the same as the new one, it
        // returns without touching the service. Otherwise the new playlist takes over the
        // service's current track and playback state and is handed to the service; a missing
        // service playlist also leads to the hand-over.
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.ensureInitialized();
                if ( !servicePlaylist.matches( playlist ) ) {
                    if ( !servicePlaylist.isSameAs( newPlaylist ) ) {
                        return;
                    }
                    // The service playlist's own index is trusted only when its item there is the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist, first as an item and then by uri. Example: service index 2 points
                    // at another item, the current item sits at 5 in the new list, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused so rapid messages replace the text on screen instead of queuing one
     * toast each; empty or null text shows nothing.
     */
    private void showToast( String text ) {
        if ( text != null && text.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar text color to the music control icons and labels.
     */
    private void applyToolbarColors( int toolbarTextColor ) {
        // A color of -1 means none was supplied, so the primary color of the toolbar theme is
        // used; if that theme attribute does not resolve, the icon color keeps its previous value.
        // The accent color is the theme's secondary color with the icon color as fallback. SRC_IN
        // tinting keeps each icon's shape while replacing its color.
        if ( toolbarTextColor == -1 ) {
            int themeResId = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
            if ( themeResId != 0 ) {
                toolbarTextColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeResId ) );
                toolbarIconColor = toolbarTextColor;
            }
        } else {
            toolbarIconColor = toolbarTextColor;
        }
        toolbarAccentColor = toolbarIconColor;

        int themeResId = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
        if ( themeResId != 0 ) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, themeResId ), toolbarIconColor );
        }

        ImageView play = (ImageView) findViewById( R.id.play );
        if ( play != null ) {
            play.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pause = (ImageView) findViewById( R.id.pause );
        if ( pause != null ) {
            pause.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );
        }
        TextView stationTitle = (TextView) findViewById( R.id.track_title );
        if ( stationTitle != null ) {
            stationTitle.setTextColor( toolbarIconColor );
        }
        TextView timeCurrent = (TextView) findViewById( R.id.time_current );
        if ( timeCurrent != null ) {
            timeCurrent.setTextColor( toolbarIconColor );
        }
        ImageView stop = (ImageView) findViewById( R.id.stop );
        if ( stop != null ) {
            stop.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Starts the service that sets the selected track as ringtone, notification or alarm sound.
     */
    private void setSoundFromItem( int itemIndex, int soundType ) {
        // Checks in order that external storage is mounted, a playlist exists, the index gives an
        // item, the item is not a live stream and, for ringtones, the device has telephony; each
        // failure shows a long toast. Otherwise SetRingtoneService receives the item, the playlist
        // folder and the sound type, and replies with a RINGTONE_SET or ERROR broadcast.
        if ( isExternalStorageMounted() ) {
            if ( playlist != null ) {
                AudioItem item = playlist.isValidIndex( itemIndex ) ? playlist.getItem( itemIndex ) : null;
                if ( item != null ) {

                    // Reject live streams
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
                        return;
                    }
                    if ( !isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }

                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "com.welletec.biblia.nvi.emportugues.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_TYPE", soundType );
                    startService( intent );
                    return;
                }
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
    }

    /**
     * Updates the time label above the seek bar.
     */
    private void setTimeText( String text ) {
        // The label is looked up lazily; onStop does not clear this reference, so it stays bound
        // to the same view.
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById( R.id.time_current );
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText( text );
        }
    }

    /**
     * Starts playing a track of the playlist.
     */
    private void playTrack( int trackIndex ) {
        // The local playlist's current index is set before the playlist is handed to the service,
        // and the item is taken from the adapter, so nothing is played when the adapter is missing
        // or returns no item for that position.
        if ( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem( trackIndex ) : null;
        if ( item != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );
            Intent audioActionIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            audioActionIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", trackIndex );
            startService( audioActionIntent );

            // Clearing the title view makes the next syncPlayerUi look it up again and fill in the
            // new now-playing text, because syncPlayerUi sets the title only while this reference
            // is null.
            stationTitleView = null;

            // When the service is not yet bound, the same play intent also binds it and
            // onServiceConnected refreshes the controls; otherwise they are refreshed at once.
            if ( !serviceBound ) {
                serviceBinding = true;
                bindService( audioActionIntent, playerConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            syncPlayerUi();
        }
    }

    private void setTrackTitle( String text ) {
        // statusText is updated even when the view cannot be found, so the text still reaches the
        // saved instance state.
        statusText = text;

        if ( stationTitleView == null ) {
            stationTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( stationTitleView != null ) {
            stationTitleView.setText( text );
        }
    }

    /**
     * Returns the name of a sound type, such as "Ringtone" or "Notification sound".
     */
    private String getSoundTypeName( int soundType ) {
        // Only the three RingtoneManager types used by this activity have names; any other value
        // throws IllegalArgumentException.
        int resId;
        switch ( soundType ) {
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
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }
        return getString( resId );
    }

    /**
     * Returns key for tracking events.
     */
    private static String getEventKey() {
        // Gives "radio_event": "Radio" lowercased to "radio" plus "_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts expanding the playlist from the compiled-in track lists.
     */
    private void startPlaylistExpand() {
        // A placeholder playlist with the id, source, stored shuffle mode and repeat OFF is
        // published through setLoadedPlaylist, then EXPAND is sent with the resource array ids for
        // files, titles, descriptions and types and asked to save afterwards. The final id is the
        // class name, the value the later assignment leaves. The manager answers with
        // PLAYLIST_EXPANDED or an ERROR broadcast, either of which stops the toolbar progress
        // started here.
        Intent serviceIntent = new Intent( "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257477_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.id = "Radio257477/radio_playlist_1539";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257477_PlaylistManager.setLoadedPlaylist( expander.build() );

        serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257477_track_files );
        serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257477_track_titles );
        serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257477_track_descriptions );
        serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257477_track_types );
        serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257477_playlist.json" );
        serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( serviceIntent );

        // Show progress in the toolbar
        enableRefreshAction();
    }

    /**
     * Fills the track list and starts any pending auto-play.
     */
    protected void refreshPlaylistView() {
        // Creates the adapter once with this activity as both click and context menu listener, and
        // afterwards only swaps its playlist; then it restores the saved scroll position.
        if ( trackList == null ) {
            return;
        }

        if ( trackList.getAdapter() == null ) {
            trackList.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio257477 ) );
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
            if ( playlistAdapter != null ) {
                playlistAdapter.setPlaylist( playlist );
            }
        }

        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on another playlist, so it
        // never interrupts playback or a paused session of this playlist. Example: service paused
        // on this list with autoPlayTrack 4 plays nothing but still resets autoPlayTrack to -1.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isCurrentList = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !isCurrentList ) ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else if ( autoPlayPending ) {
                boolean isCurrentList = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !isCurrentList ) ) {
                    playTrack( 0 );
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * One named preferences file shared by every audio activity holds shuffle and repeat modes,
     * while the scroll position uses getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.welletec.biblia.nvi.emportugues.AudioActivity", MODE_PRIVATE );
    }

    /**
     * Returns the shuffle mode for this playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
        // ShuffleMode. Without a stored name the mode comes from the local playlist, then from the
        // service, then defaults to SEQUENTIAL.
        String name = getPrefs().getString( "PLAYLIST_MODE", null );
        Playlist.ShuffleMode result = name != null ? Playlist.ShuffleMode.valueOf( name ) : null;
        if ( result == null ) {
            if ( playlist != null ) {
                result = playlist.shuffleMode;
            } else if ( audioService != null ) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Restores the saved scroll position of the list.
     */
    private void restoreListPosition() {
        // Scrolls to the stored first row, or to row 0 when nothing was stored.
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null ) {
            int pos = prefs.getInt( "listIndex", 0 );
            if ( listLayoutManager != null ) {
                listLayoutManager.scrollToPosition( pos );
            }
        }
    }

    /**
     * Saves the scroll position, player state and current track.
     */
    protected void saveListState() {
        // Stores the first fully visible row, with NO_POSITION, as on an empty list, stored as 0,
        // together with the playlist's playback state and current index. Nothing is written when
        // the layout manager does not exist yet.
        if ( listLayoutManager != null ) {
            int pos = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if ( pos == RecyclerView.NO_POSITION ) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", pos );
                    if ( playlist != null ) {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs the time label to exist; it forces the label visible so stopping mid-blink never
     * leaves it hidden.
     */
    private void stopBlinking() {
        if ( blinkHelper != null && timeCurrentView != null ) {
            blinkHelper.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * True only when the service is known and its playlist is the same as this activity's; it
     * gates the player broadcasts, the pause button and the previous and next buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so only newer systems are
     * asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite( this ) : true;
    }

    /**
     * The seek bar is looked up lazily because onStop clears this reference.
     */
    private void resetProgress() {
        if ( progressBar == null ) {
            progressBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if ( progressBar != null ) {
            progressBar.setProgress( 0 );
        }
        setTimeText( "0:00" );
    }

    /**
     * Returns true unless the device is known to have no telephony.
     */
    private boolean isPhoneDevice() {
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
        // telephony.
        TelephonyManager tel = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * Shows progress on the refresh menu item, or remembers to do so once the menu exists.
     */
    private void enableRefreshAction() {
        // Replaces the refresh item's view with an indeterminate progress layout; before the menu
        // exists it only sets progressWhenReady, which onCreateOptionsMenu then uses to call this
        // again.
        boolean pending;
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Clearing the action view brings the normal refresh icon back, and the pending flag is
     * dropped so a later menu creation does not restart the progress.
     */
    private void disableRefreshAction() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView( refreshMenuItem, null );
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if ( blinkHelper != null ) {
            blinkHelper.start();
        }
    }

    /**
     * Shows the track title, play position and button states from the audio service.
     */
    protected void syncPlayerUi() {
        // Does nothing unless the service plays this playlist. The title is filled only while the
        // title view reference is null, which happens after playTrack or onStop clear it. The
        // position label is set at once and, while playing, progressUpdater is posted to keep it
        // moving.
        if ( audioService != null && isPlayingThisPlaylist() ) {
            if ( audioService.hasTrack() ) {
                if ( stationTitleView == null ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                int position = audioService.getPosition();
                setTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
                if ( audioService.isPlaying() && timeCurrentView != null ) {
                    timeCurrentView.postDelayed( progressUpdater, 1000 );
                }
            } else {
                setTimeText( "0:00" );
            }
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    /**
     * Saves the playlist through the playlist manager.
     */
    private void savePlaylist() {
        // The playlist manager takes the playlist to save from the static setLoadedPlaylist slot,
        // so it must be set before the SAVE intent is sent; the PLAYLIST_SAVED reply needs no
        // action here.
        Intent serviceIntent = new Intent( "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.action.SAVE",
                null, this, Radio257477_PlaylistManager.class );
        serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.FILENAME",
                "Radio257477_playlist.json" );
        Radio257477_PlaylistManager.setLoadedPlaylist( playlist );
        startService( serviceIntent );
    }

    /**
     * Called by the list when a playlist item is selected by the user.
     */
    @Override
    public final void onItemClick( int position ) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if ( position < 0 ) {
            return;
        }
        playTrack( position );
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu of a list row.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int itemIndex ) {
        // The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the track index, which onContextItemSelected reads back.
        // Track info needs a non-null item and the ringtone entry also needs telephony; nothing is
        // added for an invalid index.
        if ( playlist != null && playlist.isValidIndex( itemIndex ) ) {
            AudioItem item = playlist.getItem( itemIndex );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, itemIndex, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneAllowed && isPhoneDevice() ) {
                menu.add( 1, itemIndex, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationAllowed ) {
                menu.add( 2, itemIndex, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmAllowed ) {
                menu.add( 3, itemIndex, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareAllowed ) {
                menu.add( 4, itemIndex, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Radio257477_activity_title );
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
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the "material" setting.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request is stored, the storage permission step continues
     * with it; otherwise the stored request is cleared.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // Returning from the write settings screen
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( permissionRequestCode != -1 && permissionTrackIndex != -1 ) {
                    requestSoundPermissionAndSet( permissionRequestCode, permissionTrackIndex );
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called by user clicking the media control buttons.
     */
    @Override
    public void onClick( View view ) {
        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 without a playlist. Previous and next go through the service only while it
        // plays this playlist; otherwise they just move the local current index and redraw the
        // list without playing.
        if ( view != null ) {
            final int id = view.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    Intent audioActionIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    audioActionIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    audioActionIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3 );
                    startService( audioActionIntent );
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
            } else if ( id == R.id.prev ) {
                if ( isPlayingThisPlaylist() ) {
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                } else if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                } else if ( playlist != null ) {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, which
                // getPlaylistMode falls back from when nothing is stored.
                if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                } else {
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            } else if ( id == R.id.indicator_repeat ) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context items selected by the user.
     */
    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {
        // The item id is the track index and the group id the action. Handled groups return true
        // even when their allowed flag stops them; an item id of -1 or an unknown group goes to
        // the base class.
        final int itemIndex = menuItem.getItemId();
        if ( itemIndex != -1 ) {
            switch ( menuItem.getGroupId() ) {

                // Set as ringtone
                case 1: {
                    if ( !ringtoneAllowed ) {
                        break;
                    }
                    // On API 23 and later the write settings grant comes first. Example for a
                    // ringtone without it: requestWriteSettingsPermission(1, i), the settings
                    // screen, onActivityResult(50), requestSoundPermissionAndSet(1, i), possibly a
                    // permission request with code 1, then onRequestPermissionsResult sets the
                    // ringtone for track i.
                    if ( canWriteSettings() ) {
                        requestSoundPermissionAndSet( 1, itemIndex );
                    } else {
                        requestWriteSettingsPermission( 1, itemIndex );
                    }
                    break;
                }

                // Set as notification sound
                case 2: {
                    if ( !notificationAllowed ) {
                        break;
                    }
                    if ( canWriteSettings() ) {
                        requestSoundPermissionAndSet( 2, itemIndex );
                    } else {
                        requestWriteSettingsPermission( 2, itemIndex );
                    }
                    break;
                }

                // Set as alarm sound
                case 3: {
                    if ( !alarmAllowed ) {
                        break;
                    }
                    if ( canWriteSettings() ) {
                        requestSoundPermissionAndSet( 3, itemIndex );
                    } else {
                        requestWriteSettingsPermission( 3, itemIndex );
                    }
                    break;
                }

                // Share
                case 4: {
                    if ( !shareAllowed ) {
                        break;
                    }

                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem( itemIndex );
                        if ( item != null ) {
                            // The shared text is the track label built from the item, with the
                            // station name as fallback when the label is empty.
                            String text = buildTrackLabel( item );
                            if ( text.length() == 0 ) {
                                text = getString( R.string.listening_to, StationNames.getName( this, stationIndex ) );
                            }
                            Intent shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, text );
                            startActivity( shareIntent );
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    break;
                }

                // Track info
                case 6: {
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem( itemIndex );
                        if ( item != null ) {
                            // Only the waiting dialog is shown here; onPrepareDialog for id 3
                            // reads pendingItem and starts the matching background task.
                            pendingItem = item;
                            showDialog( 3 );
                        }
                    }
                    break;
                }

                // Download and play
                case 11: {
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem( itemIndex );
                        if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
                            // Separate request codes from IdGenerator keep the play and load
                            // PendingIntents from being treated as the same PendingIntent, which
                            // compares request codes.
                            int downloadId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            // The play intent carries the track index, player type, playlist id,
                            // manager action prefix and title, plus a PendingIntent that loads the
                            // saved playlist file, so the audio service can find the track when
                            // the download finishes even if this activity is gone.
                            Intent playIntent = new Intent( "com.welletec.biblia.nvi.emportugues.audio.action.PLAY", null, this, AudioService.class );
                            playIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.TRACK_INDEX", itemIndex );
                            playIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3 );
                            if ( currentPlaylist != null ) {
                                playIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_ID", currentPlaylist.id );
                            }
                            playIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_MANAGER_PREFIX", Radio257477_PlaylistManager.getActionPrefix() );
                            if ( title != null && !title.isEmpty() ) {
                                playIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.TITLE", title );
                            }

                            // Lets the service load the playlist if needed
                            Intent loadIntent = Radio257477_PlaylistManager.createLoadIntent( this, "Radio257477_playlist.json" );
                            playIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

                            PendingIntent pendingIntent = PendingIntent.getService( this, downloadId, playIntent, 0 );
                            if ( pendingIntent != null ) {
                                // With the cache service bound it downloads directly and fires the
                                // play intent afterwards; otherwise the same request is sent to
                                // AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
                                if ( cacheService != null ) {
                                    cacheService.download( item.uri, false, true, pendingIntent );
                                } else {
                                    Intent serviceIntent = new Intent( "com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri );
                                    serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", true );
                                    serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY_INTENT", pendingIntent );
                                    startService( serviceIntent );
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            }
                        }
                    }
                    break;
                }

                // Download
                case 12: {
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem( itemIndex );
                        // Only downloadable items that are not live streams can be downloaded;
                        // other items are ignored without a message.
                        if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
                            if ( cacheService == null ) {
                                Intent serviceIntent = new Intent( "com.welletec.biblia.nvi.emportugues.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri );
                                serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.AUTOPLAY", false );
                                startService( serviceIntent );
                            } else {
                                cacheService.downloadDefault( item.uri );
                            }
                        }
                    }
                    break;
                }

                // Cancel download
                case 13: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if ( playlist != null && cacheService != null ) {
                        AudioItem item = playlist.getItem( itemIndex );
                        if ( item != null ) {
                            cacheService.cancelDownload( item.uri );
                        }
                    }
                    break;
                }

                // Play
                case 14:
                case 15: {
                    playTrack( itemIndex );
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause
                case 16: {
                    // Pausing and stopping from a row act only when the service plays this
                    // playlist and that row is its current track.
                    if ( audioService != null && playlist != null
                            && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex ) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                    }
                    break;
                }

                // Stop
                case 17: {
                    if ( audioService != null && playlist != null
                            && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex ) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                    }
                    break;
                }

                case 18: {
                    // For the current track of this playlist, playback is stopped and its cache
                    // size reset to 0; for other tracks only the size is reset, which needs the
                    // cache service. The list is redrawn when either happened.
                    if ( audioService != null && playlist != null ) {
                        boolean changed = false;
                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex ) ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false );
                            audioService.stopPlayback();
                            if ( cacheService != null ) {
                                cacheService.setItemSize( playlist.getUri( itemIndex ), 0 );
                            }
                            changed = true;
                        } else if ( cacheService != null ) {
                            cacheService.setItemSize( playlist.getUri( itemIndex ), 0 );
                            changed = true;
                        }

                        if ( changed ) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete from cache
                case 19: {
                    // Deleting goes through the bound cache service when available and otherwise
                    // through a DELETE intent to AudioCacheService.
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem( itemIndex );
                        if ( item != null ) {
                            if ( cacheService == null ) {
                                Intent serviceIntent = new Intent( "com.welletec.biblia.nvi.emportugues.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                serviceIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.FROM_URI", item.uri );
                                startService( serviceIntent );
                            } else {
                                cacheService.deleteItem( item.uri );
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected( menuItem );
                }
            }
            return true;
        }
        return super.onContextItemSelected( menuItem );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        // Inflates the radio controls into the stub; an inflated id of -1, which is View.NO_ID,
        // lets the inflated layout keep its own ids. The control buttons get this activity as
        // click listener, and the track list gets a fixed size and a vertical LinearLayoutManager;
        // trackList must be found here because later code uses it without a null check.
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Radio257477_activity_title );

        // Show music controls panel
        ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
        if ( musicControls != null ) {
            musicControls.setLayoutResource( R.layout.radio_controls );
            musicControls.setInflatedId( -1 );
            if ( musicControls.inflate() == null ) {
                musicControls.setVisibility( View.GONE );
            }
        }

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }
        if ( stopButton == null ) {
            stopButton = (ImageButton) findViewById( R.id.stop );
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener( this );
        }

        trackList = (RecyclerView) findViewById( R.id.recycler );
        trackList.setHasFixedSize( true );

        listLayoutManager = new LinearLayoutManager( this );
        trackList.setLayoutManager( listLayoutManager );

        // True if the track info dialog is showing or being prepared
        boolean restoringTrackInfo;
        // Restores the track info state and the refresh flags. A restored pendingItem means a
        // fetch was running; the activity re-shows managed dialogs after recreation, so
        // onPrepareDialog for id 3 can start the fetch again.
        if ( savedInstanceState != null ) {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingItem != null ) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                // Writes the saved title back into the title view, which also sets statusText
                // again.
                setTrackTitle( statusText );
            }

            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            restoringTrackInfo = false;
        }

        Intent autoPlayIntent = getIntent();
        if ( autoPlayIntent != null ) {
            autoPlayTrack = autoPlayIntent.getIntExtra( "AutoPlayTrack", -1 );
            autoPlayIntent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded from its file and
        // any other playlist is built synchronously from the resource arrays. When it is already
        // loading or expanding, as after a rotation, the activity waits for its broadcast,
        // recomputes expandability only on a fresh start and shows progress while expanding.
        if ( !Radio257477_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Radio257477_track_types, R.array.Radio257477_track_files );
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // A fresh start accepts a saved file up to 86400000 ms, which is 24 hours, old;
                // while track info is shown or being fetched the maximum age passed is 0.
                startPlaylistLoad( !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L );
            } else {
                // Fixed playlist built from the compiled-in resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                // The final id is the class name, as the later assignment leaves it.
                expander.id = "Radio257477/radio_playlist_1539";
                Playlist.PlaylistExpander withTracks = expander.withResources( this, R.array.Radio257477_track_files,
                        R.array.Radio257477_track_titles, R.array.Radio257477_track_descriptions, R.array.Radio257477_track_types );
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Radio257477_track_types, R.array.Radio257477_track_files );
            }
            if ( Radio257477_PlaylistManager.isExpanding( this ) ) {
                enableRefreshAction();
            }
        }

        // Allow volume keys to set play volume
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        Display defaultDisplay = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( defaultDisplay != null ) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 selects the toolbar theme's colors for the controls until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarColors( -1 );
    }

    /**
     * Creates the track info dialog (2) and the waiting dialog (3).
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        // Dialog 2 inflates the track info layout and keeps it in trackInfoView so onPrepareDialog
        // can fill it and onSaveInstanceState can read its scroll position; both its OK button and
        // cancelling clear showingTrackInfo. Dialog 3 is an indeterminate waiting dialog whose
        // cancel aborts the running task.
        Dialog dialog;

        switch ( id ) {
            case 2: {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                        .setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                showingTrackInfo = false;
                            }
                        } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        } ).create();
                break;
            }

            case 3: {
                ProgressDialog waitDialog = new ProgressDialog( this );
                dialog = waitDialog;
                waitDialog.setMessage( getString( R.string.getting_track_info ) );
                waitDialog.setIndeterminate( true );
                waitDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {

                        // Abort getting track info
                        if ( pendingTask != null ) {
                            pendingTask.cancel( true );
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog rather than dismiss, so the next showDialog(3) creates
                            // a fresh dialog and onPrepareDialog starts a new fetch.
                            removeDialog( 3 );
                        }
                    }
                } );
                break;
            }

            default: {
                dialog = super.onCreateDialog( id );
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // The share item stays only when shareAsAction is true and is then shown as a toolbar
        // action with an icon. The refresh item stays only when needRefreshAction is set, and its
        // reference is kept so enableRefreshAction can swap in the progress view.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if ( shareAsAction ) {
            MenuItem itemShare = menu.findItem( R.id.share );
            if ( itemShare != null ) {
                itemShare.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( itemShare != null ) {
                    itemShare.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    itemShare.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressWhenReady ) {
                enableRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded again into the same container once the base class signals a delayed load.
        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * The running track info task is cancelled with interruption and the references are dropped,
     * so nothing tries to show the track info dialog on a destroyed activity through them. The
     * service was already unbound in onStop.
     */
    @Override
    public void onDestroy() {

        // Cancel getting track info
        if ( pendingTask != null ) {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        // A true result means the item was handled; items left false, including both shuffle items
        // after they change the mode, also go to the base class.
        boolean changed;

        switch ( item.getItemId() ) {
            case R.id.goto_current_track: {
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                changed = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding, because refreshPlaylistView
                // restores it when the expanded playlist arrives.
                saveListState();
                startPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                changed = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    changed = true;
                    break;
                }
                changed = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    changed = true;
                    break;
                }
                changed = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    changed = true;
                    break;
                }
                changed = false;
                break;
            }

            case R.id.share: {
                String trackLabel = "";
                // The share text prefers the service's now-playing text, unless it equals
                // no_track, followed by the remote station uri. Without a service track it uses
                // the label of the playlist's current item, and the station name when everything
                // else is empty.
                if ( audioService != null && audioService.hasTrack() ) {
                    String currentTrack = audioService.getNowPlayingText();
                    if ( currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals( getString( R.string.no_track ) ) ) {
                        trackLabel = getString( R.string.listening_to, currentTrack );
                    }
                    AudioItem currentStation = audioService.getCurrentItem();
                    if ( currentStation != null && currentStation.isRemote() ) {
                        if ( trackLabel.length() > 0 ) {
                            trackLabel += " ";
                        }
                        trackLabel += currentStation.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    trackLabel = buildTrackLabel( playlist.getCurrentItem() );
                }
                if ( trackLabel.length() == 0 ) {
                    trackLabel = getString( R.string.listening_to, StationNames.getName( this, stationIndex ) );
                }
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, trackLabel );
                startActivity( shareIntent );
                changed = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                changed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                changed = false;
                break;
            }

            case R.id.stop: {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                changed = true;
                break;
            }

            default:
                changed = false;
                break;
        }

        return changed || super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause() {
        // The scroll position and current track are saved every time the activity leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog, or starts getting the track info for the waiting dialog.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each of the
        // title, artist, album, year, status and description sections shows its heading, divider
        // and text only when its field is non-empty, and an empty title falls back to
        // track_has_no_title.
        super.onPrepareDialog( id, dialog );

        if ( id == 2 ) {
            if ( showingTrackInfo && trackInfoView != null ) {

                TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null ) {
                    titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if ( artistText != null ) {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility( View.GONE );
                    }
                    if ( artistText != null ) {
                        artistText.setVisibility( View.GONE );
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if ( albumText != null ) {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility( View.GONE );
                    }
                    if ( albumText != null ) {
                        albumText.setVisibility( View.GONE );
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if ( yearText != null ) {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility( View.GONE );
                    }
                    if ( yearText != null ) {
                        yearText.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setVisibility( View.GONE );
                    }
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionText != null ) {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description text; scrolling earlier would be clamped to the old
                            // content height.
                            scrollView.post( new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if ( descriptionText != null ) {
                        descriptionText.setVisibility( View.GONE );
                    }
                }
            }
        } else if ( id == 3 ) {
            // Dialog 3 chooses how track info is fetched: live streams query the stream metadata,
            // assets read the bundled file and other tracks are queried remotely. Every task
            // reports through showTrackInfo.
            final AudioItem item = pendingItem;
            if ( item != null ) {

                // Live stream: get the stream metadata
                if ( item.type.isLiveStream() ) {
                    // Live streams whose uri equals lastFailedStreamUri skip the network query and show info
                    // with empty metadata.
                    if ( differsFromLastHtml( item.uri ) ) {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask( new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo( StreamMetadata metadata ) {
                                showTrackInfo( item, metadata );
                            }
                        } );
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute( new String[]{ item.uri } );
                        return;
                    }
                    showTrackInfo( item, StreamMetadata.empty() );
                    return;
                }

                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo( StreamMetadata metadata ) {
                        showTrackInfo( item, metadata );
                    }
                };

                // Track bundled in the assets
                if ( item.isAsset() ) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask( listener );
                    pendingTask = assetTask;
                    try {
                        // The asset path joins a non-empty playlist folder and the uri: folder
                        // "tracks" and uri "a.mp3" give "tracks/a.mp3", while a null or empty
                        // folder gives "a.mp3".
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
                        assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
                        return;
                    } catch ( IOException e ) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        // Remove progress dialog and show minimal info
                        if ( handler != null ) {
                            handler.post( new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo( item, null );
                                }
                            } );
                        }
                        return;
                    }
                }

                // Remote track
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask( listener );
                pendingTask = remoteTask;
                remoteTask.execute( new String[]{ item.uri } );
                return;
            }

            // Nothing to fetch, remove the progress dialog
            if ( handler != null ) {
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        removeDialog( 3 );
                    }
                } );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {

        // An empty grantResults array, which the system reports when a request is interrupted,
        // counts as a denial. The stored track index is used, and the stored request is cleared in
        // every case, including codes passed to the base class.
        switch ( requestCode ) {
            case 1: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSoundFromItem( permissionTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }

            case 2: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSoundFromItem( permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }

            case 3: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSoundFromItem( permissionTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart: an EXPANDED status from the manager
        // triggers a new expansion, SAVED reloads the file with a 24 hour maximum age, and any
        // other status does nothing.
        super.onRestart();

        if ( playlistExpandable ) {

            AdManager.refresh();

            PlaylistStatus status = Radio257477_PlaylistManager.readStatus( this );

            if ( status == PlaylistStatus.EXPANDED ) {
                startPlaylistExpand();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                startPlaylistLoad( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated by a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // The pending item is saved only while a fetch is running. The scroll position is read
        // from the live dialog only while it is showing; otherwise no position is written and
        // onCreate restores 0.
        super.onSaveInstanceState( outState );

        if ( pendingItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        outState.putString( "LastBad7Html", lastFailedStreamUri );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Binds the audio service with a START intent unless a binding exists or is pending, then
        // registers the three local receivers. Each receiver is created only when null, and onStop
        // sets them back to null, so each start and stop pair registers once.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent audioStartIntent = new Intent( "com.welletec.biblia.nvi.emportugues.audio.action.START", null, this, AudioService.class );
            audioStartIntent.putExtra( "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 3 );
            bindService( audioStartIntent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED" );
            filter.addAction( "com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.welletec.biblia.nvi.emportugues.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver( audioReceiver, filter );
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter ringtoneFilter = new IntentFilter( "com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
            }
        }

        if ( playlistReceiver == null ) {
            IntentFilter playlistFilter = new IntentFilter( "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistFilter.addAction( "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction( "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistFilter.addAction( "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistFilter.addAction( "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.broadcast.ERROR" );
            playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver( playlistReceiver, playlistFilter );
            }
        }

        // After a restart audioService still holds the reference from the earlier binding, so the
        // controls can be refreshed before the new connection arrives; on the first start this
        // does nothing.
        syncPlayerUi();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the broadcast receivers.
     */
    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding. The
        // cache sync task is cancelled, the service is unbound only when bound, and the receivers
        // are unregistered. The title and seek bar references are cleared so the next start looks
        // them up again and fills in fresh text.
        super.onStop();

        if ( playlistExpandable && !Radio257477_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if ( serviceBound ) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        stationTitleView = null;
        progressBar = null;

        disableRefreshAction();
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     *
     * @param bgColor background color
     * @param txColor text and icon color
     */
    @Override
    protected void onToolbarSwatchReady( int bgColor, int txColor ) {
        // A background color of -1 leaves the controls panel unchanged, and a text color of -1
        // makes applyToolbarColors use the toolbar theme's color.
        if ( bgColor != -1 ) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicControls != null ) {
                musicControls.setBackgroundColor( toolbarColor );
            }
        }

        applyToolbarColors( txColor );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the activity layout.
        setContentView( R.layout.audio_main );
    }

    // Receiver for broadcasts from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( !"com.welletec.biblia.nvi.emportugues.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.welletec.biblia.nvi.emportugues.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    // Receiver for broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the playlist the manager published, with
         * repeat OFF and the stored shuffle mode, sync it with the service and redraw the list.
         * PLAYLIST_NOT_LOADED starts an expansion from the resources, and an ERROR with status
         * ERROR_EXPANDING stops the toolbar progress.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            if ( "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

                // Give the playlist to the audio service if it has no other playlist
                boolean resetQueue = !( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) );

                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so when no mode is stored the old
                // playlist's shuffle mode carries over to the new one.
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio257477_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist( playlist );

                    refreshPlaylistView();

                    // A loaded playlist is saved again right away, while an expanded one is not,
                    // since the EXPAND request already asked the manager to save after expanding.
                    savePlaylist();

                    if ( resetQueue ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    if ( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }
            }

            // There is no saved playlist file, so expand from scratch
            else if ( "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                startPlaylistExpand();
            } else if ( "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

                boolean resetQueue = !( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) );

                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio257477_PlaylistManager.getLoadedPlaylist();

                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist( playlist );

                    refreshPlaylistView();

                    if ( resetQueue ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                // Stop the progress in the toolbar
                disableRefreshAction();
            } else if ( !"com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.welletec.biblia.nvi.emportugues.Radio257477.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String statusName = intent.getStringExtra( "com.welletec.biblia.nvi.emportugues.PlaylistManager.extra.STATUS" );
                if ( statusName != null ) {
                    // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING needs
                    // handling here.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            disableRefreshAction();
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
        public void onReceive( Context context, Intent intent ) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts about another playlist are ignored, so a service playing elsewhere never
         * changes these controls. STATE_CHANGED updates the title, buttons, blinking and progress
         * per state; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title;
         * ERROR shows the message as title.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {

            final String action = intent.getAction();

            // Ignore broadcasts for a playlist we're not playing
            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            if ( "com.welletec.biblia.nvi.emportugues.broadcast.STATE_CHANGED".equals( action ) ) {
                final String stateName = intent.getStringExtra( "com.welletec.biblia.nvi.emportugues.extra.STATE" );
                intent.getIntExtra( "com.welletec.biblia.nvi.emportugues.extra.PLAYER_TYPE", 0 );

                // The STATE extra must hold an AudioService.PlaybackState name.
                switch ( AudioService.PlaybackState.valueOf( stateName ) ) {
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if ( progressBar != null ) {
                            progressBar.setProgress( 0 );
                        }
                        setTimeText( "0:00" );
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons( false );
                        stopBlinking();

                        // Blank out the now-playing text when the service stops
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }
                        break;

                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.welletec.biblia.nvi.emportugues.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( progressBar != null ) {
                    // A missing position extra counts as 0, shown as "0:00".
                    int position = intent.getIntExtra( "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0 );
                    progressBar.setProgress( position );
                    setTimeText( formatTime( position ) );
                } else {
                    int position = intent.getIntExtra( "com.welletec.biblia.nvi.emportugues.extra.SEEK_POSITION", 0 );
                    setTimeText( formatTime( position ) );
                }
            } else if ( "com.welletec.biblia.nvi.emportugues.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String text = intent.getStringExtra( "com.welletec.biblia.nvi.emportugues.extra.NOW_PLAYING_TEXT" );
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is blanked, unless the title already shows no_track, so a late update
                // cannot bring a title back after stop.
                if ( text != null && text.length() != 0 ) {
                    if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                         && ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) ) {
                        text = "";
                    }
                } else {
                    text = getString( R.string.no_track );
                }
                setTrackTitle( text );
            } else if ( !"com.welletec.biblia.nvi.emportugues.broadcast.TRACK_CHANGED".equals( action )
                    && "com.welletec.biblia.nvi.emportugues.broadcast.ERROR".equals( action ) ) {
                String message = intent.getStringExtra( "com.welletec.biblia.nvi.emportugues.extra.ERROR_MESSAGE" );
                if ( message != null ) {
                    setTrackTitle( message );
                }
            }
        }
    }

    /**
     * Syncs the cache state of the playlist items with the cache service and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; the background loop reads the playlist and both
         * services through it.
         */
        Radio257477 activity;

        /**
         * Reconciles every playlist item's cache entry with the disk and the player. Flagged
         * entries whose file is gone, or whose storage is unmounted, lose the flag. Unflagged
         * DOWNLOADED entries are flagged when their file exists and reset to NONE otherwise.
         * QUEUED entries start downloading when the network is up. The loop stops early once
         * cancelled, and the result tells whether anything changed.
         */
        @Override
        protected final Object doInBackground( Object[] params ) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ( currentPlaylist != null && activity.cacheService != null ) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean networkAvailable = NetworkState.isConnected();
                if ( activity.audioService != null ) {
                    boolean playingThisList = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs( currentItem );
                            if ( activity.cacheService.isCached( uri ) ) {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                if ( cacheItem.flagged ) {
                                    if ( !( storageAvailable && activity.cacheFileExists( cacheItem.fileName ) ) ) {
                                        activity.cacheService.setItemFlag( uri, false );
                                        changed = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if ( storageAvailable && activity.cacheFileExists( cacheItem.fileName ) ) {
                                        activity.cacheService.setItemFlag( uri, true );
                                    } else {
                                        activity.cacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if ( networkAvailable && status == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.cacheService.downloadDefault( item.uri );
                                    }
                                } else if ( ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING ) && ( !playingThisList || !isCurrent ) ) {
                                    activity.cacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                            // The current item of this playlist gets STREAMING or PLAYING while
                            // the service plays, PAUSED while paused, and keeps its state when the
                            // service is stopped.
                            if ( playingThisList && isCurrent ) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if ( !activity.audioService.isPaused() ) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus( uri, newStatus );
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the disk state is reconciled; playing and
                    // queued states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String uri = item.uri;
                            if ( activity.cacheService.isCached( uri ) ) {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                if ( cacheItem.flagged ) {
                                    if ( storageAvailable && activity.cacheFileExists( cacheItem.fileName ) ) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag( uri, false );
                                } else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( storageAvailable && activity.cacheFileExists( cacheItem.fileName ) ) {
                                        activity.cacheService.setItemFlag( uri, true );
                                    } else {
                                        activity.cacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object result ) {
            // The Boolean from doInBackground is unboxed here; the list is redrawn only for a task
            // that was not cancelled, reported a change and still has a list.
            Boolean changed = (Boolean) result;
            if ( !isCancelled() && changed && activity.trackList != null ) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
