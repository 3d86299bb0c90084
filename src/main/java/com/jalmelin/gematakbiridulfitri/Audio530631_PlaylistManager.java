/*
 * Runs playlist work in the background, one request at a time: loading a saved playlist, expanding
 * the loaded one with tracks from string-array resources, and saving it. Callers start it with
 * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL intents, and createLoadIntent builds
 * the load intent. onHandleIntent dispatches each intent on the worker thread to loadPlaylist, the
 * expander path or savePlaylist, and results are reported as local broadcasts. The static
 * loadedPlaylist is the shared state: a load or expand sets it, and expand and save read it, so
 * they depend on an earlier successful load. setStatus persists each step so the static getStatus,
 * isLoading and isBusy can be queried from outside the service, while ACTION_CANCEL is handled
 * early in onStartCommand.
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

public class Audio530631_PlaylistManager extends IntentService {
    /**
     * Also the base of the broadcast action names, and getActionPrefix exposes it. Extras use
     * their own prefix, EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager.";
    
    private static final String ACTION_LOAD              = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND            = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE              = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL            = ACTION_PREFIX+"action.CANCEL";
    
    private static final String EXTRA_PREFIX             = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.";
    
    public static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME            = EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_STATUS              = EXTRA_PREFIX+"STATUS";
    public static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX+"PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
        
    /**
     * The volatile fields are written on the worker thread and read or changed from the main
     * thread by onStartCommand and onDestroy when cancelling.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * below can use it.
     */
    private LocalBroadcastManager broadcaster;
    
    public static final String BROADCAST_PREFIX          = ACTION_PREFIX+"broadcast.";
    public static final String PLAYLIST_LOADED_ACTION    = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION= BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_ACTION     = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_ACTION  = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION              = BROADCAST_PREFIX+"ERROR";
    
    public Audio530631_PlaylistManager() {
        super("Audio530631_PlaylistManager");
    }
    
    /**
     * Passing 0 accepts a playlist of any age. If the extra were absent, onHandleIntent would fall
     * back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio530631_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Load the most recent playlist into memory via the EXTRA_FILENAME and 
     * EXTRA_MAX_AGE_MILLISECS.
     * @param filename The file to load
     * @param maxAgeMillisecs The max age of the playlist that is loaded (0 or less for any age)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the file is missing, unreadable, stale, cancelled or reported as an
        // error. A failed read sets ERROR_LOADING; on cancel the caller sets the status.
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED while load is still running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus error = PlaylistStatus.UNKNOWN;
            try {
                // Taken before the load, so the time spent reading the file doesn't count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(Audio530631_PlaylistManager.this, filename);
                if (playlistLoader.isCancelled() ||
                    playlistLoader.isFailed()
                   ) {
                    if (playlistLoader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                } else {
                    // Example: with a max age of one day (86400000 ms) and a timestamp two hours
                    // before now, age is 7200000, so the playlist is FRESH. A timestamp later than
                    // now gives a negative age and counts as STALE.
                    long age = now - playlistLoader.timestamp;
                    if ((maxAgeMillisecs <= 0) ||
                        (age >= 0 && age <= maxAgeMillisecs)
                       ) {
                        playlist = playlistLoader.getPlaylist(Audio530631_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, but the static
                        // loadedPlaylist is only replaced later in onHandleIntent, and only if no
                        // cancel was seen.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {//The file was older than the maxAge:
                        error = PlaylistStatus.STALE;
                        setStatus(error);
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                // Falls through to setStatus below, which leaves NOT_FOUND as the status that the
                // PLAYLIST_NOT_LOADED broadcast reports.
                error = PlaylistStatus.NOT_FOUND;//A normal condition
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(error);
        }
        return playlist;
    }
    /**
     * Gets the status of the playlist (load, expand, save)
     * @return The PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Sets the loaded playlist.
     * @param newPlaylist The new playlist, which could be null.
     */
    static void setLoadedPlaylist(Playlist newPlaylist) {
        // Lets other code replace the playlist that ACTION_EXPAND and ACTION_SAVE will use.
        loadedPlaylist = newPlaylist;
    }
    /**
     * Static, so it outlives each service instance within the process and is the hand-off point
     * between load, expand and save.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Gets the loaded playlist.
     * @return The loaded playlist, which could be null.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * Gets whether the playlist expansion thread is currently running.
     * @return true if the playlist expansion thread is currently running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * Gets whether the playlist load thread or the expansion thread is currently 
     * running.
     * @return true if the playlist load thread or the expansion thread is currently 
     * running.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING counts as loading here too, because expansion builds the playlist that callers
        // wait for.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||   
               status == PlaylistStatus.EXPANDING;   
    }
    /**
     * Gets whether the playlist expansion or save thread is currently running.
     * @return true if the playlist expansion or save thread is currently running.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        // LOADING is not counted as busy; only the expansion and save steps are.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||   
               status == PlaylistStatus.EXPANDING;   
    }
    /**
     * Saves the given playlist.
     * @param filename The filename to use when saving
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an
        // ERROR_ACTION broadcast.
        if (playlist !=null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field. While the status is SAVING, onDestroy leaves this loader
            // uncancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Audio530631_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(Audio530631_PlaylistManager.PLAYLIST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on rejected input or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Sets the status of the thread (LOADING, FRESH, etc.).
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError reads it. commit writes synchronously,
        // so a getStatus call made right after sees the new value.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.jalmelin.gematakbiridulfitri.Audio530631.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }                
    // Send a local "ERROR_ACTION" broadcast intent to say that processing 
    // the intent failed or was cancelled.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so callers set the failure status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled. A pending or running load is stopped by setting its
        // state directly.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null && 
            (playlistLoader.isPending() || playlistLoader.isRunning())
           ) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())
           ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, which handles queued intents one after another
        // in arrival order.
        if (intent !=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty name still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day. createLoadIntent always supplies 0
                // instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns. The check also looks at an
                // expander left from an earlier expand in this instance. Once cancelled is true it
                // stays true for this instance, so later loads here also end as CANCELLED_LOADING.
                if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())
                   ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_LOADED_ACTION);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success. STALE, NOT_FOUND and error outcomes keep the
                        // previous playlist.
                        loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        //Broadcasts the Intent to receivers in this app.
                        broadcaster.sendBroadcast(localIntent);    
                    }
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    //Broadcasts the Intent to receivers in this app.
                    broadcaster.sendBroadcast(localIntent);    
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the loaded one plus the tracks named in
                // four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                    Playlist newPlaylist = null;
                    // Needs an earlier successful load or setLoadedPlaylist. Otherwise it goes to
                    // ERROR_EXPANDING with no playlist id.
                    Playlist playlist = loadedPlaylist;
                    if (playlist != null) {
                        String playlistId = playlist.id;
                        // Each resource ID is read with 0 as its default, so callers supply all
                        // four.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // The flag can be true when the filename extra is absent. savePlaylist
                        // then rejects the null name and reports ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Held in a field so a cancel arriving during addTracks or build
                                // can reach it.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the loaded playlist's metadata.
                                    // Only the tracks come from the resources.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.image = playlist.image;
                                    playlistExpander.ownerClassName = playlist.ownerClassName;
                                    newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // Checked after build, so a cancel during expansion discards the result
                        // and the loaded playlist stays unchanged.
                        if (playlistExpander != null && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        } else if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before loadedPlaylist is replaced and before
                            // the PLAYLIST_EXPANDED broadcast.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = newPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                //Broadcasts the Intent to receivers in this app.
                                broadcaster.sendBroadcast(localIntent);    
                            }
                            // The save runs on this same worker turn. Its SAVING and SAVED or
                            // ERROR_SAVING statuses follow EXPANDED, and PLAYLIST_SAVED follows
                            // the expanded broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                            return;
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist currently holds, which after an expand is the
                // expanded playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Nothing to do here. 
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. This lets a cancel reach a load or
        // expand that is already running instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Read by onHandleIntent after a load and before an expansion.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels again any loader or expander that is
                // still pending or running. The cancel intent itself still goes through the queue,
                // where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
