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
 * The activity is itself the click listener for the player buttons and the receiver of the list
 * adapter's item click and context menu callbacks, so onClick, onItemClick and onCreateContextMenu
 * below are wired from here rather than from separate listener objects.
 */
public class Audio530636 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // codes to be used for the onActivityResult and onRequestPermissionsResult methods
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * These three codes do double duty: they are the permission request codes passed to
     * requestPermissions and the values stored in pendingAction, and requestSaveAudio and
     * onRequestPermissionsResult each map them to a RingtoneManager type; they must stay distinct
     * from each other and from WRITE_SETTINGS_REQUEST_CODE.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    // dialogs
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; they
     * share a value with NOTIFICATION_REQUEST_CODE, which is harmless because dialog ids and
     * request codes are separate namespaces.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Name of the cache record file the cache service is told to use when it connects; an older
     * per-activity file is merged into it at that point.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // preference keys
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Both keys hold enum constant names in the file returned by getPrefs; getRepeatMode and
     * getShuffleMode parse them with valueOf, so anything written here must be an exact constant
     * name or those getters throw.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the single running cache sync; startCacheSync cancels the previous one before
     * replacing it and onStop cancels and clears it, so at most one task writes cache states at a
     * time.
     */
    private CacheSyncTask cacheSyncTask;

    // A BroadcastReceiver to get notifications from the player service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles state, position, title and error broadcasts from the player service and mirrors
         * them in the player controls, the track title and the list rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The player service is shared, so its broadcasts can concern another playlist; all of
            // them, errors included, are dropped unless the service holds a playlist with the same
            // id as this one.
            if (!isPlayingThisPlaylist()) {
                // player service is not playing this playlist, so don't bother to check the broadcasts
                return;
            }

            if ("com.jalmelin.gematakbiridulfitri.broadcast.STATE_CHANGED".equals(action)) {
                // player state has changed
                String extra = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.STATE");
                // valueOf throws IllegalArgumentException for a value that is not a State name and
                // NullPointerException when the extra is missing, so the service must always send
                // a valid state name.
                switch (AudioService.State.valueOf(extra)) {
                    case Preparing:
                        // a new track is being prepared
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing is shown as playing, so the pause button appears while a new
                        // track loads and the progress and time are reset to zero.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // playback stopped
                        if (seekBar == null) {
                            // onStop clears the cached seek bar, so it may have to be looked up
                            // again when a stop arrives before refreshPlayerUi has run.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop, except when it already shows the no-track
                        // placeholder, so that placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi re-reads the duration and position from the service and
                        // restarts the once-a-second progress updater, which stops rescheduling
                        // itself whenever playback is not running.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // playback paused by user
                        updatePlayPauseButtons(false);
                        // Paused is the one state that starts the blinking current time; every
                        // other handled state calls stopBlinking, which leaves the time view
                        // visible.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // refresh list to update the state of the rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalmelin.gematakbiridulfitri.broadcast.POSITION_CHANGED".equals(action)) {
                // playback position changed
                if (seekBar != null) {
                    // The broadcast position is used unchanged both as seek bar progress and as
                    // formatted time, so it has to be in the same unit as the duration that
                    // refreshPlayerUi sets as the seek bar maximum.
                    int pos = intent.getIntExtra("com.jalmelin.gematakbiridulfitri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if ("com.jalmelin.gematakbiridulfitri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // title changed
                String text = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.NOW_PLAYING_TEXT");
                // A null or empty title shows the no-track placeholder instead of an empty line.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // This matches the Stopped case above: when the service is stopped and the
                    // title is not the placeholder, a new title is replaced by an empty string, so
                    // a stopped player with a known track shows a blank title.
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.jalmelin.gematakbiridulfitri.broadcast.ERROR".equals(action)) {
                // an error has occurred in the service
                String message = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.ERROR_MESSAGE");
                // Service errors take over the track title line; a broadcast without a message
                // changes nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests that this activity sends to the
     * playlist manager service; the playlist itself travels through the manager's static
     * current-playlist holder, not in the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // we are done loading the file.
                boolean sameAsSaved = true;

                // && binds tighter than ||, so sameAsSaved stays true only when the service exists
                // and either has no playlist or has one with the same id as the current field; it
                // is checked before the field is replaced, and it guarantees audioService is
                // non-null where it is used below.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)) {
                    sameAsSaved = false;
                }

                // keep the current settings for the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the field is replaced and come from the saved
                // preferences, so the loaded playlist always takes the user's current shuffle and
                // repeat choices, not the ones stored in its file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the playlist from our holder
                Playlist loadedPlaylist = Audio530636_PlaylistManager.getCurrentPlaylist();
                // A null holder means the manager produced no playlist; then nothing changes, not
                // even the icons.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist runs before the list is redrawn so the new instance already
                    // carries the service's current track index and player state when the rows are
                    // drawn.
                    adoptPlaylist(playlist);

                    refreshList();

                    // the playlist is here now: bring its items' cache states up to date
                    if (cacheBound) {
                        // When the cache service is not bound yet, the sync starts from
                        // cacheConnection once it connects, so both orders of arrival lead to one
                        // sync.
                        startCacheSync();
                    }

                    // update the shuffle and repeat mode icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save the playlist
                    savePlaylist();

                    // Points the service at the new instance and resets its start position; when
                    // the service was playing a different playlist it is left alone.
                    if (sameAsSaved) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Unlike the expanded case, the load case refreshes the player controls and
                    // saves the playlist again, which writes the applied modes back to the file.
                    refreshPlayerUi();

                    // if player paused, make sure the time blinks
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // there is no saved file, so expand it
                expandPlaylist();
            }
            else if ("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // we are done expanding the files
                boolean sameAsSaved = true;
                // Same test as in the loaded case: false when there is no service or the service
                // plays a playlist with a different id.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)) {
                    sameAsSaved = false;
                }

                // keep the current settings for the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the playlist from our holder
                Playlist loadedPlaylist = Audio530636_PlaylistManager.getCurrentPlaylist();
                // The holder was filled with an empty playlist by expandPlaylist and then by the
                // manager's result; a null here skips every update, but the refresh progress below
                // is still hidden.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    refreshList();

                    // the playlist is here now: bring its items' cache states up to date
                    if (cacheBound) {
                        startCacheSync();
                    }

                    // update the shuffle and repeat mode icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // No save request is sent from this branch, since expandPlaylist asked the
                    // manager to save after expanding; after this block the refresh progress is
                    // hidden whether or not a playlist arrived.
                    if (sameAsSaved) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // hide the progress when we are done refreshing
                hideRefreshProgress();
            }
            else if ("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do when the playlist has been saved
            }
            else if ("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses a key without the Audio530636 prefix, unlike the actions;
                // the sender must use this exact key.
                String param = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.STATUS");
                if (param != null) {
                    // valueOf throws for a status text that is not a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(param);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expanding error ends the refresh progress, because only
                        // expandPlaylist starts it; load and save errors are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error broadcasts; both are
     * received and deliberately take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do here
            }
            else if ("com.jalmelin.gematakbiridulfitri.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Tracks the binding to the player service; on connect it decides which playlist instance the
     * activity and service share and carries out a pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose reference holds an AudioService; any other
            // binder throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // if player paused, make sure the time blinks
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Three cases: an empty service gets this playlist without auto-play; a service with
            // the same id lends its own instance so both sides share one current index and state;
            // a service playing another playlist keeps it.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    // the service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.hasSameId(existingPlaylist)) {
                    // the service already uses this playlist, so share its instance
                    playlist = existingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is re-pointed so the rows show the state of the service's
                    // instance rather than the one just discarded.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }

                // auto play if requested
                if (autoPlayTrack >= 0) {
                    // A requested track plays only when the service is stopped, or paused on
                    // another playlist; for example with autoPlayTrack 3 and the service paused on
                    // this playlist, nothing plays, yet the request is still cleared.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared so refreshList, which runs the same auto-play logic,
                    // does not start the track a second time.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist())) {
                        // A fresh start without a requested track plays the first track under the
                        // same stopped-or-paused-elsewhere rule.
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // that checks audioService for null can still reach the old object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Like the player binder, this one must wrap an AudioCacheService or the cast throws.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The current file is set before the merge, so records from the old per-activity file
            // end up in the shared cache file before the sync reads them.
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.mergeAndDelete("Audio530636_cache.dat");
            // Bring the items' cache states up to date with the downloaded files.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets onStart bind again, and the sync started from
            // PlaylistManagerReceiver is skipped while unbound.
            cacheBound = false;
            // The cache controller is dropped when the cache service disconnects.
            cacheController = null;
        }
    };

    // Handler used for delayed execution on the UI thread
    private final Handler handler = new Handler();

    // toggles the visibility of the current time view while paused
    private Blinker blinkController = new Blinker(new Runnable() {
        // Each tick flips blinkVisible and applies it, so the time alternates between visible and
        // invisible; stopBlinking forces it back to visible, and the tick does nothing until the
        // time view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Playlist playlist;
    private AudioService audioService;     // reference to the player service
    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo and the share actions use it to
     * name the app in the generic message.
     */
    int appId = -1;
    /**
     * True when the track resources describe a playlist that must be expanded by the manager; it
     * decides in onStop and onRestart whether the manager is involved and is kept across
     * recreation in the instance state.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set in onCreate for a fresh start not opened from the notification; cleared by the first
     * auto-play attempt in the service connection or refreshList.
     */
    private boolean autoPlayPending;
    /**
     * pendingAction and pendingTrackIndex are set together before a permission or settings dialog
     * and reset to -1 together when it ends; -1 in either means no request is waiting.
     */
    private int pendingAction = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheController cacheController;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    private Toast toast = null;
    private boolean cacheBound;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retaining;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle even when the view is missing; other methods
     * compare it to the no-track string to tell the placeholder from a real title, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * serviceBound is true once the player connection is up; serviceBindRequested is true from the
     * bind call on, so onStart does not bind twice and onStop unbinds even when the connection
     * never came up.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareOnToolbar = false;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set when the refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * can start it once the refresh item is found.
     */
    private boolean progressWhenReady;
    private boolean blinkVisible = false;
    /**
     * True while the track info dialog is shown; onPrepareDialog fills the dialog only when it is
     * set, and it is saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none, and it
     * is reset to -1 after the first auto-play attempt.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Runs on the seek bar's message queue and reposts itself every 1000 ms while the service is
     * playing, so the progress and current time follow playback; it stops on its own once the
     * service is not playing or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 from the service means no position is known, and the time
                    // then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // The next tick is only scheduled while playing; a later refreshPlayerUi or
                    // Playing broadcast starts the cycle again.
                    if (audioService.isPlaying()) {
                        // call it again in a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // \brief Builds a "now playing" text message using the given item
    //
    // \param item The item about which a "now playing" message is needed
    //
    // \return A "now playing" message based on the given item
    //
    private String buildNowPlayingText(AudioItem item) {
        // For example an item titled Song with artist A, no album and year 2001 yields Song (A,
        // 2001), wrapped in the listening_to string; an item without a title yields its URL alone,
        // and a null item formats an empty string into that message.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            // Without a title the artist, album and year are not used at all, and the URL is shown
            // in place of the title rather than appended.
            if (title == null || title.length() <= 0) {
                // try to base the message on the URI since there is no title
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
            else {
                // include author, album and year in message, as available
                String author = item.artist;
                String album  = item.album;
                String year   = item.year;
                boolean includeInfo = false;

                if (author != null && author.length() > 0) {
                    includeInfo = true;
                }
                if (album != null && album.length() > 0) {
                    includeInfo = true;
                }
                if (year != null && year.length() > 0) {
                    includeInfo = true;
                }

                // if author, album or year information is present, then append it
                if (includeInfo) {
                    // The details keep the order artist, album, year, each joined by a comma and
                    // space, and start with whichever of them is present, so album and year alone
                    // give Song (B, 2001).
                    nowPlayingText = title + " (";
                    if (author != null && !author.isEmpty()) {
                        nowPlayingText += author;
                        if (album != null && !album.isEmpty()) {
                            nowPlayingText += ", " + album;
                        }
                        if (year != null && !year.isEmpty()) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (album != null && !album.isEmpty()) {
                        nowPlayingText += album;
                        if (year != null && !year.isEmpty()) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (year != null && !year.isEmpty()) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                else {
                    // With no details the bare title is used, with no parentheses.
                    nowPlayingText = title;
                }

                // if this track is remote, append its URI
                if (item.isWebUrl()) {
                    // For a web track the URL follows the title and details after one space.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
        }

        // format an internationalized message and return it
        return getString(R.string.listening_to, nowPlayingText);
    }

    // \brief Saves the given track into the given type of audio
    //
    // \param pos The position of the track in the playlist
    // \param type A code identifying the type of audio
    //
    private void requestSaveAudio(final int pos, final int type) {
        // The request is stored first because the rationale dialog and the system permission
        // dialog answer later, in their listeners and in onRequestPermissionsResult, which read
        // these fields to know the track and action.
        this.pendingAction = type;
        this.pendingTrackIndex = pos;

        // check if we have permission to write to external storage
        // if not, then request permission, else save the audio
        final int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing never to be
            // asked again, so an explanation is shown before the system dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // the permission has been denied at least once, so explain why it is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The request code passed here is the stored action, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // the result is handled by onRequestPermissionsResult
                                    ActivityCompat.requestPermissions(Audio530636.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio530636.this.pendingAction);
                                    break;
                                // Cancel and any other button discard the stored request so a
                                // later result cannot act on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // forget about this request since user clicked 'Cancel'
                                    Audio530636.this.pendingAction = -1;
                                    Audio530636.this.pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // user clicked outside the dialog to cancel
                            Audio530636.this.pendingAction = -1;
                            Audio530636.this.pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // let the system show its permission request dialog; the result
                // is handled by onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // permission already granted
            switch (type) {
                // With the permission already held, the action code maps directly to the
                // RingtoneManager type; an unknown code does nothing, and the stored request is
                // cleared in either case.
                case RINGTONE_REQUEST_CODE:
                    setAudioAs(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAudioAs(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAudioAs(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }


    // \brief Loads the playlist from its stored location
    //
    // \param age The maximum allowed age in milliseconds
    //
    private void loadPlaylist(long age) {
        // Asks the manager service to load the stored playlist file; its outcome arrives as a
        // broadcast handled by PlaylistManagerReceiver, where a missing or rejected file leads to
        // expandPlaylist.
        Intent loadIntent = new Intent("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.action.LOAD",
                null, this, Audio530636_PlaylistManager.class);

        loadIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME",
                "Audio530636_playlist.json");
        // The maximum age is in milliseconds; onCreate passes 0 while track info is pending and
        // otherwise the value meaning one day.
        loadIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        // start the manager service to load the file
        startService(loadIntent);
    }

    /**
     * Ends the track info fetch: no task runs and no item waits.
     */
    void hideTrackInfoProgress() {
        // Only the task and item references are cleared; the progress dialog itself is removed
        // elsewhere.
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Opens the track info dialog at the top.
     */
    void refreshTrackInfoView() {
        // onPrepareDialog scrolls the description to this offset, so zero opens it at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Drops the track info dialog of an earlier track, so that it is built anew.
     */
    void prepareTrackInfoDialog() {
        // removeDialog discards the managed dialog, so the next showDialog calls onCreateDialog
        // again and inflates a fresh view instead of reusing the old one.
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Builds the text for the track info dialog from the fetched info and shows it; the work is
     * posted to the handler created with the activity, so the dialog is touched on the activity's
     * thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The fetch state is cleared at once, before the posted work runs, so a cancel of the
        // progress dialog in between finds no task to cancel.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss the progress dialog
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    String title;
                    String shoutcast;

                    // A null info or the empty placeholder shows the item title alone with no
                    // stream section.
                    if (info != null && info != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        // include the name only if one was found
                        if (info.getSongTitle().length() > 0) {
                            // With a song title from the stream the dialog title becomes two lines
                            // apart, for example a station title, a blank line, then the song
                            // name.
                            title = item.title + separator + separator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // The stream section has five lines: online or offline chosen by a
                        // non-zero status, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, joined by the platform line separator.
                        shoutcast = getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + separator
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + separator
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + separator
                                        + getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + separator
                                        + getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        // if the info is empty, just display the title
                        title = item.title;
                        shoutcast = "";
                    }

                    // use the following variables to fill in the dialog
                    trackInfoTitle = title;
                    // Artist, album and year are set empty, so onPrepareDialog hides those three
                    // sections for this dialog.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // show the track info dialog
                    showingTrackInfo = true;
                    // The first showDialog for this id calls onCreateDialog; every call then runs
                    // onPrepareDialog, which copies these fields into the views.
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    // values shown by the track info dialog
    String trackInfoTitle;
    /**
     * These fields carry the dialog content between showTrackInfo and onPrepareDialog and are
     * written to and restored from the instance state, so a recreated activity can show the same
     * dialog.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description; saved from the scroll view in onSaveInstanceState
     * and restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;


    /**
     * Only the SHUFFLE case leaves the drawable as it is and tints it with the active color; every
     * other mode restores the shuffle drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, shuffles when
     * turning it on, updates the icon, saves the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String action) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds a playlist equal to ours, for example the shared instance
                // set up on connect, it was already shuffled above and is not shuffled a second
                // time.
                boolean shufflePlaylist = true;
                if (playlist != null) {
                    // shuffle now if the service playlist does not match our playlist
                    shufflePlaylist = !servicePlaylist.isEqualTo(playlist);
                }
                if (shufflePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // record the new mode in the settings so we can restore it next time
        SharedPreferences.Editor editor;
        // commit writes synchronously, so the saved mode is on disk before any following
        // getShuffleMode call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu items pass null, so only the toolbar toggle shows a toast.
        if (action != null && action.length() > 0) {
            showToast(action);
        }
    }

    /**
     * Each mode sets both the drawable and the tint: ONE_TRACK uses the single-track repeat icon,
     * ALL_TRACKS the normal one in the active color, and OFF or any other mode the normal icon in
     * the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Repeat one has its own drawable, so the mode can be read from the icon shape as
                // well as its color.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter while the activity's playlist gets it by
     * field; the icon, the saved preference and the optional toast follow as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String action) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // record the new mode in the settings so we can restore it next time
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (action != null && action.length() > 0) {
            showToast(action);
        }
    }

    /**
     * The same listener is attached to OK and Cancel, so it must tell them apart by the which
     * argument; the cancel listener covers a dismissal by touch outside or back.
     */
    private void showConfirmDialog(String message,
                                DialogInterface.OnClickListener listener,
                                DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button shows only when playback is running and the service holds this playlist;
     * otherwise the play button shows, so when both views exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlayPause = false;

        // A true isPlaying alone is not enough: a service playing another playlist still leaves
        // the play button showing here.
        if (isPlaying && isPlayingThisPlaylist()) {
            showPlayPause = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // show the pause button if the player is running this playlist, else show the play button
            if (showPlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // state of the track info lookup
    volatile String lastBadHtml;
    AudioItem pendingItem;
    MetadataTask currentTask;

    /**
     * True for a non-null text that differs from the remembered one, for example any URL while
     * lastBadHtml is null; onPrepareDialog uses it to decide whether a stream query is started or
     * empty info is shown.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // \brief Requests permission to write the settings so we can set the
    //    given track into the given type of audio
    //
    // \param pos The position of the track in the playlist
    // \param type A code identifying the type of audio
    //
    private void requestWriteSettings(final int pos, final int type) {
        // The track and action are stored because the answer comes back later in onActivityResult,
        // which retries requestSaveAudio with them.
        this.pendingAction = type;
        this.pendingTrackIndex = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Opens the system screen for this package where the user can allow
                        // writing settings; the result returns under WRITE_SETTINGS_REQUEST_CODE.
                        case DialogInterface.BUTTON_POSITIVE:
                            // show the write setting dialog, where the user can enable it
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.jalmelin.gematakbiridulfitri"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // forget about this request since user clicked 'Cancel'
                            Audio530636.this.pendingAction = -1;
                            Audio530636.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // user clicked outside the dialog to cancel
                    Audio530636.this.pendingAction = -1;
                    Audio530636.this.pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * One Toast object is reused, so a new message replaces the text of one still showing instead
     * of queueing behind it; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Sets the active color for the player buttons, title and times, and an inactive color for the
     * shuffle and repeat indicators, from the toolbar swatch or the toolbar theme.
     */
    private void applyToolbarTheme(int color) {
        if (color == 0xffffffff) {
            // the swatch was not available, so use the theme color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and is replaced by a color the theme
        // derives from it whenever a toolbar theme is defined.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        // The views are looked up each time; this local shadows the playButton field and does not
        // change it.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Below API 23 the app can always write settings; from API 23 the user must grant it on a
     * system screen.
     */
    private boolean canWriteSettings() {
        boolean canSetRingtone = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // writing settings requires special permission from the user
            canSetRingtone = Settings.System.canWrite(this);
        }
        return canSetRingtone;
    }

    /**
     * A missing telephony manager is treated as a phone; only PHONE_TYPE_NONE, a device without a
     * voice radio, returns false and hides or refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh action view shows the refresh progress; when the menu has not been
     * built yet, the request is deferred through progressWhenReady to onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            // start the progress when we get the refresh item in onCreateOptionsMenu
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a refresh item, so a later menu creation does not start a
     * progress that has already ended.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // ensure we won't start progress when we get the refresh item in onCreateOptionsMenu
        progressWhenReady = false;
    }

    private void expandPlaylist() {
        // Starts a full rebuild of the playlist from the resource arrays in the manager service;
        // the result comes back as PLAYLIST_EXPANDED, or as an error with ERROR_EXPANDING, both of
        // which end the refresh progress.
        Intent expandIntent = new Intent("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio530636_PlaylistManager.class);

        // build an empty playlist with the user's current shuffle and repeat modes
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The playlist name must match the one used in onCreate for the direct build, since both
        // describe the same list.
        expander.name = "Audio530636/playlist_971242_810505_530636";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager fills the playlist it finds in its holder, so the empty one with the current
        // modes is installed before the service is started.
        Audio530636_PlaylistManager.setCurrentPlaylist(expander.build());

        // specify the settings required to expand the playlist
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio530636_track_files);
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio530636_track_titles);
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio530636_track_descriptions);
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio530636_track_types);
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME",
                "Audio530636_playlist.json");
        // The manager saves the playlist after expanding, which is why the expanded branch of the
        // receiver sends no save request.
        expandIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the manager service to expand the playlist
        startService(expandIntent);

        // now start showing that we are refreshing the playlist
        updateRefreshMenu();
    }

    /**
     * Installs the current playlist in the list, scrolls to the saved position and carries out a
     * pending auto-play; it does nothing before the recycler view exists.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so row views and the
        // scroll position survive a reload.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_audio530636));
        }
        else {
            AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The list position comes from the activity's own preferences written by
        // savePlaylistState, not from the shared mode preferences in getPrefs; it defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // auto play if requested
        if (playlist != null && audioService != null) {
            // Same rule as in the service connection: the requested track plays only when the
            // service is stopped, or paused on a playlist with another id.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With nothing pending the method ends here; the final reset below only runs after
                // an auto-play attempt.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so an explicit track request also cancels the
            // play-first-track default.
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; it is separate from
     * getPreferences, which keeps the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalmelin.gematakbiridulfitri.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The preference lookup defaults to OFF, so the fallbacks to the playlist, then the service,
     * then OFF are reached only when getPrefs returns null; a stored name that is not a constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // first try to get the mode from our own shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(
                REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        // if we have no such record, ask our own playlist, then the service
        if (repeatMode == null) {
            // The playlist's mode is returned directly, even if it is null.
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode with SEQUENTIAL as the default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // first try to get the mode from our own shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(
                PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        // if we have no such record, ask our own playlist, then the service
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the list position and, when a playlist exists, its player state and current index to
     * the activity's preferences; refreshList scrolls back to the saved position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The enum name is stored, so a later reader can parse it back with
                        // valueOf.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The test is `hasSameId`, not identity, because the service may hold another instance of
        // the same playlist.
        return audioService != null && playlist != null
            && playlist.hasSameId(audioService.getPlaylist());
    }

    // starts a cache sync, cancelling one that is still running so that one sync runs at a time
    private void startCacheSync() {
        // cancel(true) also interrupts the worker thread, and the loops check isCancelled each
        // step, so the old task stops early and its result is dropped in onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // An AsyncTask can execute only once, so each sync needs a new instance.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio530636.this;
        cacheSyncTask.execute();
    }

    // checks whether the given cache file exists
    private boolean cacheFileExists(String filePath) {
        // An empty or null path, or a missing cache service, counts as no file.
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    // brings the cache records of the playlist's items in line with the cache files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background thread reads the playlist and service references
         * through it.
         */
        Audio530636 activity;

        /**
         * Returns whether any cache record changed. With a player service, the states of the
         * current item and stale playing states are reconciled as well; without one only the
         * downloaded marks are checked against the files.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without a playlist or cache service the task reports no change.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkPrefs.isCacheAvailable();
                boolean autoDownload = NetworkPrefs.isDownloadAllowed();

                // Knowing the service lets the loop tell which item is current and whether it is
                // playing, streaming or paused.
                if (activity.audioService != null) {
                    boolean playlistIsSame = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // For another playlist an empty placeholder stands in for the current item;
                    // isCurrentItem is only consulted together with playlistIsSame, so no row is
                    // treated as current then.
                    AudioItem currentItem = playlistIsSame
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.cacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.marked) {
                                    // A marked record keeps its mark only when caching is
                                    // available and its file still exists; otherwise the mark is
                                    // removed.
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        // file doesn't exist but is marked downloaded
                                        activity.cacheService.setMarked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // An unmarked record in DOWNLOADED state gets its mark back
                                    // when the file is there, or drops to NONE when caching is off
                                    // or the file is gone; either way the list is redrawn.
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        // restore the marked field, since the file is cached
                                        activity.cacheService.setMarked(uri, true);
                                    } else {
                                        // the cache file has been deleted
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // A queued record is sent to the download queue again when
                                // automatic download is allowed and the track is downloadable and
                                // not a live stream; this does not count as a change.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistIsSame || !isCurrentItem)) {
                                    // A record left as playing or streaming for anything but the
                                    // current item of this playlist is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes the live state: streaming or playing while
                            // the service plays, paused while it is paused; a stopped current item
                            // keeps its record as it is.
                            if (playlistIsSame && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service nothing is known about playback, so only the marks and
                    // downloaded states are reconciled.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.marked) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        // file doesn't exist but is marked downloaded
                                        activity.cacheService.setMarked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        // restore the marked field, since the file is cached
                                        activity.cacheService.setMarked(uri, true);
                                    } else {
                                        // the cache file has been deleted
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the list is redrawn only when the sync was not cancelled and
            // something changed.
            Boolean isChanged = (Boolean) result;

            // redraw list to show any changes to the download state in the cache
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Re-reads the seek bar and brings the player controls in line with the service: disabled and
     * reset when the service is absent or plays another playlist, otherwise loaded with duration,
     * position, title and play state.
     */
    private void refreshPlayerUi() {
        // connect up the player UI
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // In the reset branch the title becomes the placeholder, times show 0:00 and the rows
            // are redrawn so no row shows as playing.
            if (audioService == null || !isPlayingThisPlaylist()) {
                // the player is not playing this playlist, so reset the UI
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                // Without a track loaded the seek bar is enabled but left at zero.
                if (audioService.hasTrack()) {
                    // set the seekbar maximum according to the current track's duration
                    seekBar.setMax(audioService.getDuration());
                    // A real title already on screen is kept; the service text replaces only a
                    // missing view, a missing title or the placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    setTotalTime(total != -1 ? TimeFormat.format(total) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updater only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh; only user drags seek, and only when
                // the service holds this playlist, while the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // move the player only if it is playing this playlist
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                // The play and pause buttons are set from the service's playing state for this
                // playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves the playlist to its file through the manager service; the manager reads the playlist
     * from its holder, so it is installed there before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.action.SAVE",
                null, this, Audio530636_PlaylistManager.class);

        // specify where to save the file
        saveIntent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME",
                "Audio530636_playlist.json");

        // make sure the playlist being saved is this one
        Audio530636_PlaylistManager.setCurrentPlaylist(playlist);

        // start the manager service to save the file
        startService(saveIntent);
    }

    /**
     * The type and title strings label this activity in analytics events.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio530636_activity_title);
    }

    // \brief Hands the given playlist to the audio service, keeping the index of the
    //    track currently playing when the service plays the same playlist
    //
    // \param newPlaylist The playlist to adopt
    //
    private void adoptPlaylist(Playlist newPlaylist) {
        // Hands a new playlist instance to the service while keeping the track that is playing
        // current in it; a service playing a playlist with another id is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();

                // When the service already holds a playlist equal to ours, no index search is
                // needed and only the state and the playlist itself are passed on.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different id means the service plays another playlist, and the method
                    // returns without replacing it.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // find the new index of the current track
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept when that slot of its playlist still
                    // holds the playing item; otherwise the item is searched in the new playlist,
                    // first as an item and then by URL, and a null current item gives -1.
                    if (newIndex == -1
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem changedCurrentItem = audioService.getCurrentItem();
                        if (changedCurrentItem != null) {
                            // For example, if the playing track is now at position 5 of the new
                            // list, newIndex becomes 5; a track found by neither search gives -1.
                            newIndex = newPlaylist.indexOf(changedCurrentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(changedCurrentItem.url);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The service's player state is copied into the new instance so the rows show the
                // same playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service has no playlist yet; the start position is reset with
            // every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Makes the given track current, hands this playlist to the service and sends it a play intent
     * with the index, binding the service first if needed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set even when the adapter has no item at the index and the rest
            // of the method does nothing.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item comes from the adapter, which shows the same playlist, and only serves to check
        // the index before playing.
        AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }

        // Without a bound service nothing is played; auto-play is turned off before the intent is
        // sent.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX", index);
            startService(playIntent);

            // make sure the track title view is looked up again
            trackTitleView = null;

            // When not bound yet, the play intent is also used to bind, and the player controls
            // refresh from the connection callback; otherwise they refresh at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated before the view lookup so it reflects the latest title even when the
     * view cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Gives the user-facing name of a ringtone type for the error toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                {
                String error = "Invalid type: " + ringtoneType;
                throw new IllegalArgumentException(error);
                }
        }
        return label;
    }

    /**
     * Checks the conditions in order, storage mounted, playlist present, valid index, not a live
     * stream and, for ringtones, a telephony device, showing a toast for the first that fails;
     * otherwise the set-ringtone service gets the item, the playlist folder and the type.
     */
    private void setAudioAs(int index, final int ringtoneType) {
        // External storage must be mounted, because the audio is copied there before it can be
        // registered.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            // An invalid index yields null and the item error toast.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLiveStream()) {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                // perform the set ringtone operation in a service
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                // The folder travels with the item so the service can find an asset stored in a
                // subfolder.
                setIntent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.AUDIO_ITEM", item);
                setIntent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setIntent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Does nothing until the time view has been looked up; then the blinker stops and the time is
     * left visible.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // ItemClickListener method
    @Override
    public final void onItemClick(int index) {
        // A negative index, such as a no-position result from the adapter, is ignored.
        if (index<0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // ContextMenuListener method
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // The item id of each entry is the track position, read back in onContextItemSelected; the
        // group id selects the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // position is being passed as the item id
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item; a missing item gets a generic
                // header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Each option also needs its enabled flag; the ringtone entry additionally needs a
            // telephony device.
            if (ringtoneEnabled) {
                // no point in showing the "Ringtone" option if the device does not support it
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so every instance of this activity shares one reachability check.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int titleBkColor, int tintColor) {
        // The sentinel 0xffffffff means no swatch color, in which case the controls keep their
        // background; the tint is applied either way.
        if (titleBkColor != 0xffffffff) {
            toolbarColor = titleBkColor;
            // change the background of the music_controls layout to the title bar background color
            LinearLayout ml = findViewById(R.id.music_controls);
            if (ml != null) {
                ml.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(tintColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are saved on every pause, so refreshList can scroll
        // back after any return.
        savePlaylistState();
        retaining = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, the stored request is retried when the
        // permission is now granted, which may still ask for storage access; otherwise it is
        // discarded.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both values must still be set; a request already cleared by a cancel is not
                // retried.
                if (pendingAction != -1 && pendingTrackIndex != -1) {
                    requestSaveAudio(pendingTrackIndex, pendingAction);
                }
            } else {
                pendingAction = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // OnClickListener implementation
    @Override
    public void onClick(View view) {
        // Handles the player control buttons and the shuffle and repeat indicators; a null view is
        // ignored.
        if (view == null) return;

        switch (view.getId()) {
            // Play always hands this playlist to the service and plays its current index, or index
            // 0 without a playlist, even when the service was playing another playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    playIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the rows are redrawn, without
                // playing anything.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // The local move changes the index that a later play button press starts from.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The toolbar indicator toggles between the two shuffle modes and reports the new
                // mode in a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for
                // example a press while repeating one track switches to repeating all tracks.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    // process the onClick event of the menu options
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // processed decides whether the selection is passed on to the superclass; the shuffle
        // items set the mode and still pass it on.
        boolean processed = true;

        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                // processed becomes false, so after the mode change the superclass also sees the
                // selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_all:
                // The repeat items are handled here only when a playlist exists; otherwise they go
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.share:            // shown only if shares are enabled
                {
                    // build a message describing what's playing
                    String msg = "";
                    // The share text prefers the service's now-playing text, skipping the
                    // placeholder, with a web track's URL appended; without a service track it
                    // describes the playlist's current item; when both give nothing, a generic
                    // message with the app name is used.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                msg = getString(R.string.listening_to, title);
                            }
                        }
                        // if this track is remote, append its URI
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.isWebUrl()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += item.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // This path formats the text through buildNowPlayingText, so it carries
                        // the artist, album and year details that the service path does not add.
                        msg = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    // Empty only when the service path found neither a usable title nor a web URL,
                    // or neither source applied.
                    if (msg.length() == 0) {
                        // make a generic message
                        msg = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(intent);
                }
                break;

            default:
                processed = false;
                break;
        }

        return processed ? true : super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read it; OK and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // user clicked outside the dialog to cancel
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops a running fetch and discards the dialog so
                // the next request builds a new one; with no task nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The dialog is filled only while showingTrackInfo is set; each of the artist,
                // album, year, stream and description sections is shown with its heading and
                // divider only when its text is non-empty, and the title falls back to the
                // no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    // set the track info title
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                                                    ? trackInfoTitle
                                                                    : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    // set the artist, hiding its label and contents if there is none
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // set the album, hiding its label and contents if there is none
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // set the year, hiding its label and contents if there is none
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // set the Shoutcast information, hiding its label and contents if there is none
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // set the description, hiding its label and contents if there is none
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // restore the scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // start the task that gets the track info for the pending item
                if (pendingItem != null) {
                    // Each time the progress dialog is prepared a new fetch starts for the pending
                    // item: a stream query for live streams, tag reading from an asset, or a
                    // download for other tracks.
                    AudioItem track = pendingItem;
                    if (track.type.isLiveStream()) {
                        // A live stream is queried only when hasNewBadHtml is true for its URL;
                        // otherwise the dialog shows empty info and just the title.
                        if (hasNewBadHtml(track.url)) {
                            pendingItem = track;
                            final TrackInfoLoader task = new TrackInfoLoader(new Audio530636_StreamInfoListener(this, track));
                            currentTask = task;
                            task.execute(new String[]{track.url});
                        }
                        else {
                            // showTrackInfo clears the pending item and removes this progress
                            // dialog before showing the info dialog.
                            showTrackInfo(track, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingItem = track;
                        // create the listener that will be called when the task completes
                        InfoCallback listener = new Audio530636_TagsCallback(this, track);

                        // Assets are read from the APK through a file descriptor; every other
                        // track is fetched by the download task.
                        if (track.isAsset()) {
                            TrackInfoTask task = new TrackInfoTask(listener);
                            currentTask = task;

                            try {
                                // find the file in the assets subfolder specified by the playlist folder, if any
                                String uri = track.url;
                                String folder = playlist.folder;
                                // The asset path is the playlist folder plus the URL, for example
                                // folder music and url a.mp3 give music/a.mp3; a null or empty
                                // folder leaves the URL alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                // The asset could not be opened: dismiss the progress dialog and
                                // show the title alone, on the UI thread.
                                e.printStackTrace();
                                // The handler posts the basic-info runnable so the dialog change
                                // happens after this prepare call returns.
                                if (handler != null) {
                                    handler.post(new Audio530636_ShowBasicInfo(this, track));
                                }
                            }
                        }
                        else {
                            // The listener created above receives the result of whichever task
                            // runs, and currentTask lets a cancel or onDestroy stop it.
                            TrackDownloadTask task = new TrackDownloadTask(listener);
                            currentTask = task;
                            task.execute(new String[]{track.url});
                        }
                    }
                }
                else {
                    // there is no item for which to get track info
                    if (handler != null) {
                        // Without a pending item, for example after recreation with no fetch under
                        // way, an error runnable is posted instead of starting a task.
                        handler.post(new Audio530636_ShowInfoError(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item becomes a toolbar action with its own icon when shareOnToolbar is set and
        // is removed otherwise; the refresh item is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnToolbar) {
            // the share action has its own icon in the toolbar
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Removing the item here means the share case in onOptionsItemSelected can only be
            // reached with sharing on the toolbar.
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered for updateRefreshMenu and hideRefreshProgress, and a
        // progress requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshItem = null;
            // no need to display the action if it's not going to be used
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running track info fetch is cancelled and the service reference dropped, so callbacks
        // arriving after destruction see no task and no service.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /** Called prior to menu show to check the items of the current modes */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu shows, the submenu entry that matches the saved shuffle mode is checked.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu modeSubmenu = modeMenuItem.getSubMenu();
            if (modeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                           ? R.id.shuffle_mode_off
                           : R.id.shuffle_mode_on;
                MenuItem subMenuItem = modeSubmenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Repeat mode maps to its submenu entry, with OFF as the default.
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu modeSubmenu = modeMenuItem.getSubMenu();
            if (modeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = modeSubmenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted storage permission carries out the stored request for the stored track; a
        // denial or an empty result, as when the request is interrupted, does nothing.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared after every result, including codes passed to the
        // superclass.
        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    // handle context menu selections that are specific to this activity
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int groupId = menuItem.getGroupId();
        // position is being passed as the item id
        int position = menuItem.getItemId();

        // The item id carries the track position, so -1 means the item does not belong to this
        // list and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1 to 4 and 6 come from onCreateContextMenu; groups 11 to 19 are download and
        // playback actions; each handled group returns true even when its enabled flag turns it
        // off.
        switch (groupId) {
            case 1:         // ringtone
                // Ringtone, notification and alarm first need the write-settings permission; with
                // it, requestSaveAudio checks the storage permission and sets the sound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAudio(position, RINGTONE_REQUEST_CODE);
                    } else {
                        requestWriteSettings(position, RINGTONE_REQUEST_CODE);
                    }
                }
                break;

            case 2:         // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAudio(position, NOTIFICATION_REQUEST_CODE);
                    } else {
                        requestWriteSettings(position, NOTIFICATION_REQUEST_CODE);
                    }
                }
                break;

            case 3:         // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAudio(position, ALARM_REQUEST_CODE);
                    } else {
                        requestWriteSettings(position, ALARM_REQUEST_CODE);
                    }
                }
                break;

            case 4:         // share
                // Share describes the chosen track, not the one playing, with a generic message as
                // fallback.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // build a message describing the track
                            String msg = buildNowPlayingText(item);
                            if (msg.length() == 0) {
                                // make a generic message
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:         // track info
                // Track info stores the item and shows the progress dialog, whose onPrepareDialog
                // starts the fetch.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;

            case 11:        // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // don't handle items that can't be downloaded or are live streams
                        if (!item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        }

                        // Each PendingIntent gets its own request code from IdGenerator, so two
                        // pending intents whose intents compare equal are not merged into one.
                        int intentUid = IdGenerator.nextId();
                        // intent that plays the track once it has been downloaded
                        Intent autoplayIntent = new Intent("com.jalmelin.gematakbiridulfitri.audio.action.PLAY",
                            null, this, AudioService.class);
                        autoplayIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoplayIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoplayIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio530636_PlaylistManager.getActionPrefix());
                        if (item.title != null && !item.title.isEmpty()) {
                            autoplayIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TITLE", item.title);
                        }
                        // A PendingIntent that loads the stored playlist file travels with the
                        // play intent, along with the playlist id, manager prefix, position and
                        // title.
                        intent = Audio530636_PlaylistManager.createLoadIntent(this, "Audio530636_playlist.json");
                        autoplayIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), intent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, intentUid, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent carrying the auto-play intent starts the
                            // cache service.
                            if (cacheService != null) {
                                // call download method directly on service
                                cacheService.download(item.url, false, true, autoplayPendingIntent);
                            }
                            else {
                                // the intent will download the file, then auto-play it
                                intent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", item.url);
                                intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY", true);
                                intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:        // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // don't handle items that can't be downloaded or are live streams
                        if (!item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        }

                        // Plain download queues the file without playing it, directly when bound
                        // or through a DOWNLOAD intent with auto-play off.
                        if (cacheService != null) {
                            // call download method directly on service
                            cacheService.queueDownload(item.url);
                        }
                        else {
                            // the intent will download the file without playing it
                            intent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", item.url);
                            intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:        // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;

            case 14:        // play
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:        // pause
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; any other row is ignored.
                if (audioService != null && playlist != null) {
                    // only pause the player if it is playing this track of this playlist
                    if (playlist.hasSameId(audioService.getPlaylist())
                        &&  playlist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:        // stop
                if (audioService != null && playlist != null) {
                    // only stop the player if it is playing this track of this playlist
                    if (playlist.hasSameId(audioService.getPlaylist())
                      && playlist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:        // start from the beginning
                boolean positionChanged = false;
                // For the current track the player seeks to 0 and the cached progress is reset;
                // for another track only its cached progress is reset, which needs the cache
                // service; the rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        positionChanged = true;
                    }
                    else if (cacheService != null) {
                        // Resetting saved progress lets a later play of that track start from the
                        // beginning.
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        positionChanged = true;
                    }

                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:        // delete download
                // Delete removes the downloaded file, directly when bound or through a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            // call delete method directly on service
                            cacheService.deleteItem(item.url);
                        }
                        else {
                            // the intent will delete the downloaded file
                            intent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // All groups handled above report the selection as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved state and then builds or loads the
        // playlist; the binding of services happens later in onStart.
        super.onCreate(savedInstanceState);

        // get a reference to the LocalBroadcastManager, used in onStart/onStop
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio530636_activity_title);

        // inflate the music controls view stub
        ViewStub vs = findViewById(R.id.music_controls);
        // The stub is filled with the music controls layout and, when inflation returns nothing,
        // hidden.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 equals View.NO_ID, so the inflated layout keeps its own root id
            // instead of taking the stub's.
            vs.setInflatedId(-1);

            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list uses a linear layout manager that refreshList and savePlaylistState also read.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once per instance; -1 means not yet looked up.
        if (appId == -1) {
            // the "listening to" string id is needed when building a sharing text message
            appId = AppInfo.getAppId(this);
        }

        // initialize activity variables from the instance state bundle
        boolean notTheSame = false;
        // Restores the track info fetch, dialog content, title and refresh state saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // notTheSame becomes true when a track info dialog or fetch was in progress, which
            // makes the playlist load below demand a fresh file.
            notTheSame = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                notTheSame = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is applied at once so the control bar shows it before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check if we are being requested to auto play a track
        boolean fromNotification = false;
        Intent inputIntent = getIntent();
        if (inputIntent != null) {
            // A launching intent may name a track to play; -1 means none.
            autoPlayTrack = inputIntent.getIntExtra("AutoPlayTrack", -1);
            // After this, autoPlayPending is true only for a fresh start that was not opened from
            // the player notification; for example a recreation after rotation never auto-plays.
            fromNotification = inputIntent.getBooleanExtra("fromNotification", false);
        }

        // auto play only on a fresh start that was not initiated from the player notification
        autoPlayPending = !(savedInstanceState != null || fromNotification);

        // When the manager is not already busy with this playlist, an expandable playlist is
        // loaded from its file and any other is built directly from the resources.
        if (!Audio530636_PlaylistManager.isLoadingOrExpanding(this)) {
            // determine if the playlist should be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio530636_track_types, R.array.Audio530636_track_files);

            if (playlistExpandable) {
                // Load uses a maximum age of 0 while track info is pending and otherwise the value
                // meaning one day, so a fresh file is demanded only in the first case.
                needRefreshAction = true;
                // load the stored playlist; force a fresh one while track info is pending
                loadPlaylist(notTheSame ? 0 : 86400000L);
            }
            else {
                // build the playlist right away from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must be the same name that expandPlaylist gives the playlist.
                expander.name = "Audio530636/playlist_971242_810505_530636";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio530636_track_files,
                        R.array.Audio530636_track_titles,
                        R.array.Audio530636_track_descriptions,
                        R.array.Audio530636_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                // The directly built playlist never passes through the manager, so it is shown at
                // once and is not saved on stop.
                playlist = tracksExpander.build();
                refreshList();
            }
        }
        else {
            // the playlist manager is still busy with this playlist
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag and refresh action are computed here; after
                // recreation they come from the saved state.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio530636_track_types, R.array.Audio530636_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress, which ends when the expanded or
            // error broadcast arrives.
            if (Audio530636_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize the ad and show it
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 as an int equals the 0xffffffff sentinel, so the first theming takes its colors from
        // the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStop() {
        // Saves, cancels, unbinds and unregisters in turn so nothing from this activity stays
        // attached to the services while it is stopped.
        super.onStop();

        // The blink starts again once the player is bound in onStart.
        stopBlinking();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio530636_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync is cancelled before the cache service is unbound, which would otherwise leave
        // it working with a service this activity no longer holds.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected, and both flags
        // reset so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }


        // Clearing cacheBound here lets onStart rebind; the connection's own disconnect callback
        // is not relied on.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and cleared so onStart registers a new one.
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

        // make sure the views are looked up again when we come back
        trackTitleView = null;
        // The cached views are dropped so they are looked up again on return; the refresh progress
        // is hidden as well.
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onRestart() {
        // On return an expandable playlist follows the manager's last status: an expanded playlist
        // is expanded again and a saved one is loaded with a one-day maximum age.
        super.onRestart();

        // if the playlist is expandable, act on the state of the playlist manager
        if (playlistExpandable) {
            AdManager.restart();

            // Any other status, such as a load still running, triggers nothing here.
            PlaylistStatus plstatus = Audio530636_PlaylistManager.getStatus(this);
            if (plstatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (plstatus == PlaylistStatus.SAVED) {
                // load it if it is up to 1 day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Stores what onCreate restores: the track info fetch, the dialog content and scroll, the
        // title and the refresh and expandable flags.
        super.onSaveInstanceState(savedState);

        // The pending item is stored only while a fetch is waiting, which makes onCreate request a
        // fresh playlist file.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Written under the same key that onCreate reads.
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // if the track info dialog is showing, save the scroll Y position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the dialog's scroll view only while it is showing;
            // otherwise the last offset stays in the field and is saved unchanged.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);

        // The expandable flag is saved so a recreation while the manager is busy does not need to
        // recompute it.
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the player service
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before binding so a second onStart before the connection arrives
            // does not bind again.
            serviceBindRequested = true;

            // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
            // playerConnection then links the playlist and the controls.
            Intent playIntent = new Intent("com.jalmelin.gematakbiridulfitri.audio.action.START",
                null, this, AudioService.class);
            playIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound with the player, and unbound in onStop.
        if (!cacheBound)
            bindService(new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // listen to local broadcasts from the player service
        if (audioServiceReceiver == null) {
            // Filter for the player service broadcasts; a TRACK_CHANGED action is delivered as
            // well but matches none of the branches in AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.broadcast.STATE_CHANGED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.POSITION_CHANGED");
            // The receivers are registered with the local broadcast manager, so they get only
            // broadcasts sent inside this app.
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Filter for the set-ringtone service results.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalmelin.gematakbiridulfitri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Filter for every playlist manager outcome that PlaylistManagerReceiver handles.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, the controls show the reset state: disabled seek bar, zero
        // times and the placeholder title.
        refreshPlayerUi();
    }

    @Override
    protected void setContentView() {
        // The layout is chosen through the base class's content view hook.
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Returns the lowercased activity type with an event suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

}
