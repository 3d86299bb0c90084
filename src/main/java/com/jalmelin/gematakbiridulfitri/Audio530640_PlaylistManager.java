/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so static helpers such as readStatus let
 * other components check progress without a reference to the service. Loaded or expanded playlists
 * are kept in a static field and passed to AudioService. Expanding builds on whatever playlist is
 * current, so a load must come before an expand, and an expand may go on to a save. Cancel intents
 * are acted on in onStartCommand on the main thread, which flags the loader and expander that the
 * worker checks.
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

public class Audio530640_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.";

    /**
     * Name of the shared preferences holding the manager's status.
     */
    private static final String PREFS_NAME = "com.jalmelin.gematakbiridulfitri.Audio530640.PlaylistManager";

    /**
     * Shared preferences key of the manager's status.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Freshness limit used when a load intent has no max-age extra: 86400000 ms is 24 hours. A
     * value of 0 or less turns the staleness check off.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Action for loading a playlist from a file.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action for expanding a playlist.
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action for saving a playlist to a file.
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action for cancelling loading, expanding, or saving.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast action for a playlist having been loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action for a playlist that hasn't been loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action for a playlist having been expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action for a playlist having been saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action for an error from playlist loading, expanding, or saving.
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Intent extra name for maximum age (in milliseconds) of a valid playlist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Intent extra name for the Android resource ID of a String[] of audio file
     * names.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Intent extra name for the Android resource ID of a String[] of audio track
     * titles.
     */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Intent extra name for the Android resource ID of a String[] of audio track
     * descriptions.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Intent extra name for the Android resource ID of a String[] of audio track
     * types.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Intent extra name for a playlist's filename.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Intent extra name for a playlist's ID.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Intent extra name for the state of the playlist manager.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Intent extra name to save a playlist file after expanding it.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     * broadcastError copies its name into error broadcasts, so it must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Expander of the current or most recent expand. onStartCommand and onDestroy cancel it from
     * the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Loader of the current or most recent load or save. Each load and save replaces it, and the
     * main thread may set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * Set by a cancel intent on the main thread. The worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static, so every instance of the service and every caller of the static accessors share it.
     * A successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio530640_PlaylistManager() {
        super("Audio530640_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. The max age of 0 makes loadPlaylist skip the
     * staleness check, so a saved playlist loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
        Intent intent = new Intent(Audio530640_PlaylistManager.ACTION_LOAD,
                null, ctxt, Audio530640_PlaylistManager.class);
        intent.putExtra(Audio530640_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio530640_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
     * The status is updated for the failed, stale, not-found and I/O cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store == null) {
            return playlist;
        }

        try {
            // Taken before the load, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            store.load(this,
                    filename);
            // A cancelled load returns null without changing the status. onHandleIntent then sees
            // store.isCancelled() and reports CANCELLED_LOADING.
            if (store.isCancelled() || store.isFailed()) {  // Load was cancelled or failed
                if (store.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // With the default limit of 86400000, a file stamped 25 hours ago has an age of
            // 90000000, which is over the limit, so it is STALE. A timestamp later than now gives
            // a negative age and is also STALE.
            long playlistAge = now - store.timestamp;
            if ((maxAgeMillis > 0)
                    && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context. They
     * reflect the last status written, which persists across runs of the service.
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        PlaylistStatus status =
                readStatus(ctxt);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status =
                readStatus(ctxt);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status =
                readStatus(ctxt);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code install a playlist that a later expand or save will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty arguments report ERROR_SAVING with an error broadcast and leave the file
        // untouched. On success the status goes from SAVING to SAVED, and the filename is
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigning the new loader to store lets onStartCommand reach it. onDestroy leaves it
        // alone while the status is SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this,
                    filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcasts on this thread use it. commit writes
        // synchronously, so a readStatus right after sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so callers set the error status first. The
        // filename and playlist ID are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio530640_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        // Returns UNKNOWN when nothing has been stored. Enum.valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, status.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before handling any intent, so every broadcast in this
        // class can rely on this manager.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled, so a file write is left to finish. Pending or running
        // loads and expansions are stopped.
        if (status != PlaylistStatus.SAVING
                && store != null
                && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so a second
        // request waits until this one returns.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before validation, so isLoadingOrExpanding reports true as soon
                // as the request is handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default. createLoadIntent passes 0 to
                // skip the check.
                final long maxAgeMillis =
                        intent.getLongExtra(Audio530640_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked before the null test, so a cancelled load is reported as
                // CANCELLED_LOADING rather than NOT_LOADED. A cancelled expander left over from an
                // earlier expand also counts.
                if (cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // status here is whatever loadPlaylist set, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing loaded.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(
                            Audio530640_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so that receivers calling getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(
                            Audio530640_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist. With none, every step below is
                // skipped and the intent ends as ERROR_EXPANDING with no playlist ID.
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                Playlist newPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // Missing resource ID extras default to 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, since "".equals(null) is false.
                    // savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id,
                                    oldPlaylist.name);
                            if (expander != null) {
                                // Resources.getStringArray throws NotFoundException for an ID that
                                // does not exist.
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Copied so the expanded playlist keeps the old one's folder,
                                // extension, MIME type, locale and owner class name. The id and
                                // name came in through the constructor.
                                expander.folder =
                                        oldPlaylist.folder;
                                expander.extension =
                                        oldPlaylist.extension;
                                expander.mimeType =
                                        oldPlaylist.mimeType;
                                expander.locale =
                                        oldPlaylist.locale;
                                expander.ownerClassName =
                                        oldPlaylist.ownerClassName;
                                // A null result from build() leads to ERROR_EXPANDING below.
                                newPlaylist =
                                        expander.addTracks(files,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
                            }  // End if expander not null
                        }  // End if resources not null
                    } else {  // If cancelled before expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                }  // End if oldPlaylist not null
                // Catches a cancel that arrived while the expander was running.
                if (oldPlaylist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist before the broadcast and before any save.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The EXPANDED broadcast has already gone out, so receivers see it before the
                    // save result. savePlaylist moves the status on to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. With none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives and before it is queued, so a cancel
        // takes effect while the worker is still busy with an earlier intent.
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which again cancels anything still pending
            // or running.
            stopSelf();
        }
        // The cancel intent is still passed to super and queued. onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
