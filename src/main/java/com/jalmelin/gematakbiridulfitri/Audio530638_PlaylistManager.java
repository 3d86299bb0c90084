/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by intents carrying action and extra keys. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so other components can poll it through the static
 * status checks. Results and failures are sent as local broadcasts. A loaded or expanded playlist
 * is kept in a static field, and a later expand or save request works on it. A cancel intent is
 * acted on in onStartCommand on the main thread. It flags and cancels the loader or expander while
 * a request may still be running.
 */
package com.jalmelin.gematakbiridulfitri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530638_PlaylistManager extends IntentService {
    private static final String PREFS_NAME =
            "com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager";
    // Extras use a prefix without the "Audio530638" part.
    private static final String EXTRA_PREFIX =
            "com.jalmelin.gematakbiridulfitri.PlaylistManager.";

    /**
     * Broadcast and action names come from getActionPrefix; being a static method, it is usable in
     * these static initializers.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            getActionPrefix() + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Held statically so the playlist outlives one service instance and can be read through
     * getLoadedPlaylist without a running service; it lasts as long as the process.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it,
     * possibly from the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand on the main thread and read on the worker thread in
     * onHandleIntent; once set, later load and expand requests handled by this instance report
     * cancellation.
     */
    private volatile boolean cancelled;

    public Audio530638_PlaylistManager() {
        super("Audio530638_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the stored playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio530638_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return i;
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an I/O error. On
     * cancel the status stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request, not from its end.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // A positive maxAgeMillis rejects playlists older than that age.
                long age = now - loader.timestamp;
                // Example: maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms before
                // now gives an age over the limit, so the status is STALE and null is returned; a
                // timestamp after now gives a negative age and is also STALE.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in the static field and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name;
     * an absent key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast, the same outcome as an IOException during the write. The loader built here wraps
     * the given playlist for writing, and onDestroy leaves it uncancelled while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // SAVED is committed before the broadcast, so a receiver reading the status gets
                // the final value.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The status is also persisted so that other components can query it.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure occurred, e.g. CANCELLED_LOADING,
        // ERROR_EXPANDING or ERROR_SAVING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader being used for saving is left alone, so an in-progress write is not marked
        // cancelled; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);
                // An empty or absent filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the null result, so a load cut short reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist == null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                    // loadPlaylist.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                } else if (loadedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is stored before the broadcast is sent, so receivers
                    // calling getLoadedPlaylist see the new one.
                    setLoadedPlaylist(loadedPlaylist);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Resources resources;

                Playlist newPlaylist = null;

                // Expansion builds on the playlist from a previous load or expand; with none
                // stored the request ends with ERROR_EXPANDING and no playlist ID.
                Playlist loadedPlaylist = getLoadedPlaylist();
                String oldPlaylistId = null;
                if (loadedPlaylist != null) {
                    oldPlaylistId = loadedPlaylist.id;
                }
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                boolean saveAfterExpanding = false;
                // Each resource ID defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // An absent filename gives null, which passes the empty-string test; savePlaylist
                // then rejects the null name and reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(intent.getStringExtra(EXTRA_FILENAME)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the stored playlist's ID and name, and the copied
                        // description, author, image, info and owner class name carry its metadata
                        // over.
                        expander = new Playlist.PlaylistExpander(
                                loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = loadedPlaylist.description;
                            expander.author = loadedPlaylist.author;
                            expander.image = loadedPlaylist.image;
                            expander.info = loadedPlaylist.info;
                            expander.ownerClassName = loadedPlaylist.ownerClassName;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The expander's cancel flag is checked before the null result, so a cancel from
                // onStartCommand during building reports CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                } else if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Order on success: AudioService is notified, then the static playlist is
                    // replaced and PLAYLIST_EXPANDED is broadcast, and only then is the optional
                    // save run.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(newPlaylist);
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist,
                                intent.getStringExtra(EXTRA_FILENAME));
                    }
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself and reports success or failure through its
                // own broadcasts.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can reach a loader or expander still in use on the
        // worker thread. The volatile fields make the change visible there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels pending or running work.
            // The cancel intent is still passed to the superclass and queued, and reaches
            // onHandleIntent, where it has no effect.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
