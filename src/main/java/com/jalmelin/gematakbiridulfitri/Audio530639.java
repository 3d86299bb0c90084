/*
 * Lists this audio section's tracks and drives their playback through a bound AudioService,
 * sending it play, pause, next, previous and stop intents. The list comes from
 * Audio530639_PlaylistManager: it is loaded from a saved file, expanded from resource arrays or
 * built in place, and it is saved in onStop. Two local broadcast receivers are registered in
 * onStart and unregistered in onStop. They follow the player and the manager, and most UI work
 * goes through updateControls. A track's info is fetched when the wait dialog (3) is prepared, and
 * the result fills the info fields that the info dialog (2) shows. The playlist, the service and
 * those fields are state shared by the callbacks and the activity.
 */
package com.jalmelin.gematakbiridulfitri;

import android.app.Dialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Activity that lists the tracks of this audio section and controls their playback.
 */
public class Audio530639 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Passed as the file name for each load, expand and save request, so all three work on the
     * same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio530639_playlist.json";
    /**
     * Set as the name of every playlist built by newExpander.
     */
    private static final String PLAYLIST_ID = "Audio530639/playlist_971242_810505_530639";
    /**
     * Intent extras and local broadcast actions are this prefix plus a name, e.g. EXTRA +
     * "TRACK_INDEX".
     */
    private static final String EXTRA = "com.jalmelin.gematakbiridulfitri.extra.";
    private static final String BROADCAST = "com.jalmelin.gematakbiridulfitri.broadcast.";
    private static final String MANAGER_EXTRA = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.";
    /**
     * Built from the manager's own action prefix followed by "broadcast.", and matched against in
     * playlistManagerReceiver and the filter in onStart.
     */
    private static final String MANAGER_BROADCAST = Audio530639_PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * Ids for showDialog and removeDialog, used by this class and its nested callbacks.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /** One day, in milliseconds: a saved playlist older than this is expanded again. */
    private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000L;

    /**
     * Static, so it is shared by all instances; isReachable tests only whether getParentIntent
     * finds a parent activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created on the main thread with the activity, so its posts run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate and used to register and unregister both receivers.
     */
    private LocalBroadcastManager broadcasts;
    /**
     * Null until a playlist is built, loaded or expanded. It can be replaced by the service's copy
     * or by the manager's result.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and not cleared on disconnect, so every use checks it for null
     * instead.
     */
    private AudioService audioService;
    /**
     * Becomes true only when the connection reports, and false on unbind in onStop or on
     * disconnect.
     */
    private boolean serviceBound;
    /**
     * Computed once in onCreate. It decides whether the playlist is loaded, expanded, saved and
     * refreshable, or built from resources alone.
     */
    private boolean playlistExpandable;
    /** True until the first open has played track 0. */
    private boolean autoPlayPending;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    /**
     * Null until the options menu is created, and it stays null when the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was null, so that onCreateOptionsMenu can
     * start the spinner once the menu exists.
     */
    private boolean refreshPending;
    /**
     * Placeholder icon and text colors until onToolbarSwatchReady derives them from the theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // The track info dialog's values, its shown flag and the stream whose status failed last.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean trackInfoShown;
    /**
     * Compared with a stream's URL in onPrepareDialog, so that a stream whose last fetch failed
     * with a format or network error is shown without fetching again.
     */
    volatile String trackInfoError;
    /**
     * Set by the context menu and read when dialog 3 is prepared; hideTrackInfoProgress clears it.
     */
    private AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    private MetadataTask trackInfoTask;
    /**
     * Inflated with dialog 2 in onCreateDialog; refreshTrackInfoView does nothing while it is
     * null.
     */
    private View trackInfoView;

    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder reaches the service through serviceRef; the null checks below cover a
            // null result from its get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (audioService != null && playlist != null) {
                // The service's copy of this playlist is adopted, so both share one current index.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service holds this section's playlist with items, its copy
                // is adopted and the list is redrawn. If the service holds no playlist or an empty
                // one, ours is handed over. Any other playlist the service plays is left alone.
                if (playlist.hasSameId(servicePlaylist) && servicePlaylist.size() != 0) {
                    playlist = servicePlaylist;
                    refreshList();
                }
                else if (servicePlaylist == null || servicePlaylist.size() == 0)
                    audioService.setPlaylist(playlist);
                // Auto play needs both the playlist and the player. This call and the one in
                // playlistManagerReceiver cover whichever arrives second.
                playFirstTrackOnce();
            }
            // Runs even when audioService is null, so the controls show the idle state.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Follows the player: its state, text, position and errors.
     */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another section's playlist are ignored, so they don't overwrite
            // this screen.
            if (!isServiceUsingPlaylist())
                return;
            String action = intent.getAction();
            if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // A null or empty now-playing text shows the no-track string instead.
                setTrackTitle(text == null || text.isEmpty() ? getString(R.string.no_track) : text);
            }
            else if ((BROADCAST + "POSITION_CHANGED").equals(action))
                setTime(R.id.time_current, intent.getIntExtra(EXTRA + "SEEK_POSITION", 0));
            else if ((BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
            else
                updateControls();
        }
    };

    /**
     * Takes the playlist that the PlaylistManager loaded or expanded.
     */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded playlists are handled the same way, both taken from the
            // manager's static current playlist.
            if ((MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action) || (MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                Playlist received = Audio530639_PlaylistManager.getCurrentPlaylist();
                if (received != null) {
                    // True when the service has no playlist or has this section's one; only then
                    // is the new list handed to the service.
                    boolean serviceUsingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(received));
                    // The stored modes win over the received playlist's own.
                    received.repeatMode = getRepeatMode();
                    received.shuffleMode = getShuffleMode();
                    playlist = received;
                    if (serviceUsingPlaylist) {
                        AudioItem playing = audioService.getCurrentItem();
                        // The playing item keeps its place in the new list. If indexOf gives -1,
                        // the received current index is kept.
                        if (audioService.getPlaylist() != null && playlist.indexOf(playing) != -1)
                            playlist.setCurrentIndex(playlist.indexOf(playing));
                        // The player's state is copied into the new playlist before it replaces
                        // the service's one.
                        playlist.playerState = audioService.getState();
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshList();
                    playFirstTrackOnce();
                    updateControls();
                }
                // Runs even when no playlist came, so a spinner never stays expanded after a
                // loaded or expanded report.
                stopRefreshProgress();
            }
            else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action))
                startExpandPlaylist();
            else if ((MANAGER_BROADCAST + "ERROR").equals(action))
                stopRefreshProgress();
        }
    };

    /**
     * Polls the player's position once a second while it plays.
     */
    private final Runnable progressUpdater = new Runnable() {

        // Stops when the service is gone, the seek bar is missing or another playlist plays.
        @Override
        public void run() {
            if (audioService == null || seekBar == null || !isServiceUsingPlaylist())
                return;
            // A negative position is clamped for the bar, e.g. -1 gives 0.
            seekBar.setProgress(Math.max(audioService.getPosition(), 0));
            setTime(R.id.time_current, audioService.getPosition());
            // Reschedules only while playing, so polling ends on pause or stop until
            // updateControls runs it again.
            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the first updateControls in onStart, which may register receivers
        // through it.
        broadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio530639_activity_title);

        // The controls take the stub's place and keep the id of their own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // One click handler serves all six controls and tells them apart by view id in onClick.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            findViewById(id).setOnClickListener(this);
        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service plays this section's playlist.
                if (fromUser && isServiceUsingPlaylist())
                    audioService.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the list that its size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A fresh open plays track 0, unless it comes from the player's notification.
        autoPlayPending = savedInstanceState == null && !getIntent().getBooleanExtra("fromNotification", false);

        // Whether this section's tracks can be expanded, judged by Playlist.isExpandable from the
        // track type and file arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio530639_track_types, R.array.Audio530639_track_files);
        // While the manager is busy, its broadcast delivers the playlist. Only an expansion shows
        // the spinner.
        if (Audio530639_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager's broadcast brings the playlist.
            if (Audio530639_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        else if (playlistExpandable)
            loadPlaylist(MAX_PLAYLIST_AGE);
        else {
            // A playlist without folders is built here and never saved.
            playlist = newExpander().addTracks(this, R.array.Audio530639_track_files, R.array.Audio530639_track_titles,
                    R.array.Audio530639_track_descriptions, R.array.Audio530639_track_types).build();
            refreshList();
        }
        // A first content ad load. onDelayedAdLoad calls it again once the activity is shown.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding again is skipped only once a connection has reported; BIND_AUTO_CREATE creates
        // the service if needed.
        if (!serviceBound) {
            Intent startIntent = new Intent("com.jalmelin.gematakbiridulfitri.audio.action.START", null, this, AudioService.class);
            // Player type as the ordinal of the stored preference.
            startIntent.putExtra(EXTRA + "PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal());
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        IntentFilter audioFilter = new IntentFilter();
        // TRACK_CHANGED and STATE_CHANGED have no branch of their own and end in updateControls.
        for (String event : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            audioFilter.addAction(BROADCAST + event);
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(audioServiceReceiver, audioFilter);
        IntentFilter managerFilter = new IntentFilter();
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
            managerFilter.addAction(MANAGER_BROADCAST + event);
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(playlistManagerReceiver, managerFilter);
        // Redraws with whatever service state is known before the connection reports.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable sections refresh on return. An EXPANDED status expands again, SAVED
        // reloads, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.restart();
            // An expanded playlist is expanded again so new files are merged in; a saved one is reloaded.
            PlaylistStatus status = Audio530639_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                startExpandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(MAX_PLAYLIST_AGE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager already saves or expands, so two writes of the same file don't
        // overlap.
        if (playlistExpandable && playlist != null && !Audio530639_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist reaches the manager through its static current playlist, which is set
            // before the SAVE intent is sent.
            Audio530639_PlaylistManager.setCurrentPlaylist(playlist);
            Intent saveIntent = new Intent(Audio530639_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio530639_PlaylistManager.class);
            saveIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
            startService(saveIntent);
        }
        if (serviceBound) {
            // serviceBound is cleared here, so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
        }
        broadcasts.unregisterReceiver(audioServiceReceiver);
        broadcasts.unregisterReceiver(playlistManagerReceiver);
        // Ends the one-second polling chain while the activity is not visible.
        seekBar.removeCallbacks(progressUpdater);
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running fetch must not call back into a destroyed activity.
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Every playlist built here gets this section's name, automatic expansion, the stored shuffle
     * and repeat modes and this class as owner.
     */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved file
        // younger than maxAgeMillis is found.
        Intent loadIntent = Audio530639_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        loadIntent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Asks the PlaylistManager to get the local file listing and merge it into an empty playlist
     * with this section's id and modes, and to save the result.
     */
    private void startExpandPlaylist() {
        // The empty playlist must be in place before the EXPAND intent is sent, because the
        // manager's result replaces this current playlist.
        Audio530639_PlaylistManager.setCurrentPlaylist(newExpander().build());
        Intent expandIntent = new Intent(Audio530639_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio530639_PlaylistManager.class);
        expandIntent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio530639_track_files);
        expandIntent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio530639_track_titles);
        expandIntent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio530639_track_descriptions);
        expandIntent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio530639_track_types);
        expandIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner shows until the expanded or error broadcast calls stopRefreshProgress.
        startRefreshProgress();
    }

    private void refreshList() {
        // The adapter is made on the first call and only given the new playlist afterwards, so the
        // list keeps its scroll state.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio530639));
        else
            adapter.setPlaylist(playlist);
    }

    /** Plays track 0 the first time the section opens, once both the playlist and the player are there. */
    private void playFirstTrackOnce() {
        // Fires when the service is stopped, or paused on another section's playlist. If it is
        // paused on this playlist, nothing happens, and the flag stays set for a later call.
        if (autoPlayPending && playlist != null && audioService != null
                && (audioService.isStopped() || (audioService.isPaused() && !isServiceUsingPlaylist()))) {
            autoPlayPending = false;
            playTrack(0);
        }
    }

    private boolean isServiceUsingPlaylist() {
        // This is the test for whether broadcasts, seeking and next or previous go to the service.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    private void playTrack(int position) {
        // Out-of-range positions, or a missing playlist or service, do nothing.
        if (playlist == null || audioService == null || !playlist.isValidIndex(position))
            return;
        // The index is set on the playlist before it is handed to the service, and the track index
        // also travels as an extra.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra(EXTRA + "TRACK_INDEX", position);
        startService(playIntent);
    }

    @Override
    public void onItemClick(int position) {
        playTrack(position);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A playlist with no current track (index -1) starts at track 0.
        if (id == R.id.play && playlist != null)
            playTrack(Math.max(playlist.getCurrentIndex(), 0));
        else if (id == R.id.pause && audioService != null)
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        else if (id == R.id.prev || id == R.id.next) {
            // The service moves when it plays this playlist; otherwise only the selection moves.
            if (isServiceUsingPlaylist())
                startService(new Intent(id == R.id.next ? audioService.getNextAction() : audioService.getPrevAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                if (id == R.id.next)
                    playlist.next(Playlist.Advance.MANUAL);
                else
                    playlist.previous();
                // Redraws the list so that the moved selection shows.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        else if (id == R.id.indicator_shuffle)
            setShuffleMode(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
        else if (id == R.id.indicator_repeat)
            setRepeatMode(Playlist.RepeatMode.values()[(getRepeatMode().ordinal() + 1) % Playlist.RepeatMode.values().length]);
    }

    private void setTrackTitle(String text) {
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    private void setTime(int viewId, int millis) {
        ((TextView) findViewById(viewId)).setText(TimeFormat.format(millis));
    }

    /** Shows the player's state in the controls and the list. */
    private void updateControls() {
        boolean active = isServiceUsingPlaylist();
        // Pause shows only while this section's playlist plays; otherwise play shows.
        boolean playing = active && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        seekBar.setEnabled(active);
        // The seek bar's maximum is the duration, clamped to at least 0. Any poll already queued
        // is removed before a new chain starts, so two never run at once.
        if (active && audioService.hasTrack()) {
            seekBar.setMax(Math.max(audioService.getDuration(), 0));
            setTime(R.id.time_total, audioService.getDuration());
            setTrackTitle(audioService.getNowPlayingText());
            seekBar.removeCallbacks(progressUpdater);
            progressUpdater.run();
        }
        else {
            seekBar.setProgress(0);
            setTime(R.id.time_current, 0);
            setTime(R.id.time_total, 0);
            // A paused player without a track keeps its title; a stopped player or another
            // section's player shows the no-track text.
            if (!active || audioService.isStopped())
                setTrackTitle(getString(R.string.no_track));
        }
        updateShuffleIcon();
        updateRepeatIcon();
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }

    /** @return The preferences that keep the modes of all the sections. */
    private SharedPreferences getPrefs() {
        // A shared file name, so these modes are common to all audio sections.
        return getSharedPreferences("com.jalmelin.gematakbiridulfitri.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // An unset key falls back to OFF. The stored value is an enum name, which valueOf turns
        // back into the mode.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void setRepeatMode(Playlist.RepeatMode mode) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        // commit writes at once, so getRepeatMode, which the icon reads just after, sees the new
        // mode.
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateRepeatIcon();
        Toast.makeText(this, mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
                : mode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs : R.string.repeat_is_off, Toast.LENGTH_SHORT).show();
    }

    private void setShuffleMode(Playlist.ShuffleMode mode) {
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only the switch to SHUFFLE reorders the list; the switch to SEQUENTIAL leaves its
            // order as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist gets the mode too; one in the same order is not shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && !servicePlaylist.isEqualTo(playlist))
                servicePlaylist.shuffle();
        }
        // Saved with commit before updateShuffleIcon, which reads the mode back from the
        // preferences.
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateShuffleIcon();
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
        Toast.makeText(this, mode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
    }

    private void updateShuffleIcon() {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(
                getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon() {
        Playlist.RepeatMode mode = getRepeatMode();
        ImageView repeat = findViewById(R.id.indicator_repeat);
        // ONE_TRACK has its own drawable, and only OFF gets the inactive color.
        repeat.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter(mode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Share and go-to-current-track have no use here and are taken out of the shared menu.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (refreshPending)
                startRefreshProgress();
        }
        else
            menu.removeItem(R.id.refresh);
        // The base adds no items and returns true, so the menu is shown.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items mirror the stored modes each time the menu opens.
        menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                return true;
            case R.id.refresh:
                startExpandPlaylist();
                return true;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            default:
                // Other items, such as Up, go to the base class, which navigates to the parent
                // activity.
                return super.onOptionsItemSelected(item);
        }
    }

    private void startRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        // Without a menu item, the request is kept so onCreateOptionsMenu can start the spinner
        // later.
        refreshPending = refreshItem == null;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this entry, and the item id carries the list position, so
            // onContextItemSelected can find the track again.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Other menus' items, a missing playlist and stale positions go to the base class.
        if (item.getGroupId() != 6 || playlist == null || playlist.getItem(item.getItemId()) == null)
            return super.onContextItemSelected(item);
        // The wait dialog starts the fetch in onPrepareDialog.
        trackInfoItem = playlist.getItem(item.getItemId());
        showDialog(GETTING_TRACK_INFO_DIALOG);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            // The view is kept so refreshTrackInfoView can fill it whenever dialog 2 is prepared.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == GETTING_TRACK_INFO_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait stops the fetch and clears its state. removeDialog makes
                    // the next request build a fresh dialog 3.
                    if (trackInfoTask != null)
                        trackInfoTask.cancel(true);
                    hideTrackInfoProgress();
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The view is filled each time the dialog is shown, including after it was rebuilt.
        if (id == TRACK_INFO_DIALOG)
            refreshTrackInfoView();
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            AudioItem item = trackInfoItem;
            // Results are posted to the handler, so they run after onPrepareDialog has returned
            // and dialog 3 is shown.
            if (item == null)
                handler.post(new ShowInfoError(this));
            else if (item.type.isLiveStream()) {
                // A stream whose status failed last time is shown without a fetch.
                if (item.url.equals(trackInfoError))
                    showTrackInfo(item, TrackInfo.empty());
                else {
                    // A live stream's status is fetched by URL, and StreamInfoListener passes the
                    // result to showTrackInfo.
                    TrackInfoLoader loader = new TrackInfoLoader(new StreamInfoListener(this, item));
                    trackInfoTask = loader;
                    loader.execute(item.url);
                }
            }
            else if (item.isAsset()) {
                try {
                    String folder = playlist.folder;
                    TrackInfoTask task = new TrackInfoTask(new TagsCallback(this, item));
                    trackInfoTask = task;
                    // The asset path joins the playlist folder and the URL, e.g. folder "audio"
                    // and URL "a.mp3" give "audio/a.mp3". A null or empty folder uses "a.mp3"
                    // alone.
                    task.execute(getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url));
                }
                catch (IOException e) {
                    // An asset that cannot be opened still shows its title and URL.
                    handler.post(new ShowBasicInfo(this, item));
                }
            }
            else {
                // Tracks that are neither streams nor assets have their metadata read through a
                // download task.
                TrackDownloadTask task = new TrackDownloadTask(new TagsCallback(this, item));
                trackInfoTask = task;
                task.execute(item.url);
            }
        }
    }

    /**
     * Shows a track's info: a stream's status, or just the title and address.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Posting to the handler made in onCreate runs the update on the main thread, whichever
        // thread the listener calls from.
        handler.post(new Runnable() {

            @Override
            public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                hideTrackInfoProgress();
                String songTitle = info != null ? info.getSongTitle() : "";
                // With a song title, it follows the item title after a blank line, e.g. "Radio"
                // and "Song" give "Radio\n\nSong".
                infoTitle = songTitle.isEmpty() ? item.title : item.title + "\n\n" + songTitle;
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                // Null info, or the TrackInfo.empty() instance (compared by reference), leaves
                // this empty. Otherwise five lines give the status (online when status is not 0),
                // current and unique listeners, peak, maximum and bitrate.
                infoComment = info != null && info != TrackInfo.empty() ? getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + "\n" + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                        + "\n" + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + "\n" + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + "\n" + getString(R.string.metadata_bitrate, info.bitrate) : "";
                infoUrl = item.url;
                refreshTrackInfoView();
                trackInfoShown = true;
                // Removing dialog 2 makes showDialog rebuild it. Its new view gets these fields
                // because onPrepareDialog calls refreshTrackInfoView.
                prepareTrackInfoDialog();
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /**
     * Ends the track info fetch: no task runs and no item waits.
     */
    void hideTrackInfoProgress() {
        // The fetch is over, so neither the task nor the item is kept for cancelling or reuse.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Puts the track info values in the dialog's view, each under its heading; an empty one is hidden.
     */
    void refreshTrackInfoView() {
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                infoTitle != null && !infoTitle.isEmpty() ? infoTitle : getString(R.string.track_has_no_title));
        showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showInfoRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
        showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showInfoRow(R.id.url_heading, R.id.url_line, R.id.url_text, infoUrl);
    }

    private void showInfoRow(int headingId, int lineId, int textId, String value) {
        // Heading, divider line and text share one visibility, so a null or empty value hides the
        // whole row.
        int visibility = value != null && !value.isEmpty() ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Drops the track info dialog of an earlier track, so that it is built anew.
     */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array and are tried nearest first by
        // getParentIntent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio530639_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decides whether the toolbar shows Up, as set in the base onCreate.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // The base calls this with the theme's colorPrimary, so the control bar matches the
        // toolbar.
        if (backgroundColor != -1)
            findViewById(R.id.music_controls).setBackgroundColor(backgroundColor);
        // The controls take their colors from the toolbar theme unless the swatch gives one.
        Context toolbarContext = ThemeUtils.createThemedContext(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme));
        // A text color of -1 falls back to the toolbar theme's primary text color, and the
        // inactive color is derived from the active one.
        activeColor = textColor != -1 ? textColor : ThemeUtils.getPrimaryTextColor(toolbarContext);
        inactiveColor = ThemeUtils.getInactiveColor(toolbarContext, activeColor);
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next})
            ((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total})
            ((TextView) findViewById(id)).setTextColor(activeColor);
        // The shuffle and repeat icons are redrawn because their colors depend on the new active
        // and inactive colors.
        updateShuffleIcon();
        updateRepeatIcon();
    }

    /**
     * Fetch listener bound to one item; a successful result is handed to the owner together with that
     * item.
     */
    static final class StreamInfoListener implements TrackInfoLoader.ResultListener {
        final Audio530639 owner;
        final AudioItem item;

        StreamInfoListener(Audio530639 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            owner.showTrackInfo(item, trackInfo);
        }


        @Override
        public final void onError(String url, int code)
        {
            // Only error codes ERROR_FORMAT and ERROR_NETWORK store the message in trackInfoError.
            // Every other code is dropped.
            switch (code)
            {
            // A failure with any other code is dropped, so trackInfoError keeps its earlier URL.
            default:
                return;
            case TrackInfoLoader.ERROR_FORMAT:
            case TrackInfoLoader.ERROR_NETWORK:
                owner.trackInfoError = url;
                break;
            }
        }
    }

    /**
     * Shows an asset's or downloaded file's metadata in dialog 2. Null metadata blanks artist,
     * album and genre, and the title and URL come from the item.
     */
    static final class TagsCallback implements InfoCallback {
        final Audio530639 owner;
        final AudioItem item;

        TagsCallback(Audio530639 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackDetails trackDetails)
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            owner.hideTrackInfoProgress();
            owner.infoTitle = item.title;
            if (trackDetails != null)
            {
                owner.infoArtist = trackDetails.artist;
                owner.infoAlbum = trackDetails.album;
                owner.infoGenre = trackDetails.genre;
            } else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            // Only streams have a status block, so this field is cleared here.
            owner.infoComment = "";
            owner.infoUrl = item.url;
            owner.refreshTrackInfoView();
            // Dialog 3 is removed before dialog 2 is shown.
            owner.trackInfoShown = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Used when an asset cannot be opened. Dialog 2 is removed before the fields are set and shows
     * only the item's title and URL.
     */
    static final class ShowBasicInfo implements Runnable {
        final Audio530639 owner;
        final AudioItem item;

        ShowBasicInfo(Audio530639 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            owner.hideTrackInfoProgress();
            owner.prepareTrackInfoDialog();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoUrl = item.url;
            owner.refreshTrackInfoView();
            owner.trackInfoShown = true;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Used when no item waits for info. It closes the wait dialog and reports the failure in a
     * long toast, leaving the info fields as they are.
     */
    static final class ShowInfoError implements Runnable {
        final Audio530639 owner;

        ShowInfoError(Audio530639 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
