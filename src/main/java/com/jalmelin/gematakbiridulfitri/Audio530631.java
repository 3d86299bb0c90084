package com.jalmelin.gematakbiridulfitri;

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
import android.view.SubMenu;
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
 * Activity that lists the tracks of this audio section and controls their playback.
 */
public class Audio530631 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not looked up yet. onCreate fills it once.
     */
    int appNameRes = -1;

    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Text.
    private String nowPlayingText;

    // Refresh action and whether its progress indicator should start once the action exists.
    private MenuItem refreshItem;
    /**
     * Set when progress was requested before the options menu existed, and saved across
     * recreation.
     */
    private boolean refreshPending;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * When true, onCreateOptionsMenu keeps the refresh action.
     */
    private boolean needRefresh;

    // Permissions
    private int permissionRequestCode = -1;
    /**
     * -1 together with permissionRequestCode -1 means no sound request is waiting.
     */
    private int pendingItemIndex = -1;

    // List view UI.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    // Use stream or download player?
    private PlayerType playerType = PlayerType.STREAM;

    // When screen orientation changes while the track info dialog is displayed.
    private boolean retainingInstance;
    /**
     * Package-visible fields hold the dialog state between onPrepareDialog, the task callbacks and
     * the saved state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * volatile because background task callbacks may read it while the UI thread writes it.
     */
    volatile String lastBadHtml;
    MetadataTask trackInfoTask;
    private View trackInfoView;

    private Toast toast = null;

    /**
     * ARGB: white with alpha 0xDF, which is 223 of 255. applyToolbarColors replaces both values.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Tell PlaylistManager to get the local file listing and merge that into the loaded Playlist.
     */
    private static final String ACTION_EXPAND_PLAYLIST = Audio530631.class.getName() + ".PlaylistManager.action.EXPAND";

    /**
     * Tell PlaylistManager to load the saved Playlist file.
     */
    private static final String ACTION_LOAD_PLAYLIST = Audio530631.class.getName() + ".PlaylistManager.action.LOAD";

    /**
     * Tell PlaylistManager to save the current Playlist to a file.
     */
    private static final String ACTION_SAVE_PLAYLIST = Audio530631.class.getName() + ".PlaylistManager.action.SAVE";

    /**
     * The Playlist object shown by this activity.
     */
    private Playlist playlist;

    /**
     * The services broadcast their events using a LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Receive broadcasts from the services.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only while registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Synchronizes the cache states of the list items.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Send requests to the AudioService.
     */
    private AudioService audioService;

    /**
     * Handle track cache actions.
     */
    private AudioCacheService audioCacheService;

    /**
     * True while connected to the AudioCacheService.
     */
    private boolean cacheBound;

    private AudioCacheController cacheController;

    /**
     * True if a AudioService binding is connected and false if it gets disconnected or unbound.
     */
    private boolean serviceBound = false;

    /**
     * Set when service binding is requested.
     */
    private boolean serviceBinding = false;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = false;

    /**
     * True when the share action is shown on the toolbar.
     */
    private boolean shareVisible = false;

    /**
     * Indicate whether the current time is visible or not.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the main thread with the activity, so its posts run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Index from the launching intent. -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Used to bind to the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder must be a LocalBinder from the same process. serviceRef.get() can give
            // null, which is why audioService is checked again below.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the SeekBar and Playback Buttons.
            updateSeekBar();

            // Blink the current time if audio is paused.
            if (audioService != null && isServiceUsingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            // Share the local playlist with the service.
            if (playlist != null && audioService != null) {

                // Get the service Playlist from the AudioService.
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty playlist is only adopted when the ids
                // match. A service playing another section's playlist is left alone, and this
                // activity keeps its own.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {

                    // If the playlist id's match then the two playlists are the same.
                    if (playlist.hasSameId(svcPlaylist)) {

                        // Make local playlist shadow the service playlist.
                        playlist = svcPlaylist;

                        // Reset before anything is handed over, so the service does not resume an
                        // old start offset or start playing by itself. The same pair of calls
                        // precedes every handoff in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Let the list adapter know about the change.
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        // The adapter must point at the same object as playlist, or its rows would
                        // show the old object's current index.
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {

                    // Service doesn't have a playlist yet. Give it this one.
                    audioService.setPlaylist(playlist);

                    // An empty or missing service playlist is replaced. The service then plays
                    // this activity's playlist from the start.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent takes precedence over the first-run
                // autoplay of track 0.
                if (autoPlayTrack >= 0) {

                    // As in refreshList, playback in progress is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);

                    // Clear autoplay flags or else it'll always autoplay when resuming this activity.
                    autoPlayTrack = -1;
                    // Both flags are cleared so a later rebind in onStart does not start playback
                    // again.
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {

                    // Started automatically the first time this activity runs.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update repeat and shuffle indicators.
            updateShuffleIcon(getPlaylistMode());
            // The service may carry other modes, so the indicators are redrawn after the playlist
            // handoff.
            updateRepeatIcon(getRepeatMode());

        } // end onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // serviceBinding stays set, so onStart will not bind again after a disconnect. The
            // system reconnects an existing binding on its own.
            serviceBound = false;

        }

    }; // end playerConnection

    /**
     * Used to bind to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the cache files to use.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // The per-activity cache file name must be set after connecting, since the service is
            // not reachable before.
            audioCacheService.mergeAndDelete("Audio530631_cache.dat");
            // Bring the items' cache states up to date with the downloaded files.
            startCacheSync();

        } // end onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            // Controller state belongs to the lost connection and is dropped with it.
            cacheController = null;

        } // end onServiceDisconnected()

    }; // end cacheConnection

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get the LocalBroadcastManager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio530631_activity_title);

        // Attempt to inflate the music player controls stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub's place.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
            // Later lookups by id find the inflated controls, so all the button setup below must
            // come after this line.
            View v = stub.inflate();
            // If the stub was not inflated then hide it.
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // Set up the playback buttons.
        if (playButton == null) playButton = findViewById(R.id.play);
        // Every control is optional. A layout without one simply gets no listener.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Set up the prev and next button listeners.
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        // Set up the shuffle and repeat icon listeners.
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Get the list view.
        recyclerView = findViewById(R.id.recycler);

        // Turn this on if the items don't expand the recycler view size.
        recyclerView.setHasFixedSize(true);

        // Layout Manager allows placing child items in a vertical list.
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is also used by savePosition and refreshList to save and restore the
        // scroll index.
        recyclerView.setLayoutManager(layoutManager);

        // Get this app's name resource.
        if(appNameRes == -1)
            appNameRes = AppInfo.getAppId(this);

        // True if the track info dialog is shown or its data is being fetched.
        boolean skipShowingTips = false;

        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {

            // Was the track info dialog showing?
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // When the track info dialog was showing, the saved playlist is loaded with age limit
            // 0 instead of one day.
            skipShowingTips = showingTrackInfo;

            // Don't fetch the Shoutcast info again for this stream.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Paused while the activity is getting track info?
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored trackInfoItem means a fetch was in progress, so onPrepareDialog can start
            // it again.
            if (trackInfoItem != null)
                skipShowingTips = true;

            // Get track info dialog settings.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get latest status text.
            nowPlayingText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reports its own.
            if (nowPlayingText != null) {
                setTrackTitle(nowPlayingText);
            }

            // True if the refresh progress should start once the action has been created.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // True if a refresh button is added to the toolbar.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Overwritten below unless the PlaylistManager is still loading.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Indicates this activity was opened from a notification.
        boolean fromNotification = false;

        // autoPlayTrack of -1 means no track was requested.
        Intent intent = getIntent();
        if (intent != null) {

            // Get the index of the track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Activities opened from the notification never start track 0 on their own.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Automatically start playing the first track when this activity opens the first time?
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is still loading, no second load is started. The broadcast receiver
        // picks up the result instead.
        if (!Audio530631_PlaylistManager.isLoading(this)) {

            // Is this playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio530631_track_types, R.array.Audio530631_track_files);

            // The age limit computed here is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day
            // and the same value onRestart uses. The product fits in an int before it widens to
            // long.
            if (playlistExpandable) {

                // Can't start action on the menu item because it hasn't been created yet...
                needRefresh = true;

                // No age limit if the track info dialog is shown or being prepared. Otherwise allow one day.
                long ageLimit = (!showingTrackInfo && !skipShowingTips ? 24 * 60 * 60 * 1000 : 0);

                // Load the saved playlist.
                loadPlaylist(ageLimit);

            }
            else {

                // Use simple Playlist in memory without saving a file.
                Playlist.PlaylistExpander plex = new Playlist.PlaylistExpander(this);
                // Same name as in startExpandPlaylist.
                plex.name = "Audio530631/playlist_971242_810505_530631";

                // Create a static playlist from the array resources.
                plex = plex.addTracks(this, R.array.Audio530631_track_files, R.array.Audio530631_track_titles, R.array.Audio530631_track_descriptions, R.array.Audio530631_track_types);

                plex.expandMode = Playlist.ExpandMode.AUTOMATIC;
                plex.shuffleMode = getPlaylistMode();
                plex.repeatMode = getRepeatMode();
                plex.ownerClassName = getClass().getName();

                // This in-memory playlist is never saved to a file. onStop and onRestart only
                // handle expandable playlists.
                playlist = plex.build();

                // Put the tracks from the local Playlist object in the adapter.
                refreshList();

            } // end if

        }
        else {

            // On a fresh start the expandable flags are computed here. After recreation they come
            // from the saved state.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio530631_track_types, R.array.Audio530631_track_files);

            // Show the refresh progress while the PlaylistManager is building a playlist.
            if (Audio530631_PlaylistManager.isExpanding(this))
                startRefreshProgress();

        } // end if

        // Let the user change the music volume when this activity is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into its container layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The initial rotation is remembered.
        Display defaultDisplay = wm.getDefaultDisplay();
        // A missing display leaves lastRotation at -1.
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();

        // Set up the player control colors.
        applyToolbarColors(-1);


    } // end onCreate()

    @Override
    protected void onRestart() {

        // Should always call through to the superclass.
        super.onRestart();

        // Only expandable playlists are re-read on restart. The static in-memory playlist needs no
        // reload.
        if (playlistExpandable) {

            AdManager.restart();

            // The manager's status decides between rebuilding and reloading. Any other status
            // leaves the current playlist.
            PlaylistStatus currentStatus = Audio530631_PlaylistManager.getStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                // An already expanded playlist is expanded again so new files are merged in.
                startExpandPlaylist();
            }
            else if (currentStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist.
                loadPlaylist(86400000L);
            }
        }

    } // end onRestart()

    @Override
    protected void onResume() {

        // Should always call through to the superclass.
        super.onResume();

    } // end onResume()

    @Override
    protected void onStart() {

        // Should always call through to the superclass.
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure the AudioService is running.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBinding = true;
            // The action and extra are read by the AudioService. BIND_AUTO_CREATE starts the
            // service if needed.
            Intent startIntent = new Intent("com.jalmelin.gematakbiridulfitri.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound with the player, and unbound in onStop.
        if (!cacheBound)
            bindService(new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Make sure receivers have been created.
        if(audioServiceReceiver == null) {

            // Create an IntentFilter for Intents that AudioService can broadcast.
            IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.broadcast.STATE_CHANGED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is non-null exactly while registered: onStart registers it, onStop
            // unregisters and clears it, so it is registered once per start.
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {

            // Create an IntentFilter for Intents that SetRingtoneService can broadcast.
            IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalmelin.gematakbiridulfitri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {

            // These actions must match those the PlaylistManager sends, including the class name
            // prefix.
            IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the seek bar.
        updateSeekBar();

    } // end onStart()

    @Override
    protected void onStop() {

        // Should always call through to the superclass.
        super.onStop();

        // The blink starts again once the player is bound in onStart.
        resetBlink();

        // Make sure the Playlist was saved for next time.
        if (playlistExpandable && !Audio530631_PlaylistManager.isBusy(this))
            savePlaylistFile();

        // Stop synchronizing the cache states.
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the background pass. onPostExecute is then skipped, so
            // the list is not touched after stopping.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from AudioService.
        if (serviceBound || serviceBinding) {
            // A binding still pending when stopping is undone as well.
            unbindService(playerConnection);
            serviceBound = false;
            // Cleared so the next onStart binds again.
            serviceBinding = false;
        }


        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister receivers.
        if(audioServiceReceiver != null) {
            // Receivers are local, so they are unregistered from the same LocalBroadcastManager
            // instance.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Look the views up again when returning to this activity.
        titleView = null;

        // Do not keep polling for progress.
        seekBar = null;
        // Clearing seekBar makes progressUpdater return at its next run, which ends the one-second
        // loop.
        stopRefreshProgress();

    } // end onStop()

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll index and player state every time the activity leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only while Android retains the instance for a configuration change. onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {

        // Cancel the track info task if it is still running.
        if (trackInfoTask != null) {
            // A running fetch must not call back into a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Dropped so the restored state of a new instance does not reuse it.
        trackInfoItem = null;
        audioService = null;

        // Should always call through to the superclass.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    } // end onBackPressed()

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Should always call through to the superclass.
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending. onCreate uses its presence to skip the tips and the
        // age limit.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // The key differs from the field name. Reader and writer must use the same key.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            // Save scroll view vertical position.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {

                // Read from the live view at save time, so the restored dialog opens at the same
                // scroll position.
                trackInfoScrollY = v.getScrollY();

                // Save scroll position to restore later.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);

            }
        }

        // Save the track info dialog settings.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether the refresh progress should start.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        // Save the refresh boolean.
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Restored in onCreate and used there when the PlaylistManager is still loading.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status text.
        outState.putString("StatusText", nowPlayingText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Should always call through to the superclass.
        super.onRestoreInstanceState(savedInstanceState);

    } // end onRestoreInstanceState()

    /**
     * Called when a song has been selected in the list.
     *
     * @param position Zero-based index of the item that was selected.
     */
    @Override
    public final void onItemClick(int position) {

        // No negative numbers.
        if (position < 0)
            return;

        // Play the selected track.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

    } // end onItemClick()

    /**
     * Fill the context menu of a list item.
     *
     * @param menu The context menu that will be created.
     * @param id The index of the selected list item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int id) {

        // Invalid indices get no menu at all. Every item added here uses the list index as its
        // item id.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                // Without an item the header falls back to a generic title, and the track info
                // entry is left out.
                menu.setHeaderTitle(item.title);

                // Add the option to view track info.
                menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone service, matching the check in
            // setRingtone.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
                menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
        }

    } // end onCreateContextMenu()

    /**
     * Activate an item in the context menu.
     *
     * @param item The selected context menu item.
     * @return True if the event was handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Get the list item's index.
        int id = item.getItemId();
        // The item id carries the list index set in onCreateContextMenu, and -1 marks an item that
        // is not from this list.
        if (id == -1)
            return super.onContextItemSelected(item);

        AudioItem selectedItem;
        // The group id picks the action. Groups 1 to 3 double as permission request codes and map
        // to ringtone, notification and alarm.
        switch (item.getGroupId()) {

            // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for trackInfoItem
            // and later replaces dialog 3 with dialog 2.
            case 6:

                // Show information about the item in a dialog.
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {

                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;

            case 1:
                if (ringtoneAllowed) {
                    // Do we have permission to change the user's system settings?
                    if (canWriteSettings()) {
                        // Write-settings permission is checked first. setSoundWithPermission then
                        // checks storage permission before writing.
                        setSoundWithPermission(1, id);
                    }
                    else {

                        // Ask user permission to change system settings.
                        requestWriteSettings(1, id);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    }
                    else {

                        // Ask user permission to change system settings.
                        requestWriteSettings(2, id);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    }
                    else {

                        // Ask user permission to change system settings.
                        requestWriteSettings(3, id);
                    }
                }
                return true;

            case 4:
                if (shareAllowed) {
                    // Build the share intent from the selected track.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(id);
                        if (sharedItem != null) {
                            String nowPlayingText = getNowPlayingText(sharedItem);
                            // getNowPlayingText wraps its result in listening_to, so this fallback
                            // applies only when that wrapped text comes out empty.
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                return true;

            case 11:

                // Download the selected item and play it afterwards.
                if (playlist != null) {

                    selectedItem = playlist.getItem(id);

                    // Live streams and items that cannot be downloaded are ignored silently, but
                    // the menu event still counts as handled.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                        // PendingIntent.getService reuses an existing PendingIntent when the
                        // request code matches and the intents are equal by filterEquals, and
                        // extras are not part of that match. A fresh id per download keeps each
                        // track's index and title.
                        int nextRequestCode = IdGenerator.nextId();

                        // The index in callbackIntent refers to this playlist, so its id is sent
                        // along.
                        Playlist loadedPlaylist = playlist;

                        // Intent that makes the AudioService play the item once it has been downloaded.
                        String title = selectedItem.title;
                        // The PLAY intent is what the cache service fires once the download
                        // finishes. It names the track by index and the playlist by id, so the
                        // service can find it even when this activity is gone.
                        Intent callbackIntent = new Intent("com.jalmelin.gematakbiridulfitri.audio.action.PLAY", null, this, AudioService.class);
                        callbackIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX", id);
                        callbackIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
                        if (loadedPlaylist != null)
                            callbackIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_ID", loadedPlaylist.id);
                        // Lets the service reach this section's PlaylistManager when it has to
                        // reload the playlist.
                        callbackIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_MANAGER_PREFIX", Audio530631_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            callbackIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TITLE", title);
                        }

                        // Let the service load the saved playlist.
                        Intent loadIntent = Audio530631_PlaylistManager.createLoadIntent(this, "Audio530631_playlist.json");
                        // The nested load intent lets the service read the saved playlist file
                        // before playing if it holds no playlist. It uses its own request code so
                        // it does not collide with playIntent.
                        callbackIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(
                                this,
                                nextRequestCode,
                                callbackIntent,
                                0);

                        // A null PendingIntent means the play callback could not be built, so no
                        // download starts.
                        if (playIntent != null) {

                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent, which also starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true, playIntent);
                            }
                            else {
                                // Ask the AudioCacheService to start downloading the item.
                                Intent downloadIntent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }

                }
                return true;

            case 12:

                // Queue the selected item for download.
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    // Same rule as the download-and-play option: only downloadable tracks that are
                    // not live streams are queued.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.url);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancel only works through a bound cache service. There is no intent fallback.
                if (playlist != null && audioCacheService != null) {

                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                return true;

            // Both groups simply play the track at the given index.
            case 14:
            case 15:

                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this playlist and the selected row is
            // its current track. Otherwise the menu event is consumed without effect.
            case 16:
                if (audioService != null && playlist != null) {

                    // Is the service playing the selected item of the current playlist?
                    boolean liveAudioWithPlaylist = (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id));

                    // Pause the selected item.
                    if (liveAudioWithPlaylist) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;

            case 17:

                if (audioService != null && playlist != null) {

                    // Is the service playing the selected item of the current playlist?
                    boolean liveAudioWithPlaylist = (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id));
                    if (liveAudioWithPlaylist) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;

            // Rewinds the live track when it is playing. Otherwise only the cached resume position
            // is reset to 0.
            case 18:

                if (audioService != null && playlist != null) {

                    // Is the service playing the selected item of the current playlist?
                    boolean liveAudioWithPlaylist = (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id));

                    // Set when a cache position was reset or the live track was rewound, so the
                    // list redraws to show the change.
                    boolean cacheItemChanged = false;

                    // Seek to the beginning of the track.
                    if (liveAudioWithPlaylist) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        // The cache progress is reset with the seek so a later resume starts at 0
                        // as well.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                        }
                        cacheItemChanged = true;
                    }
                    else if (audioCacheService != null) {

                        audioCacheService.setProgress(playlist.getUrl(id), 0);
                        cacheItemChanged = true;
                    }

                    if (cacheItemChanged) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        // A bound cache service deletes directly. Otherwise a DELETE intent starts
                        // the service.
                        if (audioCacheService != null) {

                            // Ask the AudioCacheService to delete the downloaded item.
                            audioCacheService.deleteItem(selectedItem.url);
                        }
                        else {

                            Intent deleteIntent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:

                // The context menu item was not handled by this listener.
                return super.onContextItemSelected(item);
        }

    } // end onContextItemSelected()

    @Override
    public void onClick(View view) {

        // Clicks without a view are ignored.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button always hands this playlist to the service, replacing any other
                // section's playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the current track of this playlist, or track 0 when there is no playlist.
                playIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // Only the service moves to another track when it plays this playlist. Otherwise only
            // the local selection moves and the list is redrawn.
            if (isServiceUsingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Move the selection in the local playlist only.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isServiceUsingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Move the selection in the local playlist only.
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffle on, so a click returns to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes.
            switch (getRepeatMode()) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the system settings screen that grants the write settings permission.
        if (requestCode == 50) {
            // The result code is not used. Only the permission state after returning counts, since
            // the settings screen does not report a result.
            if (canWriteSettings()) {
                // Resumes the stored sound request. That call may still ask for the storage
                // permission.
                if (permissionRequestCode != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
            }
            else {
                // Permission still missing, so the pending request is dropped.
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // Called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Create a status text for the player.
     *
     * @param item The selected track item.
     * @return The resulting status text.
     */
    private String getNowPlayingText(AudioItem item) {

        // Starts empty so items with no title and no URI still produce a string.
        String nowPlayingText = "";
        if (item != null) {

            // Does the item have a title?
            String title = item.title;
            // With a title, details are appended in brackets. Example: title "Intro", artist
            // "Band", album "Live" gives "Intro (Band, Live)".
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {

                    // Only non-empty fields are joined, with ", " between them. With only an album
                    // the result is "Intro (Live)".
                    String displayedTitle = title + " (";

                    if (haveArtist) {

                        displayedTitle += artist;

                        if (haveAlbum) {

                            displayedTitle += ", " + album;
                        }
                        if (haveYear) {

                            displayedTitle += ", " + year;
                        }
                    }
                    else {

                        if (haveAlbum) {

                            displayedTitle += album;
                            if (haveYear) {

                                displayedTitle += ", " + year;
                            }
                        }
                        else if (haveYear) {

                            displayedTitle += year;
                        }
                    }
                    displayedTitle += ")";
                    title = displayedTitle;
                }

                // Append the URL?
                if (item.isWebUrl()) {

                    // Web URLs follow the title after one space.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;

                } // end if

                // Set the status text.
                nowPlayingText = title;

            } // end if
            else {

                // Use the URL if there is one.
                String url = item.url;
                // With no title the URI alone is used, without brackets.
                if (url != null && url.length() > 0) {

                    nowPlayingText = item.url;
                }

            } // end else
        }

        // Always wrapped in listening_to, even when the inner text is empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * BroadcastReceiver for intercepting Intents broadcast by the AudioService. The AudioService broadcasts Intents when the
     * player's state changes or the playlist moves from one track to the next.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the broadcast Intent's action.
            String action = intent.getAction();

            // Every broadcast, including errors, is ignored while the service plays another
            // playlist, so this screen never shows another section's state.
            boolean isPlayingActive = isServiceUsingPlaylist();
            if (!isPlayingActive)
                return;

            if ("com.jalmelin.gematakbiridulfitri.broadcast.STATE_CHANGED".equals(action)) {

                // valueOf throws on a state name that is not an AudioService.State constant.
                String stateString = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.STATE");
                intent.getIntExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateString)) {

                    // A stopped player clears the title, unless it already shows no_track.
                    case Stopped:
                        // Reset the SeekBar and the current time.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Clear the track title.
                        if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // Set the status text if a service is playing.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Switch to the pause button while buffering.
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking time. Stopped, Preparing and Playing all stop
                        // it through resetBlink.
                        if (blinkTask != null)
                            blinkTask.start();
                        break;

                    default:
                        break;
                }

                // Refresh the list items.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } // end if
            else if ("com.jalmelin.gematakbiridulfitri.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the seek bar to reflect changes in the playback time.
                if (seekBar != null) {

                    // A missing position reads as 0, which moves the bar to the start.
                    int position = intent.getIntExtra("com.jalmelin.gematakbiridulfitri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Show the formatted elapsed time.
                    setCurrentTime(TimeFormat.format(position));
                }

            } // end if
            else if ("com.jalmelin.gematakbiridulfitri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update "Now Playing" text if it changed.
                String text = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // shown, the title is cleared instead of being replaced.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            } // end if
            else if("com.jalmelin.gematakbiridulfitri.broadcast.TRACK_CHANGED".equals(action)) {
            } // end else if
            else if("com.jalmelin.gematakbiridulfitri.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            } // end else if

        } // onReceive()

    } // AudioServiceReceiver

    /**
     * BroadcastReceiver for Intents broadcast by the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * BroadcastReceiver for intercepting Intents broadcast by the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the broadcast Intent's action.
            String action = intent.getAction();
            if ("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.jalmelin.gematakbiridulfitri.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * BroadcastReceiver for intercepting Intents broadcast by the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the broadcast Intent's action.
            String action = intent.getAction();
            // The loaded playlist is fetched from the manager rather than from the broadcast. A
            // null result leaves the current playlist and list unchanged.
            if ("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Is the service playing this activity's playlist?
                boolean serviceUsingSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

                // Save current settings to restore later.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The service check and the two mode reads above must run before playlist is
                // replaced. The check compares the service with the old playlist, and the modes
                // are copied onto the loaded one so the user's shuffle and repeat choices survive
                // a reload.
                Playlist swap = Audio530631_PlaylistManager.getLoadedPlaylist();
                if (swap != null) {

                    // Replace current playlist with the one loaded from a file.
                    playlist = swap;

                    // Restore repeat and shuffle settings.
                    playlist.repeatMode = repeatMode;
                    // The loaded file may hold other modes. The values read just before the swap
                    // win.
                    playlist.shuffleMode = playlistMode;

                    // Hand the new playlist to the service.
                    syncServicePlaylist(playlist);

                    // Update ListAdapter.
                    refreshList();

                    // The playlist is here now: bring its items' cache states up to date.
                    if (cacheBound)
                        startCacheSync();

                    // Update repeat and shuffle indicators.
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save this copy of the playlist.
                    savePlaylistFile();

                    // Also true when the service had no playlist at all, so a fresh service starts
                    // on the reloaded playlist.
                    if (serviceUsingSamePlaylist) {

                        // Repeats the handoff done in syncServicePlaylist, and here it covers the
                        // case where the service had no playlist yet.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the SeekBar and Playback Buttons.
                    updateSeekBar();

                    // Blink the current time if audio is paused.
                    if (audioService != null && isServiceUsingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } // end if
            else if ("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Build the playlist from the resources instead.
                startExpandPlaylist();
            } // end else if
            else if ("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Is the service playing this activity's playlist?
                boolean serviceUsingSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

                // Save current settings to restore later.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // Same swap as for PLAYLIST_LOADED, but without savePlaylistFile: the expand
                // request already asks the manager to save after expanding.
                Playlist swap = Audio530631_PlaylistManager.getLoadedPlaylist();
                if (swap != null) {

                    // Replace current playlist with the expanded one.
                    playlist = swap;

                    // Restore user options.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Hand the new playlist to the service.
                    syncServicePlaylist(playlist);

                    // Update ListAdapter.
                    refreshList();

                    // The playlist is here now: bring its items' cache states up to date.
                    if (cacheBound)
                        startCacheSync();

                    // Update repeat and shuffle indicators.
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUsingSamePlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                } // end if

                // Runs even when no playlist came back, so the refresh spinner never stays on
                // after an expand broadcast.
                stopRefreshProgress();

            } // end else if
            else if ("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } // end else if
            else if ("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI. Load and save errors are ignored here.
                String stateString = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.STATUS");
                if (stateString != null) {

                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:

                            // Stop showing the refresh progress.
                            stopRefreshProgress();

                            break;
                        default:
                            break;
                    }

                } // end if

            } // end else if

        } // end onReceive()

    } // PlaylistManagerReceiver

    /**
     * Ask the PlaylistManager to build the playlist from the track resources.
     */
    private void startExpandPlaylist() {

        // The application context is used because the PlaylistManager outlives this activity.
        Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio530631_PlaylistManager.class);

        // Create the Playlist to expand and set its playlist and repeat modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same name as the in-memory playlist built in onCreate.
        expander.name = "Audio530631/playlist_971242_810505_530631";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The empty playlist with the current modes is stored in the manager before the service is
        // started. The expanded result comes back through getLoadedPlaylist in PLAYLIST_EXPANDED.
        Audio530631_PlaylistManager.setLoadedPlaylist(expander.build());

        // Pass the track resource arrays.
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530631_track_files);
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530631_track_titles);
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530631_track_descriptions);
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530631_track_types);

        // Same file name as used by load and save, so the expanded playlist replaces the saved
        // one.
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME", "Audio530631_playlist.json");

        // Save the playlist once it has been expanded.
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service using an Intent.
        startService(expandIntent);

        // Show the refresh progress.
        startRefreshProgress();

    } // startExpandPlaylist()

    /**
     * Show the tracks of the current playlist in the list.
     */
    private void refreshList() {

        // Is the list ready to use?
        if (recyclerView == null)
            return;

        // Create the adapter or give it the new playlist.
        if (recyclerView.getAdapter() == null) {

            // The adapter is created once. Later refreshes only swap its playlist so the
            // RecyclerView keeps its scroll state.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio530631);

            recyclerView.setAdapter(adapter);

        }
        else {

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list index position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            // Restores the index written by savePosition in onPause and on refresh. 0 means the
            // top of the list.
            int adapterIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(adapterIndex);
            }
        }

        // Start the requested track if the service isn't already playing this playlist.
        if (playlist != null && audioService != null) {
            // Runs only once the service is bound. Before that, onServiceConnected handles
            // autoplay instead.
            if (autoPlayTrack >= 0) {
                boolean serviceUsingSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                // Autoplay never interrupts the service while it plays this playlist, or while it
                // plays another one that is not paused.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsingSamePlaylist))
                    playTrack(autoPlayTrack);
                // The requested track is consumed whether or not it started, so the next refresh
                // does not replay it.
                autoPlayTrack = -1;
            }
            else {
                // No autoplay request: leave the flags alone.
                if (!autoPlayPending)
                    return;
                boolean serviceUsingSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsingSamePlaylist))
                    playTrack(0);
            }
            // First-run autoplay happens at most once, after the first refresh with a bound
            // service.
            autoPlayPending = false;
        }

    } // refreshList()

    /**
     * Set a track of the playlist as ringtone, notification or alarm sound.
     *
     * @param position Zero-based index of the item in the list to set.
     * @param ringtoneType The type of ringtone that will be set.
     */
    private void setRingtone(int position, int ringtoneType) {

        // Only write the sound when the external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // The check order decides which message appears: storage first, then playlist, item,
            // live stream and phone service.
            if (playlist != null) {

                // An invalid index gives a null item and the could-not-get-item toast, not an
                // exception.
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {

                    // Live streams have no file to set as a sound.
                    if (item.type.isLiveStream()) {

                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only allow assigning the ringtone when there is a phone service.
                    if (!hasPhoneService() && ringtoneType == 1) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    else {

                        // Let the SetRingtoneService write the sound.
                        Intent ringtoneIntent = new Intent(Audio530631.this, SetRingtoneService.class);
                        // The item and its playlist folder go to SetRingtoneService, which
                        // resolves the file. Results come back through SetRingtoneReceiver.
                        ringtoneIntent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);

                    } // end else
                }
                else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                } // end else

            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } // end if
        else
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

    } // end setRingtone()

    /**
     * Stop blinking and show the current time.
     */
    private void resetBlink() {

        // Without the time view nothing is reset, and blinking may continue.
        if (blinkTask != null && currentTimeView != null) {

            blinkTask.stop();

            // Show the current time now.
            currentTimeView.setVisibility(View.VISIBLE);
        }

    } // end resetBlink()

    /**
     * Blinks the current time while the playback is paused.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {

            // Each tick flips the time view between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            // Prevent NullPointerException when this activity is closing.
            if (audioService == null || seekBar == null)
                return;

            // -1 means no position is available.
            int position = audioService.getPosition();
            // A valid position moves the bar and formats the time. Otherwise the time shows 0:00.
            if (position != -1) {

                // Set the seek bar position.
                seekBar.setProgress(position);

                // Set the current time.
                String formattedTime = TimeFormat.format(position);
                setCurrentTime(formattedTime);
            }
            else {

                // ProgressBar clamps -1 into its range, so the bar shows the start.
                seekBar.setProgress(position);

                setCurrentTime("0:00");

            } // end else

            // Reposts itself every 1000 ms only while playing. Once paused or stopped the loop
            // ends until updateSeekBar starts it again.
            if (audioService.isPlaying()) {

                // Update again in a second.
                seekBar.postDelayed(progressUpdater, 1000);

            } // end if

        } // end of run()

    }; // end progressUpdater

    /**
     * Change the repeat mode.
     *
     * @param newMode The repeat mode that was just engaged.
     * @param message Text to show in a toast, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

        // Update the service and the playlist.
        if (audioService != null) {
            // Service and local playlist are both updated, since they may be separate objects.
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Make sure the indicator changes to reflect the new repeat mode.
        updateRepeatIcon(newMode);

        // Save the new repeat mode in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // The mode is stored by enum name in the file shared by all audio activities, so
                // every section uses the same repeat mode.
                ed.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so the next getRepeatMode reads the new value.
                ed.commit();
            }
        }

        // Menu selections pass a null message and show no toast.
        if (message != null && message.length() > 0)
            showToast(message);

    } // setRepeatMode()

    /**
     * Change the shuffle mode.
     *
     * @param newMode The shuffle mode that was just engaged.
     * @param message Text to show in a toast, or null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {

        // Update the local Playlist.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Shuffling reorders the playlist right away. Turning shuffle off does not restore an
            // order here.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the AudioService Playlist.
        Playlist svcPlaylist = null;
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newMode;
            // The service copy is shuffled only when its order differs from the local one, or when
            // there is no local playlist. A copy already in the local order is left as is.
            if (svcPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.isEqualTo(playlist) : true))
                svcPlaylist.shuffle();
        }

        // Redraw the shuffle icon to indicate the shuffle mode changed.
        updateShuffleIcon(newMode);

        // Save the shuffle mode in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", newMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);

    } // end setPlaylistMode()

    /**
     * Update the indicator button to show the correct repeat mode.
     *
     * @param mode The repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            switch (mode) {

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The final SRC_IN filter with activeColor is the one that applies.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }

        } // end if

    } // end updateRepeatIcon()

    /**
     * Update the indicator button to show the correct shuffle mode.
     *
     * @param mode The shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {

            switch (mode) {

                case SEQUENTIAL:

                    // Show the shuffle icon in the inactive color.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffle on keeps the current drawable and only changes its color.
                case SHUFFLE:

                    // Show the shuffle icon in the active color.
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    // Show the shuffle icon in the inactive color.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }

        } // end if

    } // end updateShuffleIcon()

    /**
     * Show a message in a toast.
     *
     * @param message The toast text.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            // Reuse one toast so messages don't pile up.
            if (toast == null) {
                // A single Toast is reused, so quick taps replace the text instead of queuing
                // several toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }

        }

    } // end showToast()

    /**
     * Show the refresh progress on the refresh action. If the action doesn't exist yet then refreshPending is set so the
     * progress starts once the options menu has been created.
     */
    private void startRefreshProgress() {

        // Starts the indicator only once the menu item exists.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        // Without the menu item the request is kept, and onCreateOptionsMenu starts the progress
        // once the item is created.
        refreshPending = (refreshItem == null);


    } // end startRefreshProgress()

    /**
     * Stop the progress indicator.
     */
    private void stopRefreshProgress() {

        // Cleared in either case so a later menu creation does not restart it.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);


        // Flag is checked in onCreateOptionsMenu.
        refreshPending = false;

    }

    /**
     * Update the seek bar, times, title and buttons from the AudioService.
     */
    private void updateSeekBar() {

        // If audio is playing, enable the seek bar and update button state.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The bar is live only while the service plays this playlist. Otherwise everything
            // falls back to the no-track state.
            if (audioService != null && isServiceUsingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared player. An unprepared one
                // leaves the bar at 0.
                if (audioService.hasTrack()) {
                    // The maximum is the duration in the same units as the positions passed to
                    // setProgress and TimeFormat.
                    seekBar.setMax(audioService.getDuration());

                    // Set the status text if it hasn't been initialized yet.
                    if (titleView == null || nowPlayingText == null || nowPlayingText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position, shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {

                        seekBar.setProgress(position);

                        // Set the current time.
                        String formattedTime = TimeFormat.format(position);
                        setCurrentTime(formattedTime);
                    }
                    else {

                        seekBar.setProgress(0);

                        setCurrentTime("0:00");

                    }

                    // Set the running time.
                    int total = audioService.getDuration();
                    if (total != -1) {

                        String formattedTime = TimeFormat.format(total);
                        setTotalTime(formattedTime);
                    }
                    else {

                        setTotalTime("0:00");

                    }

                    // Starts the progressUpdater loop. A second call while playing posts another
                    // runnable.
                    if (audioService.isPlaying()) {

                        // Update again in a second.
                        seekBar.postDelayed(progressUpdater, 1000);

                    } // end if
                }
                else {
                    seekBar.setProgress(0);
                }

                // Handle user touches.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek. Progress set by code also fires this callback but
                        // is ignored.
                        if (fromUser && audioService != null) {

                            // Seek only if the service is playing this playlist.
                            if (isServiceUsingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Set the text.
                            setCurrentTime(TimeFormat.format(progress));
                        }

                    } // end onProgressChanged()

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null here because of the check that opens this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Bar and buttons are reset while the service plays another playlist or is
                // unbound.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // Redraws the rows so none of them still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    } // end updateSeekBar()

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Show the pause button if audio is playing.
        boolean isPlayingActive = (isPlaying && isServiceUsingPlaylist());

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
            if (isPlayingActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlayingActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);

    } // end updatePlayPauseButtons()

    /**
     * Move the seek bar to the beginning and reset the current time.
     */
    private void resetSeekBar() {

        // Looks the bar up again after onStop cleared it.
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Set the current time display text.
     *
     * @param position Formatted time string.
     */
    private void setCurrentTime(String position) {

        // The view is cached after the first lookup. onStop does not clear it.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }

    }

    /**
     * Set the total playing time text.
     *
     * @param position Formatted time string.
     */
    private void setTotalTime(String position) {

        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(position);
        }

    }

    /**
     * Start playing the selected track using the AudioService.
     *
     * @param position Zero-based index of the track that will start playing.
     */
    private void playTrack(int position) {

        // The local index is set even when the service is unbound, so the list highlights the
        // chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioItem item = null;
        // The item comes from the adapter. An index out of its range is expected to give null, and
        // then nothing plays.
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (listAdapter != null)
            item = (AudioItem) listAdapter.getItem(position);

        // The service needs both an item and a connection. Otherwise only the selection changes.
        if (item != null && audioService != null) {

            // The service always gets this playlist, replacing any other section's playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Ask the AudioService to play the item.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Look the title view up again.
            titleView = null;

            // While unbound, the play intent doubles as the bind intent. onServiceConnected then
            // updates the bar and buttons.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Clearing titleView above lets updateSeekBar set the title from the service.
                updateSeekBar();
            }
        }

    } // end playTrack()

    /**
     * @return Event name for this activity type.
     */
    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * @return Class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * @return "Audio".
     */
    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    /**
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio530631_activity_title);
    }

    /**
     * @return False.
     */
    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    /**
     * @return True if the parent activity can be reached with the material theme.
     */
    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * @return False.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * Inflate options menu items from XML.
     *
     * @param menu Menu to fill.
     * @return True if the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Put the share action on the toolbar?
        if (shareVisible) {

            MenuItem actionMenuItem = menu.findItem(R.id.share);
            if (actionMenuItem != null) {

                actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (actionMenuItem != null) {
                    actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    actionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else {

            // The share action is removed unless it is shown on the toolbar.
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists.
        if (needRefresh) {

            // Save the menu item so it can show the refresh progress later.
            refreshItem = menu.findItem(R.id.refresh);

            // Start the refresh progress if it was requested before the menu existed.
            if (refreshPending)
                startRefreshProgress();
        }
        else {

            // Cleared so startRefreshProgress and stopRefreshProgress do not touch a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass adds its own items. false is passed through as given.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {

            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {

                // Any mode other than SEQUENTIAL checks shuffle on.
                MenuItem menuItem = shuffleMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {

                    menuItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {

            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {

                // Defaults to off for modes not listed.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {

                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Respond to item selected events.
     *
     * @param item MenuItem that was activated by the user.
     * @return True if this activity handled the menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message = null;

        switch (item.getItemId()) {
            // Shuffle items leave handled false, so after the mode changes the item is still
            // passed to the superclass, and its result is returned.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                break;
            // Repeat changes apply only with a playlist. Without one the item goes to the
            // superclass.
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                handled = true;

                // Saves the scroll index before the list is rebuilt.
                savePosition();

                // Rebuild the playlist.
                startExpandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.stop:

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;

                break;

            case R.id.share:

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                // Get now playing info.

                String nowPlayingText = "";
                // A prepared service provides the text and, for web URLs, the URL. no_track is
                // never shared.
                if (audioService != null && audioService.hasTrack()) {

                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, description);

                    // Append the track url.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {

                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";

                        nowPlayingText += currentItem.url;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the current local item is used when there is
                    // one.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the app name so the share text is never empty.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;

                break;
            default:
                break;
        }

        // Only unhandled items reach the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled)
                return true;
        }

        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color, so only the text colors are applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        // textColor may be -1, which makes applyToolbarColors take the theme color.
        applyToolbarColors(textColor);
    }

    /**
     * Color the player controls.
     *
     * @param color The active color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int color) {

        // -1 selects the toolbar theme's primary text color. As an int, -1 is also opaque white,
        // so white takes the theme color as well.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        }
        else
            activeColor = color;

        // Derive the inactive color from the toolbar theme.
        inactiveColor = activeColor;
        // The inactive color derives from the active one. Without a toolbar theme both are the
        // same.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);

        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(activeColor);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(activeColor);
    }

    /**
     * Stores the list index, player state and current track in this activity's own preferences,
     * separate from getPrefs.
     */
    private void savePosition() {

        if (layoutManager != null) {

            // The first completely visible item is the list position to restore.
            int adapterIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no item is completely visible, and it is stored as 0.
            if (adapterIndex == -1)
                adapterIndex = 0;

            // Save the list position, the player state and the current track.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    // Read back by refreshList.
                    ed.putInt("listIndex", adapterIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously so the values exist before the activity stops.
                    ed.commit();
                }
            }

        }


    }

    /**
     * @return The shared preferences of the audio activities.
     */
    private SharedPreferences getPrefs() {

        // One file for all audio activities, so repeat and shuffle modes are shared between them.
        return getSharedPreferences("com.jalmelin.gematakbiridulfitri.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the preferred repeat mode. The default is OFF.
     *
     * @return Shared repeat mode preference for this activity.
     */
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences prefs = getPrefs();
        // The fallback below runs only when getPrefs returns null. valueOf throws on a stored name
        // that is not a RepeatMode constant.
        Playlist.RepeatMode mode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
        if (mode == null) {

            // Get the mode from a Playlist object.
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Get the preferred shuffle mode. The default is SEQUENTIAL.
     *
     * @return Shared shuffle mode preference for this activity.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        SharedPreferences prefs = getPrefs();
        // Same rules as getRepeatMode. The default is SEQUENTIAL.
        Playlist.ShuffleMode mode = (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
        if (mode == null) {

            // Get the mode from a Playlist object.
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Set up dialogs.
     *
     * @param id The dialog id.
     * @return The new dialog that was created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {

            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
            // fields and the scroll position.
            case 2:

                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so rotation does not bring the dialog
                        // back.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // Dialog 3 is the wait dialog. onPrepareDialog starts the fetch each time it is shown.
            case 3:

                // Progress dialog while the track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Stop the task if the dialog closes.
                        if (trackInfoTask != null) {
                            // The dialog is removed so the next showDialog(3) builds a new one.
                            // Only done while a task exists.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        } // end switch
        return dialog;

    } // end onCreateDialog()

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Fields come from the track info strings. Empty or null ones hide their heading, line and
        // text.
        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for album, year, Shoutcast status and
                // description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position after the text is set.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out. Scrolling
                            // earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {

                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }

            } // end if

        }
        else if (id == 3) {

            // Start fetching the track info of the selected item.
            final AudioItem item = trackInfoItem;
            // No item means nothing to fetch, and the wait dialog is removed.
            if (item != null) {
                // Live streams get Shoutcast status instead of file tags.
                if (item.type.isLiveStream()) {

                    // Read the Shoutcast status unless this stream failed last time.
                    if (hasBadHtmlChanged(item.url)) {
                        // Kept until the result arrives, so a recreated activity can restart the
                        // fetch.
                        trackInfoItem = item;

                        TrackInfoLoader.ResultListener infoListener = new TrackInfoLoader.ResultListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A stream that could not be read is not fetched again.
                                if (code == -3 || code == -1)
                                    lastBadHtml = url;
                            }
                        };

                        TrackInfoLoader reader = new TrackInfoLoader(infoListener);
                        // Cancelled in onDestroy and when the wait dialog is cancelled.
                        trackInfoTask = reader;
                        reader.execute(new String[]{item.url});
                        return;
                    }

                    // Show the track info without the Shoutcast status.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                trackInfoItem = item;

                // Show the tags once they have been read.
                InfoCallback tagsListener = new InfoCallback() {
                    @Override
                    public void onInfo(TrackDetails details) {
                        // The fetch is done: clear both so onSaveInstanceState no longer reports a
                        // pending fetch.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        trackInfoTitle = details != null ? details.title : item.title;
                        trackInfoArtist = details != null ? details.artist : "";
                        trackInfoAlbum = details != null ? details.album : "";
                        trackInfoYear = details != null ? details.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        // The wait dialog is replaced by the info dialog. It opens at the top.
                        removeDialog(3);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Asset files are opened locally. Other items are read remotely by URI.
                if (item.isAsset()) {

                    // Read the tags of the file in the assets.
                    TrackInfoTask fileReader = new TrackInfoTask(tagsListener);
                    trackInfoTask = fileReader;
                    try {

                        String file = item.url;
                        String folder = playlist.folder;
                        // Adds the playlist folder. Example: folder "a" and uri "b.mp3" give
                        // "a/b.mp3". An empty or null folder uses the uri as is.
                        if (folder != null && !"".equals(folder))
                            file = folder + "/" + file;
                        // openFd throws IOException for a missing asset. Compressed assets cannot
                        // be opened this way either.
                        AssetFileDescriptor afd = getAssets().openFd(file);
                        fileReader.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();

                        // Cleared before posting so the basic info is shown without a pending
                        // fetch.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // The handler belongs to the main thread, where dialog calls must run.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Show the basic info of the item instead.
                                    removeDialog(3);
                                    fillTrackInfo(item, TrackInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });

                        }
                    }
                    return;

                }

                // Read the tags of the remote file.
                TrackDownloadTask reader = new TrackDownloadTask(tagsListener);
                trackInfoTask = reader;
                reader.execute(new String[]{item.url});
                return;
            }

            // Posted rather than called directly, so the dialog is not removed while it is still
            // being prepared.
            if (handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Remove the progress dialog.
                        removeDialog(3);

                    }
                });
            }

        } // end else if

    } // end onPrepareDialog()

    /**
     * Show the track info dialog for a stream.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {

        // Cleared first because the listener may run off the UI thread. The dialog work is posted
        // to the handler.
        trackInfoTask = null;
        trackInfoItem = null;

        // new Handler() binds to the thread that created the activity, the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // Remove the progress dialog on the UI thread.
                    removeDialog(3);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }

    } // end showTrackInfo

    /**
     * Fill the track info dialog fields from the item and its Shoutcast status.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {

        String description;
        // Compared by reference with empty(), so only that exact object counts as no status.
        if (info != null && info != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With a stream title the dialog title becomes the track title, a blank line, then the
            // stream title.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;

            // Shoutcast statistics.
            description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            description = "";
        }

        // Live streams have no tags, so artist, album and year are cleared and their rows hide.
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Check whether a stream differs from the one stored in "lastBadHtml".
     *
     * @param html The stream URL.
     * @return True if the URL is not null and differs from the stored one.
     */
    private boolean hasBadHtmlChanged(String html) {

        // A null URL counts as unchanged, so no fetch starts for it.
        return (html != null && !html.equals(lastBadHtml));

    } // end hasBadHtmlChanged()

    /**
     * Every title change goes through here so nowPlayingText matches what is shown, and the next
     * save stores it.
     */
    private void setTrackTitle(String text){
        nowPlayingText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Give the service the new version of the playlist it may be playing, keeping its current track.
     *
     * @param newPlaylist The newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Does nothing while unbound or when there is no new playlist. The service then keeps
        // whatever playlist it had.
        if (audioService != null && newPlaylist != null) {

            Playlist serviceCopy = audioService.getPlaylist();
            if (serviceCopy != null) {

                Playlist.isLoggingEnabled();
                // The shown callers set the field playlist to newPlaylist just before calling, so
                // this compares the service copy with the new playlist. The index repair below
                // runs only when they are not identical.
                if (!serviceCopy.isEqualTo(playlist)) {

                    // A service playing a playlist with another id keeps it. Returning here also
                    // skips the setPlaylist call at the end, so the service is not switched away
                    // from its own playlist.
                    if (!serviceCopy.hasSameId(newPlaylist))
                        return;

                    // Find the track the service is playing in the new playlist.
                    int servicePlayingPos = serviceCopy.getCurrentIndex();
                    // The service's stored index is trusted only when the item at that index is
                    // the item the service is actually playing. Otherwise the track is looked up
                    // again in the new playlist.
                    if (servicePlayingPos == -1 || !AudioItem.isSameTrack(serviceCopy.getItem(servicePlayingPos), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {

                            // First try an item match. If that gives -1, fall back to the URI. A
                            // track whose URI is also gone leaves the position at -1, and the new
                            // playlist keeps its own current index.
                            servicePlayingPos = newPlaylist.indexOf(currentItem);

                            // Search again using the URI.
                            if (servicePlayingPos == -1)
                                servicePlayingPos = newPlaylist.indexOf(currentItem.url);
                        }
                        else
                            servicePlayingPos = -1;
                    }

                    // An index from the old copy can be out of range for a shorter new playlist,
                    // so it is applied only when valid.
                    if (newPlaylist.isValidIndex(servicePlayingPos))
                        newPlaylist.setCurrentIndex(servicePlayingPos);
                }

                // Carry the service's play state over so the list shows playing or paused on the
                // right row after the swap.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, or had one with the same id. In both cases
            // the service now plays from the new object, starting at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The file name must match the one used by save and expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Ask the PlaylistManager to load the saved Playlist.
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, Audio530631.this, Audio530631_PlaylistManager.class);
        loadIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME", "Audio530631_playlist.json");
        // onCreate passes one day, or 0 when the track info dialog is shown or being prepared.
        // onRestart passes one day.
        loadIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is handed to the manager through setLoadedPlaylist, not through the intent, so
     * it must be set before the service starts.
     */
    private void savePlaylistFile() {
        // Ask the PlaylistManager to save the current Playlist.
        Intent saveIntent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio530631_PlaylistManager.class);
        saveIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME", "Audio530631_playlist.json");
        // A null playlist is passed on as it is. What the manager does with it is up to the
        // manager.
        Audio530631_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The code and index are stored first because the permission dialog and
     * onRequestPermissionsResult read them later, after this method has returned.
     */
    private void setSoundWithPermission(int permissionRequestCode, int position) {
        this.permissionRequestCode = permissionRequestCode;
        pendingItemIndex = position;

        // WRITE_EXTERNAL_STORAGE is needed as well as write settings before the sound is written.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android suggests a rationale, the request waits for the user's OK. Cancel,
            // dismissal and any other button clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request code passed on is 1, 2 or 3, which
                            // onRequestPermissionsResult maps back to a sound type.
                            case Dialog.BUTTON_POSITIVE:
                                // Request the permission after the explanation.
                                ActivityCompat.requestPermissions(Audio530631.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio530631.this.permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                Audio530631.this.permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                Audio530631.this.permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio530631.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, onCancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // Maps the request code to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4).
            switch (permissionRequestCode) {
                case 1:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared only when the write happened here. While a request is pending the values
            // must stay for the result callback.
            this.permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the pending request so onActivityResult can resume it when the user returns from the
     * system settings screen.
     */
    private void requestWriteSettings(int permissionRequestCode, int position) {
        this.permissionRequestCode = permissionRequestCode;
        pendingItemIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Open the system screen that grants this app the write settings permission.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page for this app directly
                        // instead of the list of all apps.
                        settingsIntent.setData(Uri.parse("package:com.jalmelin.gematakbiridulfitri"));
                        // Request code 50 is what onActivityResult checks for.
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        Audio530631.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        Audio530631.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio530631.this.permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that, write-settings access is granted
     * with the app install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Expects RingtoneManager types, so alarm is 4, not 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch(ringtoneType) {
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
                // Any other value throws. The callers here pass only the three RingtoneManager
                // types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Handles only the request codes 1 to 3 used by setSoundWithPermission. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int ringtoneType = -1;
        boolean setRingtone = false;
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted and is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    setRingtone = true;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    setRingtone = true;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    setRingtone = true;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // pendingItemIndex was stored before the request was made. A denied request skips the
        // write.
        if(setRingtone)
            setRingtone(pendingItemIndex, ringtoneType);
        // The pending request is cleared for every code, granted or not.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one listener that tells OK and cancel apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * @return True if the AudioService is using this activity's playlist.
     */
    private boolean isServiceUsingPlaylist() {
        // False while unbound or without a playlist. Many UI updates depend on it.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Starts a CacheSyncTask, cancelling one that is still running so that one sync runs at a time.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = Audio530631.this;
        cacheSyncTask.execute();
    }

    /**
     * @return True if the cached file exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // Needs a bound cache service and a non-empty name. Otherwise the file counts as missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Test for availability of phone service.
     *
     * @return True if the device has a phone service.
     */
    private boolean hasPhoneService() {

        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone service. Only PHONE_TYPE_NONE counts as
        // none.
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    /**
     * AsyncTask that brings the cache states of the playlist items up to date with the downloaded files and the
     * AudioService, then refreshes the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Read by every step below without a null check, so it must be set before execute().
         */
        Audio530631 owner;

        /**
         * Runs off the UI thread. It reads the activity's fields directly and uses only service
         * calls and flags, no views.
         */
        @Override
        protected final Object doInBackground(Object[] args) {

            // Did anything change that should force a list refresh?
            boolean cacheChanged = false;

            // Without a playlist or a bound cache service there is nothing to sync, and the result
            // is false.
            if (owner.playlist != null && owner.audioCacheService != null) {

                // Read once so every track in this pass uses the same settings.
                boolean cacheAvailable = NetworkPrefs.isCacheAvailable();
                boolean downloadAllowed = NetworkPrefs.isDownloadAllowed();

                // With a bound AudioService, play states are synced as well. Otherwise only the
                // downloaded and marked flags are fixed.
                if (owner.audioService != null) {

                    // Is the AudioService using the local Playlist?
                    boolean sharedPlaylist = owner.playlist.hasSameId(owner.audioService.getPlaylist());

                    // When the service plays another playlist, no track here may count as current.
                    // The empty item is used as the comparison value.
                    AudioItem currentItem = (sharedPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    int max = owner.playlist.size();

                    // Checked on every track so cancel(true) from onStop ends the loop early.
                    for (int i = 0; i < max && !isCancelled(); ++i) {

                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {

                            String filePath = track.url;
                            // Computed before the cache checks because the play state step at the
                            // end of the loop needs it even for tracks that are not registered.
                            boolean isCurrent = track.isSameTrack(currentItem);

                            // Only tracks known to the cache service have a CacheItem. Others skip
                            // straight to the play state step.
                            if (owner.audioCacheService.isRegistered(filePath)) {

                                CacheItem cacheItem = owner.audioCacheService.getItem(filePath);

                                // Unmark the item if its file no longer exists.
                                if (cacheItem.marked) {

                                    // A marked item stays marked only while the cache is available
                                    // and its file exists. Either condition failing unmarks it.
                                    if (!(cacheAvailable && owner.isCachedFilePresent(cacheItem.filePath))) {

                                        owner.audioCacheService.setMarked(filePath, false);
                                        cacheChanged = true;
                                    }

                                }

                                // Mark a downloaded item, or reset it if its file is gone.
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {

                                    // A downloaded, unmarked item becomes marked when its file is
                                    // there, and falls back to NONE when the file is gone. Either
                                    // way the row changes.
                                    if (cacheAvailable && owner.isCachedFilePresent(cacheItem.filePath)) {

                                        owner.audioCacheService.setMarked(filePath, true);
                                    }
                                    else {

                                        owner.audioCacheService.setStatus(filePath, CacheItem.Status.NONE);
                                    }

                                    // Set unconditionally because both branches above alter the
                                    // item.
                                    cacheChanged = true;

                                } // end if

                                // Resume a queued download if downloading is allowed.
                                CacheItem.Status controllerState = cacheItem.status;
                                // A queued download is sent again on each sync while downloading
                                // is allowed. Live streams and tracks that cannot be downloaded
                                // are skipped.
                                if (downloadAllowed && controllerState == CacheItem.Status.QUEUED) {

                                    if (track.isDownloadable() && !track.type.isLiveStream()) {

                                        owner.audioCacheService.queueDownload(track.url);
                                    }
                                } // end if

                                // Stop items that are shown as playing but are not the current track.
                                else if (controllerState == CacheItem.Status.PLAYING || controllerState == CacheItem.Status.STREAMING) {

                                    // Only the service's current track of this playlist may stay
                                    // PLAYING or STREAMING. Any other item in those states is
                                    // shown as STOPPED.
                                    if (!sharedPlaylist || !isCurrent) {

                                        owner.audioCacheService.setStatus(filePath, CacheItem.Status.STOPPED);
                                        cacheChanged = true;
                                    }
                                }

                            } // end if

                            // Only the current track of the shared playlist gets the player state.
                            if (!sharedPlaylist || !isCurrent) {
                                // Tracks that are not current keep the status set above. Only the
                                // current track gets the live player state.
                                continue;
                            }

                            CacheItem.Status newStatus = null;
                            // Playing is split by isStreaming into STREAMING and PLAYING. A
                            // stopped or preparing service leaves the status unchanged.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newStatus = CacheItem.Status.STREAMING;
                                }
                                else {
                                    newStatus = CacheItem.Status.PLAYING;
                                }
                            }
                            else if (owner.audioService.isPaused()) {
                                newStatus = CacheItem.Status.PAUSED;
                            }

                            if (newStatus != null) {
                                owner.audioCacheService.setStatus(filePath, newStatus);
                                cacheChanged = true;
                            }
                        }

                    } // end for

                } // end if
                else {

                    // Without the AudioService only the marked and downloaded flags are fixed.
                    // Play states are left as they are.
                    int max = owner.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); ++i) {

                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {

                            String filePath = track.url;
                            if (owner.audioCacheService.isRegistered(filePath)) {

                                CacheItem cacheItem = owner.audioCacheService.getItem(filePath);

                                // Unmark the item if its file no longer exists.
                                if (cacheItem.marked) {

                                    // A marked item with its file present needs no change and does
                                    // not count as a change.
                                    if (cacheAvailable && owner.isCachedFilePresent(cacheItem.filePath))
                                        continue;

                                    owner.audioCacheService.setMarked(filePath, false);
                                }

                                // Mark a downloaded item, or reset it if its file is gone.
                                else {

                                    // Only unmarked DOWNLOADED items need work. Any other status
                                    // is skipped without counting as a change.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;

                                    if (cacheAvailable && owner.isCachedFilePresent(cacheItem.filePath)) {

                                        owner.audioCacheService.setMarked(filePath, true);
                                    }
                                    else {

                                        owner.audioCacheService.setStatus(filePath, CacheItem.Status.NONE);
                                    }

                                } // end else

                                // Reached only after one of the flag updates above.
                                cacheChanged = true;

                            } // end if

                        }

                    } // end for

                } // end else
            }
            else if (owner.playlist != null) {

                AudioCacheService service = owner.audioCacheService;

            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {

        } // end onCancelled()

        // Refresh the list if the cache states changed.
        @Override
        protected final void onPostExecute(Object result) {

            // After cancel, AsyncTask calls onCancelled instead of this method. The check also
            // covers a cancel that lands while the result is being delivered.
            if (!isCancelled()) {

                Boolean cacheChanged = (Boolean) result;
                // The list is redrawn only when at least one item's flags or status changed.
                if (cacheChanged) {

                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

        } // end onPostExecute()

    } // end CacheSyncTask

}
