/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies of the tracks. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes all of it, so receivers and bindings exist only between those two callbacks. A
 * playlist that needs expanding is handed to Audio530640_PlaylistManager by intent; its LOADED and
 * EXPANDED broadcasts swap the new list in, merge it with what the service is playing and start a
 * CacheSyncTask that matches cache state to files on disk. Shuffle and repeat modes persist in
 * shared preferences and are pushed to both the local and the service playlist. Context menu
 * entries are routed by group id to sound setting (behind write-settings and storage permission
 * steps), sharing, track info dialogs and cache actions.
 */
package com.jalmelin.gematakbiridulfitri;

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

public class Audio530640 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Assigned in onCreate; playTrack, updateControls, the receivers and the click handlers all
     * read its adapter without a null check on the view, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Vertical offset of the track info dialog's scroll view. onSaveInstanceState reads it from
     * the view, onCreate restores it, and onPrepareDialog applies it after layout; showTrackInfo
     * resets it to 0 so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog, filled by prepareTrackInfo and carried through
     * saved state so a recreated dialog shows the same info. A null or empty value hides its whole
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context menu choice until the
     * fetch ends or is cancelled, and it is saved, so a recreated activity reopens the progress
     * dialog and onPrepareDialog starts the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; cancelled when its progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo and resetTrackInfoRequest.
     */
    MetadataTask pendingTask;
    /**
     * URL compared by isNewBadHtml: a live stream whose URL equals it skips the network fetch and
     * shows empty info. It is written to and read from saved state; volatile so a value written on
     * another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position. It is replaced each time the dialog is
     * rebuilt after removeDialog.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained first thing in onCreate, before onStart can register any receiver with it; every
     * receiver here is in-process only.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so at most one of each is registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set true when the activity is being kept across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * True only for a fresh launch that did not come from the notification. It is consumed by
     * whichever of refreshPlaylistView and onServiceConnected first has both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * True from onServiceConnected of the cache connection until onStop unbinds or the service
     * disconnects; onStart binds only while it is false.
     */
    private boolean cacheBound;

    /**
     * The refresh item, whose action view is expanded as a progress indicator while the playlist
     * expands. Null before the menu is built and when the menu has no refresh action.
     */
    private MenuItem refreshItem;

    /**
     * True when the track resources must be expanded by the playlist manager; the playlist then
     * arrives by broadcast instead of being built in onCreate. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when updateRefreshItem runs before the menu exists, so onCreateOptionsMenu starts the
     * progress once the item is there. Saved across recreation because a restart can happen
     * mid-expansion.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and it is saved
     * so the dialog content is refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. After onServiceConnected it can be the very object the service
     * plays, so changes to it also change the service's list.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected. onStop unbinds without clearing it and only
     * onDestroy sets it to null, so non-null does not mean currently bound.
     */
    private AudioService audioService;
    /**
     * Taken from the binder of the cache connection; used directly for cache actions when present,
     * with intents to AudioCacheService as the fallback in the context menu handlers.
     */
    private AudioCacheService cacheService;
    private AudioCacheController cacheController;

    private static final String EVENT_PREFIX = "Audio";
    /**
     * -1 until onCreate reads it from AppInfo; used to name the app in share texts.
     */
    int appId = -1;

    /**
     * Managed dialog ids for showDialog/removeDialog: the filled track info dialog and the
     * progress dialog shown while its data is fetched.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    private static boolean initialized = true;
    /**
     * Last text passed to setTrackTitle; saved and restored so the title survives recreation, and
     * compared with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Gate both the context menu entries and their handlers for setting an alarm, notification or
     * ringtone sound and for sharing a row.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = false;

    /**
     * File name passed to the playlist manager for loading, saving and the reload intent of
     * download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio530640_playlist.json";

    /**
     * These three codes serve at once as context menu group ids, as pendingType and as permission
     * request codes, so one int names the sound kind from the menu through to
     * onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult uses it to resume the
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Sound request waiting for a permission step: the request code and the playlist row. -1 means
     * none; they are reset once the request is carried out, denied or cancelled.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the current toast instead of
     * queuing another one.
     */
    private Toast toast = null;
    /**
     * Starting tints, replaced by applyToolbarColors: accentColor for active controls and
     * inactiveColor for the shuffle and repeat indicators when off.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private int toolbarColor;
    private boolean showShareAction = false;
    /**
     * The running cache reconciliation, cancelled by startCacheSync before a new one and in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility the next blink step gives the current-time view; flipped on every tick of
     * blinkTask.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread; track info code posts dialog work to it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 when no display was found.
     */
    private int lastRotation = -1;
    /**
     * Row to play once playlist and service are both ready, from the AutoPlayTrack intent extra;
     * -1 means none, and it is reset after its first use.
     */
    private int autoPlayTrack = -1;

    /**
     * Yields "audio_event": EVENT_PREFIX "Audio" lower-cased plus the suffix.
     */
    private static String getEventName()
    {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Parent class names come from a string array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return  getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and list, restores saved state, then either builds the playlist at once
     * or hands loading or expansion to the playlist manager, whose broadcasts deliver it after
     * onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio530640_activity_title);

        // The music controls live in a ViewStub; inflating it here makes the play, pause and other
        // buttons findable below.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as music_controls.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Assigned only if still null; updatePlayPauseButtons does the same lazy lookup, so either
        // order works.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat all share this activity's onClick, which tells them
        // apart by view id.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Row changes never resize the list itself, so the view can skip relayout of its bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept if already set, so only the first onCreate of this instance asks AppInfo.
        if (appId == -1) appId = AppInfo.getAppId(this);

        // true while a track info dialog is shown or being prepared
        boolean restoringTrackInfo = false;

        // Everything read here was written by onSaveInstanceState; on a fresh launch all these
        // fields keep their defaults.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was in progress, which also counts as restoring track
            // info and picks a zero playlist age below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle both shows and re-stores the text, so the restored title is on screen
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restored so a refresh progress started before recreation is shown again once the
            // menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isFromNotification = false;
        // The extras decide autoplay: a track index to start, and whether the notification
        // launched the screen.
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Worked cases: launcher start with no bundle gives true; recreation after rotation
        // (bundle present) gives false; a tap on the notification gives false, so the current
        // playback is not restarted.
        autoPlayOnStart = savedInstanceState == null && !isFromNotification;

        // Only when the manager is idle does this screen start loading or build the list;
        // otherwise the manager's broadcast will deliver it.
        if (!Audio530640_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio530640_track_types, R.array.Audio530640_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A day in milliseconds, 1000 * 60 * 60 * 24 = 86,400,000, sent as
                // MAX_AGE_MILLISECS; 0 is sent instead when track info is being restored.
                long maxPlaylistAge = restoringTrackInfo ? 0 : 86400000;  // (1000 * 60 * 60 * 24)
                loadPlaylist(maxPlaylistAge);
            }
            else
            {
                // Non-expandable tracks are built here from the four resource arrays with the same
                // playlist id and saved modes that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio530640/playlist_971242_810505_530640";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio530640_track_files,
                        R.array.Audio530640_track_titles,
                        R.array.Audio530640_track_descriptions,
                        R.array.Audio530640_track_types
                );
                // The modes come from preferences, so the new list matches what the indicators
                // show.
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // The list is ready, so the adapter is set and autoplay may run here if the
                // service is already bound.
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, a recreated screen keeps its saved flags; only a fresh
            // start works them out again from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio530640_track_types, R.array.Audio530640_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress; if the menu is not built yet, updateRefreshItem defers
            // it through startProgressWhenReady.
            if (Audio530640_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, which leaves lastRotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // 0xffffffff is the value applyToolbarColors reads as "take the colors from the toolbar
        // theme".
        applyToolbarColors(0xffffffff);
    }

    /**
     * Inflates the list menu, then removes share and refresh when their flags are off before
     * passing the menu to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            // The share item is pinned to the action bar with its icon only when showShareAction
            // is set.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action is wanted; a progress deferred by
        // updateRefreshItem starts now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshItem();
        }
        else
        {
            // Cleared so updateRefreshItem and hideRefreshItem do not touch an item no longer in
            // the menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Marks the checked entry of the shuffle and repeat submenus from the saved modes each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF and any other value fall to repeat_mode_off; ONE_TRACK and ALL_TRACKS map to
                // their entries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the list menu actions; anything left with a false result is offered to the
     * superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // Stop goes to the service as a start intent with its stop action rather than as a
            // direct call.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }

            // Shuffle choices leave result false, so after the mode is set the item is also passed
            // to the superclass handler.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Set only when a playlist exists; with none the choice is not applied and the
                // item goes to the superclass.
                boolean changedMode = playlist != null;

                if (changedMode)
                {
                    setRepeatMode(repeatMode, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                boolean changedMode = playlist != null;

                if (changedMode)
                {
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                boolean changedMode = playlist != null;

                if (changedMode)
                {
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            // Share text is picked in order: the service's now-playing text plus the item URL when
            // it is a web URL; else the label of the playlist's current row; else "listening to"
            // with the app name.
            case R.id.share:
            {
                String textToShare = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track string counts as no title, so a stopped player does not share
                    // that text.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl())
                    {
                        if (textToShare.length() > 0)
                            textToShare += " ";

                        textToShare += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    textToShare = formatTrackLabel(audioItem);
                }

                // Falls back to the app name when neither branch produced text.
                if (textToShare.length() == 0)
                {
                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);

                result = true;
                break;
            }

            case R.id.refresh:
            {
                // The list position and player state are stored before the manager replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This item only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            default:
            {
                result = false;
                break;
            }
        }

        // Lets the superclass handle items this switch did not claim, and returns its answer.
        if (!result)
        {
            boolean parentResult = super.onOptionsItemSelected(item);

            if (parentResult)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the track info request and dialog texts, the refresh flags and the title, all read
     * back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is open; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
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

    /**
     * State is read in onCreate, so nothing more is done here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player and cache services and registers the three receivers; onStop reverses each
     * step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read each start, so a changed preference is picked up when returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound with the player, and unbound in onStop.
        if (!cacheBound)
            bindService(new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // The filter covers every action AudioServiceReceiver tells apart: state, now-playing
        // text, position, track change and error.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.broadcast.STATE_CHANGED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }

        // Results of SetRingtoneService, started by setSound.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalmelin.gematakbiridulfitri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager results; the loaded and expanded broadcasts are the path by which an
        // expandable playlist reaches this screen.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // With no service yet this shows the disabled "no track" state until onServiceConnected
        // calls it again.
        updateControls();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stores the list position and player state every time the screen leaves the front.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * On a return to the screen an expandable playlist is brought up to date from the manager's
     * status: EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.restart();
            PlaylistStatus status = Audio530640_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                // 86,400,000 ms, one day, as in onCreate.
                long maxPlaylistAge = 86400000; // (1000 * 60 * 60 * 24)
                loadPlaylist(maxPlaylistAge);
            }
        }
    }

    /**
     * Marks that this instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Back from the system write-settings screen: if writing is now allowed the pending sound
     * request continues to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                    setSoundWithPermission(pendingType, pendingPosition);
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type constant, so a grant sets that kind of sound for
     * pendingPosition. The pending request is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case SET_NOTIFICATION_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case SET_ALARM_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Builds the two managed dialogs; showDialog calls this only the first time an id is shown
     * until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(Audio530640.this);
                // Inflated with no parent because the dialog hosts it; onPrepareDialog fills it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio530640.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Clearing the flag on OK or cancel means a saved state does not
                                // refill a dialog the user closed.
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

            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                // Indeterminate because the fetch reports no progress; cancelling it stops the
                // fetch below.
                ProgressDialog progressDialog = new ProgressDialog(Audio530640.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancels the task with interruption, forgets the request and removes the
                        // dialog so the next request builds a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, also when the activity restores managed dialogs, so it fills the
     * info dialog and starts the fetch behind the progress dialog from the current fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID)
        {
            // The view is filled only while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or null title shows the "no title" text instead.
                    String text = trackInfoTitle;
                    if (text == null || text.length() == 0)
                        text = getString(R.string.track_has_no_title);

                    titleView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections shows its heading, divider and text only when the
                // value is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once could be cut short by a view still sized for the old
                        // content.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams get their info from the stream URL through TrackInfoLoader.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.url))
                    {
                        trackInfoItem = item;

                        TrackInfoLoader task = new TrackInfoLoader(new Audio530640_StreamInfoListener(this, item));
                        pendingTask = task;
                        task.execute(item.url);
                    }
                    else
                    {
                        // A null URL, or one equal to lastBadHtml, skips the network and shows
                        // empty info at once.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else
                {
                    // Files are read for their tags: assets through a file descriptor, anything
                    // else by downloading the URL.
                    trackInfoItem = item;

                    InfoCallback listener = new Audio530640_TagsCallback(this, item);

                    if (item.isAsset())
                    {
                        TrackInfoTask task = new TrackInfoTask(listener);
                        pendingTask = task;

                        try
                        {
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // url "a.mp3" open "audio/a.mp3"; a null or empty folder uses the url
                            // as it is.
                            String assetPath = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still gets a dialog with the item's
                            // basic info, posted to the handler.
                            e.printStackTrace();
                            if (handler != null)
                            {
                                handler.post(new Audio530640_ShowBasicInfo(this, item));
                            }
                        }
                    }
                    else
                    {
                        TrackDownloadTask task = new TrackDownloadTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else
            {
                // With no item to fetch, an error runnable is posted instead.
                if (handler != null)
                {
                    handler.post(new Audio530640_ShowInfoError(this));
                }
            }
        }
    }

    /**
     * True for a non-null URL other than lastBadHtml; a null URL counts as known bad.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Ends the track info fetch: no task runs and no item waits.
     */
    void resetTrackInfoRequest()
    {
        pendingTask = null;
        trackInfoItem = null;
    }

    /**
     * Opens the track info dialog at the top.
     */
    void updateTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the track info dialog of an earlier track, so that it is built anew.
     */
    void finishTrackInfoRequest()
    {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Clears the request at once, then on the handler swaps the progress dialog for the info
     * dialog, filled from this item and info and scrolled to the top.
     */
    void showTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    prepareTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Fills the dialog texts. Artist, album and year are always blank here; the status block goes
     * into the shoutcast field and the item's description into the description field.
     */
    private void prepareTrackInfo(AudioItem audioItem, TrackInfo trackInfo)
    {
        String nl = System.getProperty("line.separator");
        String statusText;

        // TrackInfo.empty() is compared by identity, so only that same object or null takes the
        // title-only path.
        if (trackInfo == null || trackInfo == TrackInfo.empty())
        {
            trackInfoTitle = audioItem.title;
            statusText = "";
        }
        else
        {
            if (trackInfo.getSongTitle().length() > 0)
            {
                // Example: item title "Radio One" and song title "Song A" give "Radio One", an
                // empty line, then "Song A".
                trackInfoTitle = audioItem.title + nl + nl + trackInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // Five lines, each from a format string: online or offline by a non-zero status,
            // current and unique listeners, peak listeners, max listeners and bitrate.
            statusText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = statusText;
        trackInfoDescription = audioItem.description;
    }

    /**
     * Asks the manager to load the saved playlist file; the result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.action.LOAD", null, this, Audio530640_PlaylistManager.class);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Hands a fresh playlist shell with this screen's id and modes to the manager through its
     * static current playlist, then starts the expansion. The result arrives as PLAYLIST_EXPANDED,
     * and the manager saves it because SAVE_AFTER_EXPANDING is set.
     */
    private void expandPlaylist()
    {
        // The application context is used for the intent, so the request does not keep this
        // activity.
        Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio530640_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio530640/playlist_971242_810505_530640";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();
        // Must be set before startService, because the manager works on this shared playlist.
        Audio530640_PlaylistManager.setCurrentPlaylist(playlist);

        // The manager gets the four resource array ids, the same ones onCreate builds from, and
        // reads the tracks itself.
        intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530640_track_files);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530640_track_titles);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530640_track_descriptions);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530640_track_types);

        intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows progress in the refresh item until the expanded or error broadcast hides it.
        updateRefreshItem();
    }

    /**
     * Puts the current playlist in the list, scrolls to the saved position and, when the service
     * is bound, runs the pending autoplay once.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as click and context menu
            // listener; later calls only swap in the new playlist.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio530640);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Position saved by savePlaybackState; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingCurrent = playlist.hasSameId(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a playlist with another id. Playback of this same playlist, playing or
                // paused, is left as it is.
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent)
                {
                    playTrack(autoPlayTrack);
                }
                // The flags are cleared even when nothing was played, so autoplay happens at most
                // once.
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else
            {
                if (autoPlayOnStart)
                {
                    boolean playingCurrent = playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingCurrent)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Gives the service the new playlist while keeping its playback in place: when the service
     * plays an unequal list with the same id, the new list's current index is set to the service's
     * current track, and the player state is copied over.
     */
    private void restorePlaybackState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.isLoggingEnabled();
                if (!serviceList.isEqualTo(this.playlist))
                {
                    // A service list with another id is left alone, and the new list is not given
                    // to the service.
                    if (!serviceList.hasSameId(newPlaylist)) return;

                    int trackIndex = serviceList.getCurrentIndex();
                    // Example: the service's index is 3 but its current item is a track now at row
                    // 5 of the new list; the item is looked up by track, then by URL, and row 5
                    // becomes current.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(audioItem.url);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range keeps the new list's own current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition 0 makes the next play start from the track's beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the service is plays a playlist with this screen's id; receivers and controls
     * use it to ignore playback of other screens.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Named preference file shared by every activity of the app for the modes, separate from
     * getPreferences, which savePlaybackState uses for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.jalmelin.gematakbiridulfitri.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when none is saved; only without preferences does
     * it fall back to the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;
        boolean failedToGetMode = true;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
            failedToGetMode = result == null;
        }

        if (failedToGetMode)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the indicator, saves the
     * mode and shows toastText when not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
            // When the service list equals the local one it was just shuffled above, and it is not
            // shuffled twice; with no local playlist it is always shuffled.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true)
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so getPlaylistMode right after sees the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and other modes show the shuffle icon in the inactive tint; SHUFFLE recolors it
     * with the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup as getPlaylistMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        boolean failedToGetMode = true;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
            failedToGetMode = result == null;
        }

        if (failedToGetMode)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Applies a repeat mode through the service setter and the local list, updates the indicator
     * and saves the mode, showing toastText when not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored; the one toast is created lazily and reused.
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
                toast.show();
            }
        }
    }

    /**
     * The same click listener receives both buttons and tells them apart by its which argument;
     * cancel covers back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Second permission step for setting a sound: with storage writing granted it sets the sound
     * at once; otherwise it asks, first showing a rationale dialog when the system says one is
     * due. The request is kept in pendingType and pendingPosition until answered.
     */
    private void setSoundWithPermission(int type, int itemId)
    {
        pendingType = type;
        pendingPosition = itemId;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingType is one of the three sound codes, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio530640.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), click, cancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission is already there: the type picks the sound kind, then the pending request
            // is cleared.
            switch (type)
            {
                case SET_RINGTONE_PERMISSION_REQUEST:
                {
                    setSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_NOTIFICATION_PERMISSION_REQUEST:
                {
                    setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_ALARM_PERMISSION_REQUEST:
                {
                    setSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a phone radio; each failure shows a toast. Then SetRingtoneService gets the
     * item, the playlist folder and the sound type.
     */
    private void setSound(final int itemId, final int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(itemId))
            {
                audioItem = playlist.getItem(itemId);
            }

            if (audioItem != null)
            {
                AudioItem.AudioSource audioSource = audioItem.type;
                if (audioSource.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Without a phone radio only ringtones are refused; notification and alarm sounds
                // go ahead.
                if (!hasPhone())
                {
                    switch (soundType)
                    {
                        case RingtoneManager.TYPE_RINGTONE:
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        case RingtoneManager.TYPE_NOTIFICATION:
                        case RingtoneManager.TYPE_ALARM:
                        default:
                        {
                            break;
                        }
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int soundType)
    {
        int nameId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Makes a row current, gives the playlist to the service and sends the play action with the
     * row index. The service binds here if it is not yet bound; otherwise the controls update at
     * once.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter, or no item at that row, nothing is
        // sent.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // setAutoPlay(false) is set together with startPosition 0 before each explicit
                // play, pause or stop request here.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Look the title view up again next time it is needed
                trackTitleView = null;

                if (!serviceBound)
                {
                    bindRequested = true;
                    // Binding with the same play intent brings the connection, whose callback then
                    // updates the controls.
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    /**
     * Syncs seek bar, times, title and play/pause buttons with the service. When the service does
     * not play this screen's playlist the controls are reset to the disabled "no track" state.
     */
    private void updateControls()
    {
        // Looked up on every call, because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrent())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // text is set, or the text is still no_track, so a newer broadcast title is
                    // not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    String positionString;
                    // -1 means the service has no position; then the bar is at 0 and the time
                    // reads "0:00". Otherwise TimeFormat formats the value in the bar's units.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionString = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTime(positionString);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progressUpdater, which keeps rescheduling
                        // itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Set on every call; only changes made by the user seek, and only when this
                // playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrent())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Rows show playback state, so they are redrawn after the reset.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops blinkTask and leaves the current-time view visible.
     */
    private void stopBlink()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only when playing is requested and this playlist is the service's;
     * example: true while the service plays another screen's list gives false, showing play.
     */
    private void updatePlayPauseButtons(boolean pauseRequested)
    {
        boolean isCurrentlyPlaying = pauseRequested && isPlayingCurrent();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (isCurrentlyPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isCurrentlyPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text in statusText first, so it is saved even before the view is found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    @Override
    protected void onStop()
    {
        // onStop undoes what onStart set up: unbinds both services, unregisters the three
        // receivers and cancels the cache sync.
        super.onStop();

        // The blink starts again once the player is bound in onStart.
        stopBlink();

        // An expandable playlist is saved on leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio530640_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested too, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next updateControls and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears startProgressWhenReady.
        hideRefreshItem();
    }

    /**
     * The manager saves the playlist set as its static current playlist, so it is set before the
     * service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.action.SAVE", null, this, Audio530640_PlaylistManager.class);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio530640_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's preferences. No completely visible row (-1) is stored as 0.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1)
                firstVisibleItemPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * First permission step: asks the user, then opens the system screen that allows this app to
     * change settings; onActivityResult continues from there.
     */
    private void requestWriteSettings(int type, int itemId)
    {
        pendingType = type;
        pendingPosition = itemId;

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the toggle for this app instead of the list of all
                        // apps.
                        intent.setData(Uri.parse("package:com.jalmelin.gematakbiridulfitri"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), click, cancel);
    }

    /**
     * The runtime check exists from API level 23; older versions need no extra grant, so the
     * result is true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Expands the refresh item's action view as progress, or remembers to do so once
     * onCreateOptionsMenu provides the item.
     */
    private void updateRefreshItem()
    {
        // Without a menu item yet, remember to start the progress once it exists
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the progress and cancels any deferred start.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Receives the ringtone-set and error actions of SetRingtoneService while the screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isRingtoneSet = "com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean isErrorSetting = "com.jalmelin.gematakbiridulfitri.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Takes the playlist manager's results on the main thread. LOADED and EXPANDED deliver the
     * playlist, NOT_LOADED starts an expansion, and ERROR stops the refresh progress for expansion
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked against the old playlist before the swap: true when the service has no
                // list or plays one with this screen's id.
                boolean playingCurrent = Audio530640.this.audioService != null
                        && (Audio530640.this.audioService.getPlaylist() == null || Audio530640.this.audioService.getPlaylist().hasSameId(Audio530640.this.playlist));
                // The saved modes are read before the swap and put on the new list, so the list
                // follows the indicators.
                Playlist.RepeatMode repeatMode = Audio530640.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio530640.this.getPlaylistMode();
                Playlist currentPlaylist = Audio530640_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    Audio530640.this.playlist = currentPlaylist;
                    Audio530640.this.playlist.repeatMode = repeatMode;
                    Audio530640.this.playlist.shuffleMode = playlistMode;
                    // Order matters: the service's position is copied into the new list first,
                    // then the view and its autoplay use it, then the indicators are refreshed.
                    Audio530640.this.restorePlaybackState(Audio530640.this.playlist);
                    Audio530640.this.refreshPlaylistView();
                    Audio530640.this.updateTrackStateFromService();
                    // The playlist is here now: bring its items' cache states up to date.
                    if (Audio530640.this.cacheBound)
                    {
                        Audio530640.this.startCacheSync();
                    }
                    // A loaded playlist is written back to the file right away.
                    Audio530640.this.savePlaylist();

                    // The service gets the new list only if it was playing this screen's list, or
                    // none.
                    if (playingCurrent)
                    {
                        Audio530640.this.audioService.setPlaylist(Audio530640.this.playlist);
                        Audio530640.this.audioService.startPosition = 0;
                    }

                    Audio530640.this.updateControls();

                    // A paused service playing this list makes the current time blink.
                    if (Audio530640.this.audioService != null && Audio530640.this.isPlayingCurrent()
                            && Audio530640.this.audioService.getState() == AudioService.State.Paused)
                    {
                        if (Audio530640.this.blinkTask != null)
                        {
                            Audio530640.this.blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing to load, so the list is built from the resources.
                Audio530640.this.expandPlaylist();
            }
            else if ("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for a loaded list, without the save, since the expansion was asked
                // to save; the refresh progress is hidden afterwards in any case.
                boolean playingCurrent = Audio530640.this.audioService != null
                        && (Audio530640.this.audioService.getPlaylist() == null || Audio530640.this.audioService.getPlaylist().hasSameId(Audio530640.this.playlist));
                Playlist.RepeatMode repeatMode = Audio530640.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio530640.this.getPlaylistMode();
                Playlist currentPlaylist = Audio530640_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    Audio530640.this.playlist = currentPlaylist;
                    Audio530640.this.playlist.repeatMode = repeatMode;
                    Audio530640.this.playlist.shuffleMode = playlistMode;
                    Audio530640.this.restorePlaybackState(Audio530640.this.playlist);
                    Audio530640.this.refreshPlaylistView();
                    Audio530640.this.updateTrackStateFromService();
                    // The playlist is here now: bring its items' cache states up to date.
                    if (Audio530640.this.cacheBound)
                    {
                        Audio530640.this.startCacheSync();
                    }

                    if (playingCurrent)
                    {
                        Audio530640.this.audioService.setPlaylist(Audio530640.this.playlist);
                        Audio530640.this.audioService.startPosition = 0;
                    }
                }
                Audio530640.this.hideRefreshItem();
            }
            else if ("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is the name of a PlaylistStatus value; only an expansion error stops
                // the refresh progress.
                String statusString = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio530640.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects the service's state, position, title and errors in the controls, but only while the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another screen's playlist are ignored.
            if (!Audio530640.this.isPlayingCurrent()) return;

            if ("com.jalmelin.gematakbiridulfitri.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.STATE");
                intent.getIntExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of an AudioService.State value.
                AudioService.State serviceState = AudioService.State.valueOf(stateString);
                switch (serviceState)
                {
                    case Stopped:
                    {
                        if (Audio530640.this.seekBar == null)
                            Audio530640.this.seekBar = (SeekBar)Audio530640.this.findViewById(R.id.seekbar);
                        if (Audio530640.this.seekBar != null)
                            Audio530640.this.seekBar.setProgress(0);
                        Audio530640.this.setCurrentTime("0:00");
                        Audio530640.this.updatePlayPauseButtons(false);
                        Audio530640.this.stopBlink();
                        // When stopped, the title is cleared unless it already reads no_track.
                        if (Audio530640.this.statusText != null && !Audio530640.this.statusText.equals(Audio530640.this.getString(R.string.no_track)))
                            Audio530640.this.setTrackTitle("");
                        break;
                    }

                    case Preparing:
                    {
                        // Preparing shows the upcoming title and pause button at once, before any
                        // audio plays.
                        if (Audio530640.this.audioService != null)
                            Audio530640.this.setTrackTitle(Audio530640.this.audioService.getNowPlayingText());
                        Audio530640.this.updatePlayPauseButtons(true);
                        Audio530640.this.stopBlink();
                        if (Audio530640.this.seekBar != null)
                            Audio530640.this.seekBar.setProgress(0);
                        Audio530640.this.setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // Playing refreshes every control, which also restarts the progress
                        // updater.
                        Audio530640.this.updateControls();
                        Audio530640.this.updatePlayPauseButtons(true);
                        Audio530640.this.stopBlink();
                        break;
                    }

                    case Paused:
                    {
                        Audio530640.this.updatePlayPauseButtons(false);
                        if (Audio530640.this.blinkTask != null)
                        {
                            // Paused makes the current time blink.
                            Audio530640.this.blinkTask.start();
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Rows show play state, so all are redrawn after any state change.
                RecyclerView.Adapter adapter = Audio530640.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.jalmelin.gematakbiridulfitri.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio530640.this.seekBar != null)
                {
                    // The position is in seek bar units; a missing extra counts as 0.
                    int position = intent.getIntExtra("com.jalmelin.gematakbiridulfitri.extra.SEEK_POSITION", 0);
                    Audio530640.this.seekBar.setProgress(position);
                    String positionString = TimeFormat.format(position);
                    Audio530640.this.setCurrentTime(positionString);
                }
            }
            else if ("com.jalmelin.gematakbiridulfitri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.NOW_PLAYING_TEXT");
                // A stopped service does not overwrite a title other than no_track with its text
                // and clears it instead; empty or missing text shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (Audio530640.this.audioService != null
                            && Audio530640.this.audioService.getState() == AudioService.State.Stopped)
                    {
                        boolean showingOtherText = Audio530640.this.statusText != null && !Audio530640.this.statusText.equals(Audio530640.this.getString(R.string.no_track));
                        if (showingOtherText)
                            nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = Audio530640.this.getString(R.string.no_track);
                }

                Audio530640.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.jalmelin.gematakbiridulfitri.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.jalmelin.gematakbiridulfitri.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    // The message replaces the title; a missing message changes nothing.
                    Audio530640.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Starts a CacheSyncTask, cancelling one that is still running so that one sync runs at a time.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity through this field, which is set before execute.
        cacheSyncTask.activity = Audio530640.this;
        cacheSyncTask.execute();
    }

    /**
     * Matches the cache service's record of each playlist item with the files on disk and the
     * service's playback in the background, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio530640 activity;

        @Override
        protected final Object doInBackground(Object... args)
        {
            // Set whenever a cache record is written, and returned to onPostExecute.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Without cache availability every file check counts as missing; queued downloads
                // are requeued only when downloads are allowed.
                boolean canRestoreCacheStatus = NetworkPrefs.isCacheAvailable();
                boolean canRestoreQueuedDownloadStatus = NetworkPrefs.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isPlayingCurrent = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // Rows of other screens' playlists compare against AudioItem.empty(), so no
                    // row counts as current.
                    AudioItem currentAudioItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uriString = audioItem.url;
                            boolean isCurrentAudioItem = audioItem.isSameTrack(currentAudioItem);

                            // Only URLs the cache service knows are checked; other rows are left
                            // alone.
                            if (activity.cacheService.isRegistered(uriString))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                // A marked item whose file is gone, or cannot be checked, is
                                // unmarked.
                                if (cacheItem.marked)
                                {
                                    boolean cacheExists = false;

                                    if (canRestoreCacheStatus && activity.cacheService != null)
                                    {
                                        String cacheFilename = cacheItem.filePath;
                                        if (cacheFilename != null && cacheFilename.length() > 0)
                                        {
                                            String fullPath = activity.cacheService.getFilePath(cacheFilename);
                                            File externalFile = new File(fullPath);
                                            cacheExists = externalFile.exists();
                                        }
                                    }

                                    if (!cacheExists)
                                    {
                                        activity.cacheService.setMarked(uriString, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean cacheExists = false;

                                    if (canRestoreCacheStatus && activity.cacheService != null)
                                    {
                                        String cacheFilename = cacheItem.filePath;
                                        if (cacheFilename != null && cacheFilename.length() > 0)
                                        {
                                            String fullPath = activity.cacheService.getFilePath(cacheFilename);
                                            File externalFile = new File(fullPath);
                                            cacheExists = externalFile.exists();
                                        }
                                    }

                                    if (cacheExists)
                                        activity.cacheService.setMarked(uriString, true);
                                    else
                                        activity.cacheService.setStatus(uriString, CacheItem.Status.NONE);

                                    changed = true;
                                }

                                CacheItem.Status cacheItemStatus = cacheItem.status;
                                // Queued downloads are queued again when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (canRestoreQueuedDownloadStatus && cacheItemStatus == CacheItem.Status.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.queueDownload(audioItem.url);
                                }
                                else if (cacheItemStatus == CacheItem.Status.PLAYING || cacheItemStatus == CacheItem.Status.STREAMING)
                                {
                                    if (!isPlayingCurrent || !isCurrentAudioItem)
                                    {
                                        activity.cacheService.setStatus(uriString, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (isPlayingCurrent && isCurrentAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uriString, CacheItem.Status.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uriString, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uriString, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uriString = audioItem.url;

                            if (activity.cacheService.isRegistered(uriString))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                if (cacheItem.marked)
                                {
                                    boolean cacheExists = false;

                                    if (canRestoreCacheStatus && activity.cacheService != null)
                                    {
                                        String cacheFilename = cacheItem.filePath;
                                        if (cacheFilename != null && cacheFilename.length() > 0)
                                        {
                                            String fullPath = activity.cacheService.getFilePath(cacheFilename);
                                            File externalFile = new File(fullPath);
                                            cacheExists = externalFile.exists();
                                        }
                                    }

                                    if (!cacheExists)
                                    {
                                        activity.cacheService.setMarked(uriString, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean cacheExists = false;

                                    if (canRestoreCacheStatus && activity.cacheService != null)
                                    {
                                        String cacheFilename = cacheItem.filePath;
                                        if (cacheFilename != null && cacheFilename.length() > 0)
                                        {
                                            String fullPath = activity.cacheService.getFilePath(cacheFilename);
                                            File externalFile = new File(fullPath);
                                            cacheExists = externalFile.exists();
                                        }
                                    }

                                    if (cacheExists)
                                        activity.cacheService.setMarked(uriString, true);
                                    else
                                        activity.cacheService.setStatus(uriString, CacheItem.Status.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return changed;
        }

        /**
         * The boxed result is the changed flag; the adapter is redrawn only for an uncancelled
         * task that changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changedObj = (Boolean)result;
            boolean changed = changedObj;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Builds the "listening to" text for a row: the title with any of artist, album and year in
     * brackets, then the URL for web items; with no title just the URL; with neither an empty
     * label inside the string.
     */
    private String formatTrackLabel(AudioItem audioItem)
    {
        String currentTrack = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String formattedTitle = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", year "2001", no album gives "Song (A, 2001)";
                // with only an album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    formattedTitle += " (";
                    if (hasArtist)
                    {
                        formattedTitle += artist;
                        if (hasAlbum)
                            formattedTitle += ", " + album;
                        if (hasYear)
                            formattedTitle += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            formattedTitle += album;
                            if (hasYear)
                                formattedTitle += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                formattedTitle += year;
                        }
                    }
                    formattedTitle += ")";
                }
                currentTrack = formattedTitle;
                if (audioItem.isWebUrl())
                {
                    if (currentTrack.length() > 0)
                        currentTrack += " ";
                    currentTrack += audioItem.url;
                }
            }
            else
            {
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                    currentTrack = audioItem.url;
            }
        }
        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Sets the accent tint of the controls and the dimmer inactive tint of shuffle and repeat.
     * 0xffffffff asks for the toolbar theme's primary text color; any other value is used as the
     * accent.
     */
    private void applyToolbarColors(int color)
    {
        // Opaque white is read as "use the theme"; without a toolbar theme the accent keeps its
        // previous value.
        if (color == 0xffffffff)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                Context context = ThemeUtils.createThemedContext(this, toolbarThemeResId);
                color = ThemeUtils.getPrimaryTextColor(context);
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        // Without a toolbar theme the inactive tint equals the accent; otherwise the theme derives
        // it from the accent.
        inactiveColor = accentColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            Context context = ThemeUtils.createThemedContext(this, toolbarThemeResId);
            inactiveColor = ThemeUtils.getInactiveColor(context, accentColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);

        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(accentColor);

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(accentColor);
    }

    /**
     * Colors the controls bar with the toolbar color and tints the controls with its text color.
     * -1 is the same int as 0xffffffff, so a white text color makes applyToolbarColors use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    /**
     * Refreshes both indicators from the saved modes in preferences.
     */
    private void updateTrackStateFromService()
    {
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        updateShuffleIndicator(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Negative ids are ignored; any other row is played at once.
     */
    @Override
    public final void onItemClick(int itemId)
    {
        if (itemId < 0) return;

        playTrack(itemId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids are the row position and group ids pick the action: 6 track info, 1 to 3 the sound
     * kinds and 4 share. Sound and share entries appear only when allowed, ringtones only with a
     * phone radio.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhone())
            {
                menu.add(SET_RINGTONE_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(SET_NOTIFICATION_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(SET_ALARM_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Counts as a phone unless the phone type is PHONE_TYPE_NONE; with no TelephonyManager it
     * answers true.
     */
    private boolean hasPhone()
    {
        boolean hasTelephonyHardware = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();

            hasTelephonyHardware = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephonyHardware;
    }

    /**
     * The item id is the row and the group id the action. The sound groups ask for settings
     * permission first and then for storage; the other groups act on the row's item directly or
     * through the cache and audio services.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position != -1)
        {
            int itemGroupId = item.getGroupId();

            switch (itemGroupId)
            {
                case SET_RINGTONE_PERMISSION_REQUEST:
                {
                    if (ringtoneAllowed)
                    {
                        // Settings permission first; setSoundWithPermission then handles storage
                        // permission.
                        if (canWriteSettings())
                            setSoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                        else
                            requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                        else
                            requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                case SET_ALARM_PERMISSION_REQUEST:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(SET_ALARM_PERMISSION_REQUEST, position);
                        else
                            requestWriteSettings(SET_ALARM_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                case 4: // share
                {
                    Intent intent = null;
                    if (shareAllowed)
                    {
                        int messageId = 0;

                        if (this.playlist != null)
                        {
                            // The shared text is the row's formatted label, with the app name as a
                            // fallback for an empty label.
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String trackLabel = formatTrackLabel(audioItem);

                                String textToShare = trackLabel;
                                if (textToShare.length() == 0)
                                {
                                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                            }
                            else
                            {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            messageId = R.string.error_no_playlist;
                        }

                        if (messageId != 0)
                        {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                case 6: // track info
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The progress dialog starts the fetch in onPrepareDialog.
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    return true;
                }

                case 14:
                case 15:
                    // Both groups play the row.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16: // pause
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
                        // Pause and stop act only when the row is the current track of the list
                        // the service plays.
                        if (isCurrent && playlist.isCurrent(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                case 17: // stop
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
                        if (isCurrent && playlist.isCurrent(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                case 18: // restart
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
                        // The current row is seeked to 0 in the player; for other rows only the
                        // stored cache progress is reset to 0.
                        if (isCurrent && playlist.isCurrent(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                case 11: // download and play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // Only downloadable items that are not live streams can be downloaded.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // A fresh request code per PendingIntent keeps it from being
                                // matched with an earlier one and reused with old extras.
                                int requestCode = IdGenerator.nextId();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                // A PLAY intent for this row, wrapped in a PendingIntent for the
                                // cache service to fire after the download, along with a
                                // PendingIntent of the manager's load intent.
                                Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX", position);
                                intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                {
                                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_MANAGER_PREFIX", Audio530640_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio530640_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                                intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.url, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        // Without a bound cache service the download goes to
                                        // AudioCacheService by intent with the same autoplay
                                        // intent.
                                        Intent downloadIntent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    return true;
                }
                case 12: // queue download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.queueDownload(audioItem.url);
                                }
                                else
                                {
                                    // Same download action as download-and-play, with autoplay off
                                    // and no play intent.
                                    Intent queueIntent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", audioItem.url);
                                    queueIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY", false);
                                    startService(queueIntent);
                                }
                            }
                        }
                    }
                    return true;
                }

                case 13: // cancel download
                {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;
                }

                case 19: // delete
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.url);
                            }
                            else
                            {
                                // Without a bound cache service the delete is sent by intent.
                                Intent deleteIntent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service; previous and next go to the
     * service when it plays this list, and otherwise only move the local current row. Shuffle
     * toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays this list's current row, or row 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrent())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrent())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode but SEQUENTIAL switches back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves to the next mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast for each.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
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
                default:
                    break;
            }
        }
    }

    /**
     * The activity title string doubles as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio530640_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared parent checker with the "material" key.
     */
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

    /**
     * Loads the content ad into the same layout onCreate used once the delayed load is due.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The superclass calls this for the layout; it must contain the stub, list and control ids
     * looked up in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any track info fetch and drops the request and service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Polls the service's position every 1000 ms; it stops rescheduling itself once the service is
     * not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Flips the current-time view between visible and invisible on each tick, so a paused time
     * flashes; stopBlink leaves it visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Links the bound player to this screen and decides which playlist both use.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service whose get() result is used here; the
            // code below checks audioService for null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null)
            {
                // A paused service on this list starts the blink.
                if (isPlayingCurrent() && audioService.getState() == AudioService.State.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service with a non-empty list of this id has its list adopted, so screen and
                // service share one object; a service with no or an empty list gets this one; a
                // non-empty list of another id is left alone.
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    boolean playingCurrent = playlist.hasSameId(currentPlaylist);
                    if (playingCurrent)
                    {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // As in refreshPlaylistView, running playback is never interrupted. Both paths
                // clear the flags afterwards, so the first one that finds both playlist and
                // service consumes them and the other then does nothing.
                if (autoPlayTrack >= 0)
                {
                    // Same && over || rule as in refreshPlaylistView: play only when stopped, or
                    // paused on another playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else
                {
                    if (autoPlayOnStart)
                    {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()))
                            playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }

            // Indicators reflect the saved modes once the service is there.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Links the cache service and starts a sync of the cache records once it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file, then calls mergeAndDelete with this screen's own
            // cache file name.
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio530640_cache.dat");
            // Bring the items' cache states up to date with the downloaded files.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the controller; cacheService keeps its reference.
            cacheBound = false;
            cacheController = null;
        }
    };

}
