/*
 * Keeps an audio download cache for one named cache file at a time and coordinates the background
 * services that download, load, save and update it. Callers use the AudioCacheController methods
 * or start intents. The service starts FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater with intents, and it learns their results only from local broadcasts that four
 * inner receivers catch. The map for the current file lives in cache, and a public static registry
 * keyed by cache file name holds maps by name, including those handed to the saver. Change and
 * save timestamps decide whether a save is needed, a pending-key set and a download counter decide
 * when foreground mode ends, and every result is sent on as an AudioCache broadcast.
 */
package com.jalmelin.gematakbiridulfitri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as a started service, through the actions in onStartCommand, and as a bound one, through
 * onBind. Several controller methods return a default value once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Each receiver field is null until onCreate registers it and null again after onDestroy
     * unregisters it. The null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Package-private so the inner receivers and the broadcast helpers share one local broadcast
     * channel. It is set in onCreate, so no broadcast helper works before then.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener externalListener;
    /**
     * Keys whose downloads this service is tracking. Every removal path drops the set once it
     * empties, so the set is null rather than empty and isPending must check for null.
     */
    private Set<String> pendingUrls;
    /**
     * Counts the downloads started by download(). Each tracked finish, cancel or error lowers it.
     * At zero it is clamped, the map is saved if it changed, and foreground mode ends.
     */
    private int activeDownloads;
    /**
     * Compared with lastChangeTime by hasUnsavedChanges. When a save succeeds it takes
     * saveStartTime, not the finish time.
     */
    private long lastSaveTime;
    /** When the running save started: changes after it are not in the saved map. */
    private long saveStartTime;
    /**
     * Stamped whenever a status changes and whenever a load or a merge completes.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file whose save is running, or empty when none is. Saver broadcasts naming
     * any other file are ignored.
     */
    private String savingFile;
    /**
     * Name of the cache file whose normal load is running, or empty. Loader results for other
     * names are not reported as cancelled or failed.
     */
    private String loadingFile;
    /**
     * A file to load once the running save ends. It is cleared when its load starts.
     */
    private String queuedFile = "";
    /**
     * The cache file that cache belongs to. It is empty until setCurrentFile or a switch picks
     * one, and save and load intents without a FILENAME extra default to it.
     */
    private String currentFile = "";

    /**
     * Ends the running save on any of its three outcomes. Only a broadcast naming savingFile is
     * acted on. After that, savingFile is cleared and a queued load, if there is one, starts, so a
     * queued load waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmelin.gematakbiridulfitri.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // Takes the start time, not now, so a change made while the saver was
                        // writing still counts as unsaved. Example: the save starts at 1000, a
                        // status changes at 1005, and SAVED arrives at 1100. lastSaveTime becomes
                        // 1000, which is below 1005, so the next saveIfChanged saves again.
                        lastSaveTime = saveStartTime;
                        broadcastSaved(filename);
                        // Cleared before the queued load starts, so a later startSaver for the
                        // same name is no longer refused.
                        savingFile = "";
                        if ((queuedFile != null) && (queuedFile.length() > 0)) {
                            startLoader(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            } else if ("com.jalmelin.gematakbiridulfitri.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // A cancelled save leaves lastSaveTime as it was, so its changes stay
                        // counted as unsaved and a later saveIfChanged retries.
                        broadcastCancelled(filename);
                        savingFile = "";
                        if ((queuedFile != null) && (queuedFile.length() > 0)) {
                            startLoader(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            } else if ("com.jalmelin.gematakbiridulfitri.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // The generic error carries no file name, so listeners learn only that a
                        // save failed.
                        broadcastError();
                        savingFile = "";
                        if ((queuedFile != null) && (queuedFile.length() > 0)) {
                            startLoader(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra. A normal load of
     * the current file makes the loaded map current. A merge run started by mergeAndDelete folds
     * another file's map into the current one and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmelin.gematakbiridulfitri.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME");
                if (filename != null) {
                    if (filename.length() > 0) {
                        boolean mergeAndDelete = intent.getBooleanExtra("com.jalmelin.gematakbiridulfitri.extra.MERGE_AND_DELETE", false);
                        if (mergeAndDelete) {
                            boolean successful = false;
                            if (filename != null) {
                                if (filename.length() > 0) {
                                    // A merge run that names the current file is ignored, so the
                                    // current file's backing file is never deleted here.
                                    if (!filename.equals(currentFile)) {
                                        // Acts only if a map is registered under the loaded name.
                                        // Otherwise nothing changes and no LOADED broadcast is
                                        // sent.
                                        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                                        if (cacheMap != null) {
                                            cacheMap.deleteListener = deleteListener;
                                            cacheMap.statusListener = statusCallback;
                                            if ((cacheMap != cache) && (cache != null)) {
                                                // The current map's entries are merged into the
                                                // loaded map, which then replaces it, so one map
                                                // holds the entries of both files.
                                                cacheMap.mergeFrom(cache);
                                            }
                                            cache = cacheMap;
                                            // The combined map is registered under the current
                                            // file's name, so the next save of that file writes
                                            // the merged entries.
                                            AudioCacheService.putCache(currentFile, cache);
                                            // getFileStreamPath resolves the name in the app's
                                            // private files directory. The delete runs as an
                                            // asynchronous task whose result is not used.
                                            File file = getFileStreamPath(filename);
                                            String path = file.getAbsolutePath();
                                            if (file.exists()) {
                                                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                                    @Override
                                                    public void onResult(boolean success) {
                                                    }
                                                }).execute(path);
                                            }
                                            // Flagging the name makes later mergeAndDelete calls
                                            // skip it, and removing it from the registry forgets
                                            // the merged-away map.
                                            markNotFound(AudioCacheService.this, filename);
                                            if (cacheMaps != null) {
                                                cacheMaps.remove(filename);
                                            }
                                            successful = true;
                                        }
                                    }
                                }
                            }
                            if (successful) {
                                // Counting the merge as a change makes hasUnsavedChanges true, so
                                // the merged map is saved by the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        } else {
                            // A loaded map for a file that is no longer current is ignored, for
                            // example when setCurrentFile moved on while the load ran.
                            if (filename.equals(currentFile)) {
                                // With merge set to true, entries made while the load ran are
                                // folded into the loaded map. If no map is registered under the
                                // name, switchToFile calls startLoader. That call does nothing
                                // while loadingFile still holds this name, so the load does not
                                // restart.
                                switchToFile(filename, true);
                                if (filename.equals(queuedFile)) {
                                    queuedFile = "";
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                // Cleared only after the switch, which is what keeps startLoader
                                // from restarting this load inside switchToFile.
                                loadingFile = "";
                            }
                        }
                    }
                }
            } else if ("com.jalmelin.gematakbiridulfitri.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME");
                if (filename != null) {
                    // Merge runs never set loadingFile, so their cancellations normally are not
                    // reported here.
                    if (filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.jalmelin.gematakbiridulfitri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.jalmelin.gematakbiridulfitri.extra.MERGE_AND_DELETE", false);
                // A file missing in a merge run is flagged so that mergeAndDelete stops asking for
                // it. A file missing in a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.jalmelin.gematakbiridulfitri.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.jalmelin.gematakbiridulfitri.extra.MERGE_AND_DELETE", false);
                // Errors in merge runs are dropped without a flag, so the next mergeAndDelete for
                // that name tries again.
                if (!mergeAndDelete && (filename != null) && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Follows AudioCacheUpdater, which records a finished download into a cache file other than
     * the current one. The SAVED branch also fires the autoplay intent. All three outcomes release
     * the key's place in the download count if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmelin.gematakbiridulfitri.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is ignored, so a failed autoplay does not stop the
                    // bookkeeping below.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // In the usual path the DOWNLOADED handler has already removed the key from
                    // pendingUrls, so only the broadcast below is sent and the counter is not
                    // lowered twice.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        // Worked case: with two downloads running the counter is 2. The first
                        // finish makes it 1 and nothing else happens. The second makes it 0, which
                        // saves the map if it changed and leaves foreground mode, which also
                        // removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Reset to zero so the counter never stays negative when more releases
                            // arrive than downloads were counted.
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.jalmelin.gematakbiridulfitri.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.KEY");
                // Only a key still tracked as pending is released, so an updater result for an
                // untracked key changes nothing.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.jalmelin.gematakbiridulfitri.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Tracks each download's life cycle from the downloader's broadcasts. A broadcast updates the
     * current map when its AUDIO_CACHE_FILENAME equals currentFile, or when the current map
     * already registers the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast from the cache file name the download was started for.
            // download() and cancelDownload() send the value currentFile has at that moment.
            final boolean applyToCurrentFile = ((filename != null) && (filename.equals(currentFile)));
            if ("com.jalmelin.gematakbiridulfitri.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (applyToCurrentFile || cache.isRegistered(key)) {
                        String toPath = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Marking the key pending lets its later finish, cancel or error broadcast
                        // lower the counter.
                        addPending(key);
                        broadcastDownloading(key, toPath);
                    }
                }
            }
            if ("com.jalmelin.gematakbiridulfitri.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (applyToCurrentFile || cache.isRegistered(key)) {
                        String toPath = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.TO_PATH");
                        cache.setMarked(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Read before the key is removed from pendingUrls just below. Afterwards
                        // isPending would be false, and a download for another file would never
                        // lower the counter.
                        boolean removeFromActiveDownloads = (applyToCurrentFile || isPending(key));
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        if (removeFromActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!applyToCurrentFile) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.TO_PATH");
                        // Skipped when the broadcast has no cache file name, key or path, since
                        // there is nothing to record. This also runs when the block above already
                        // updated the current map because it registers the key, so such a download
                        // is recorded in both maps.
                        if (filename != null) {
                            if (filename.length() > 0) {
                                if (key != null) {
                                    if ((key.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
                                        // The downloader's extras are copied first, then
                                        // AUDIO_CACHE_FILENAME, KEY and PATH are set. KEY and PATH
                                        // are the names the updater's SAVED broadcast carries back
                                        // to AudioCacheUpdaterReceiver.
                                        Intent updateIntent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                        if (intent != null) {
                                            updateIntent.putExtras(intent.getExtras());
                                        }
                                        updateIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUDIO_CACHE_FILENAME", filename);
                                        updateIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.KEY", key);
                                        updateIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PATH", toPath);
                                        // Started as a foreground service, which newer Android
                                        // versions allow from the background if the started
                                        // service calls startForeground soon.
                                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("com.jalmelin.gematakbiridulfitri.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (applyToCurrentFile || cache.isRegistered(key)) {
                        long progressBytes = intent.getLongExtra("com.jalmelin.gematakbiridulfitri.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.jalmelin.gematakbiridulfitri.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.TO_PATH");
                        String fileName = "";
                        // Only the last path segment is shown, so '/files/audio_cache/a1.mp3'
                        // becomes 'a1.mp3'. If the path has no '/', it is searched for '\\'. A
                        // path with neither is shown whole.
                        if (path != null) {
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = path.substring(index + 1);
                            } else {
                                fileName = path;
                            }
                        }
                        // Reuses the one shared builder and changes only the text and the bar.
                        // Missing byte extras default to 0, which gives a bar with a maximum of 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the id that was passed to startForeground updates the
                        // foreground notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.jalmelin.gematakbiridulfitri.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (applyToCurrentFile || cache.isRegistered(key)) {
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        // The release step is the same as in DOWNLOADED: only a download of the
                        // current file or a tracked key lowers the counter.
                        if (applyToCurrentFile || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.jalmelin.gematakbiridulfitri.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (applyToCurrentFile || cache.isRegistered(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        // A non-empty message travels in the FILE extra of the ERROR broadcast.
                        // Without one, the generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (applyToCurrentFile || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the results of deletions done by an AudioCacheMap. It is attached to every map the
     * service makes current, so their results reach the same listeners.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run top to bottom, so deleteListener is already set here. statusCallback
     * is declared later and is still null, which is why onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Every status change made through an attached map passes through here. It stamps
     * lastChangeTime, which makes hasUnsavedChanges true, broadcasts the change, and passes it to
     * externalListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, newStatus);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, newStatus);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built with this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets AudioCacheMap's static directory to an 'audio_cache' folder in the app's private
        // files directory.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache"));
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The id 'audio_cache' matches the
        // one getNotificationBuilder uses. Low importance with no lights, vibration, badge or lock
        // screen content keeps the progress notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a null cache or the shared AudioCacheMap.EMPTY_CACHE with a new map of this
        // service's own.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE)) {
            cache = new AudioCacheMap(deleteListener);
        }
        // statusCallback was still null when the field initializer of cache ran, so the listener
        // is attached here.
        cache.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            final IntentFilter downloaderIntentFilter = new IntentFilter("com.jalmelin.gematakbiridulfitri.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.jalmelin.gematakbiridulfitri.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.jalmelin.gematakbiridulfitri.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.jalmelin.gematakbiridulfitri.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.jalmelin.gematakbiridulfitri.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saverIntentFilter = new IntentFilter("com.jalmelin.gematakbiridulfitri.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.jalmelin.gematakbiridulfitri.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.jalmelin.gematakbiridulfitri.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starting with no save or load recorded means no stale name can block startSaver
                // or startLoader.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderIntentFilter = new IntentFilter("com.jalmelin.gematakbiridulfitri.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.jalmelin.gematakbiridulfitri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.jalmelin.gematakbiridulfitri.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.jalmelin.gematakbiridulfitri.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter updaterIntentFilter = new IntentFilter("com.jalmelin.gematakbiridulfitri.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.jalmelin.gematakbiridulfitri.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.jalmelin.gematakbiridulfitri.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast reaches the map after it is detached
        // below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts while cache still exists. startSaver registers the map under
        // currentFile, so the saver can still reach it by name after this service lets go of it.
        saveIfChanged();
        if (cache != null) {
            // Clearing the listeners stops a map still held in the registry from calling back into
            // the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string selects the job. START and SET_ITEM do nothing beyond keeping the
        // service started.
        final String action = intent.getAction();
        if (action.equals("com.jalmelin.gematakbiridulfitri.AudioCache.action.START")) {
        } else if (action.equals("com.jalmelin.gematakbiridulfitri.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME");
            // Without a FILENAME extra the current file is used. If both are empty, the name stays
            // null or empty and startSaver ignores it.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.jalmelin.gematakbiridulfitri.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when no change has been stamped since
            // the last successful save began.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveToCache(filename);
            }
        } else if (action.equals("com.jalmelin.gematakbiridulfitri.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            // startLoader drops a null or empty name, and also a file that is already being
            // loaded.
            startLoader(filename);
        } else if (action.equals("com.jalmelin.gematakbiridulfitri.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.jalmelin.gematakbiridulfitri.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.jalmelin.gematakbiridulfitri.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI");
            deleteItem(key);
        }
        // Not sticky: if the process is killed, Android does not restart the service by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * One registry for the whole process, created on the first putCache. It is a
     * ConcurrentHashMap, which rejects null values, so a null map means removal rather than
     * storage.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers cacheMap under filename, or removes the entry when cacheMap is null. A null or
     * empty name is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (cacheMaps != null) {
                    if (cacheMap != null) {
                        cacheMaps.put(filename, cacheMap);
                    } else {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps != null) {
                    result = cacheMaps.get(filename);
                }
            }
        }
        return result;
    }

    /**
     * True when the latest change is newer than the start of the last successful save. Both are
     * System.currentTimeMillis values, so a change in the same millisecond as the save start
     * compares equal and counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always saves under currentFile. With no current file, startSaver ignores the empty name, and
     * while a save of that same file runs, the request is dropped.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Built once and then reused, so every progress update edits the same builder and
     * notification. Only-alert-once keeps repeated updates from alerting again, and ongoing keeps
     * the notice from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The status goes out as its enum name string, with the key in the FILE extra.
     */
    private void broadcastStatusChanged(String key, CacheItem.Status newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.STATUS", newStatus.name());
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure signal: FILE is empty and no ERROR_MESSAGE is set, unlike
     * broadcastErrorMessage.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge run. In the merge case the name is the
     * merged-away file, not the current one.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads, so this broadcast alone does not tell
     * listeners which one stopped.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a per-file flag in the private 'AudioCacheService' preferences under 'notfound_' plus
     * the name, and apply writes it asynchronously. mergeAndDelete reads the flag. A null or empty
     * name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is null, empty or already loading.
     * loadingFile is set before the start, so a second call during the load does nothing, and the
     * name leaves the queue once its load starts.
     */
    void startLoader(String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (!filename.equals(loadingFile)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME", filename);
                    loadingFile = filename;
                    startService(intent);
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver unless the name is null or empty, the map is null, or that same file
     * is already being saved. The map is registered first because the saver intent carries only
     * the name. saveStartTime is stamped so the SAVED handler knows which changes the save
     * covered.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMap != null) {
                    if (!filename.equals(savingFile)) {
                        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                        putCache(filename, cacheMap);
                        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME", filename);
                        savingFile = filename;
                        saveStartTime = System.currentTimeMillis();
                        ContextCompat.startForegroundService(AudioCacheService.this, intent);
                    }
                }
            }
        }
    }

    /**
     * Makes filename current. A map already registered under it is adopted, and when merge is true
     * it receives the previous map's entries. Otherwise a fresh empty map is registered and
     * startLoader is asked to fill it. currentFile is set in both cases, after the map is chosen.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusCallback;
            AudioCacheService.putCache(filename, cache);
            startLoader(filename);
        } else {
            // Listeners are reattached, so a map taken from the registry reports to this service
            // just like one the service created.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusCallback;
            if (merge && (cache != null) && (cacheMap != cache)) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        currentFile = filename;
    }

    /**
     * Switches the current cache file. It expects a non-null name, since length is called on it.
     * An empty name and the name already current are ignored.
     */
    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                // With no file chosen yet, the entries gathered so far are merged into the new
                // file's map instead of being saved under an empty name.
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    switchToFile(filename, true);
                    return;
                }
                // When leaving a file, its map is registered and saved under the old name, and
                // then the new file opens without merging. Example: the current file is 'a' and
                // the call passes 'b'. The map is saved as 'a', and 'b' is then taken from the
                // registry or loaded.
                putCache(currentFile, cache);
                saveToCache(currentFile);
            }
            // Also reached when cache is null, for example after onDestroy, in which case the
            // switch happens without saving.
            switchToFile(filename, false);
        }
    }

    /**
     * Saves the current map under the given name, which can differ from currentFile when a
     * SAVE_CACHE intent names another file.
     */
    private void saveToCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The ArraySet is created lazily. Adding a key that is already present leaves the set
     * unchanged.
     */
    private void addPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    boolean isPending(String key) {
        return ((pendingUrls != null) && (key != null) && pendingUrls.contains(key));
    }

    @Override
    public void setProgress(String key, int progress) {
        // Ignored once onDestroy has set cache to null.
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Returns true without counting again for a key already pending. Otherwise the counter rises
     * and the service goes foreground only when a download is started.
     */
    @Override
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true; // already downloading!
        }
        // The shared builder's text is cleared before building, so the foreground notice does not
        // show the file name of an earlier download's progress.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache != null) {
            if ((key != null) && (key.length() > 0)) {
                // Without overwrite, a known entry whose file still exists is reported as ready at
                // once and nothing is downloaded. If its file is gone, it is downloaded again.
                if (!overwrite && cache.contains(key)) {
                    String filename = cache.getFilePath(key);
                    if (new File(filename).exists()) {
                        cache.setStatus(key, CacheItem.Status.READY);
                        broadcastDownloadedAlready(key, filename);
                        return true;
                    }
                }
                // Nothing is queued when NetworkPrefs disallows it, and the method then returns
                // false.
                if (NetworkPrefs.isAllowed()) {
                    cache.setStatus(key, CacheItem.Status.QUEUED);
                    // The cache directory is created on demand, and a fresh target path is
                    // generated and stored for the key.
                    new File(cache.getDirectory()).mkdirs();
                    String filename = cache.createFilePath(key);
                    cache.setFilePath(key, filename);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", key);
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TO_PATH", cache.getFilePath(key));
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY", autoplay);
                    // The current file's name travels with the download and comes back in the
                    // downloader's broadcasts, where FileDownloaderReceiver uses it to choose
                    // which map to update.
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // OVERWRITE is always sent as false. The overwrite argument only decides
                    // whether the existing-file shortcut above is taken.
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.OVERWRITE", false);
                    // text/html is passed to the downloader as an unacceptable MIME type,
                    // alongside the audio Accept header above.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.jalmelin.gematakbiridulfitri.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The counter is raised and foreground mode entered before the downloader is
                    // started, so the service is foreground while the download runs.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    addPending(key);
                    return true;
                }
            }
        }
        // Returns false when there is no map, the key is null or empty, or downloads are not
        // allowed.
        return false;
    }

    @Override
    public boolean queueDownload(String key) {
        // Plain enqueue: it reuses an existing file, does not autoplay, and sends no autoplay
        // intent.
        return download(key, false, false, null);
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge mode. AudioCacheLoaderReceiver
     * then folds it into the current map and deletes its file. Expects a non-null name, and is
     * skipped for an empty name, a name flagged not found, and the current file.
     */
    @Override
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FILENAME", filename);
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.MERGE_AND_DELETE", true);
                    startService(intent); // may result in deletion of the cache map file, as long as it is not currently in use.
                }
            }
        }
    }

    void broadcastDownloading(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", key);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both FileDownloaderReceiver and AudioCacheUpdaterReceiver. A download for another
     * file whose key the current map also registers can therefore be announced twice.
     */
    void broadcastDownloaded(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", key);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Differs from DOWNLOADED only in its action, which lets listeners tell a cache hit from a new
     * download.
     */
    void broadcastDownloadedAlready(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", key);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", key);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the other delegating methods, it does nothing once cache is null.
     */
    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public void setMarked(String key, boolean marked) {
        if (cache != null) {
            cache.setMarked(key, marked);
        }
    }

    /**
     * Returns true when the key has an entry, even if its path is empty or the asynchronous delete
     * later fails. The actual result arrives later as a DELETED or ERROR broadcast. Nothing is
     * done unless NetworkPrefs allows it.
     */
    @Override
    public boolean deleteItem(String key) {
        boolean result = false;
        if ((cache != null) && (key != null)) {
            if (key.length() > 0) {
                if (NetworkPrefs.isAllowed()) {
                    if (cache.contains(key)) {
                        final String path = cache.getFilePath(key);
                        if ((path != null) && (path.length() > 0)) {
                            // A file that is already gone needs no delete. The entry is just
                            // unmarked and set back to READY, and no DELETED broadcast is sent.
                            if (!new File(path).exists()) {
                                cache.setMarked(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                            } else {
                                // The callback reads the cache field when the delete finishes, so
                                // it updates whichever map is current at that time.
                                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            cache.setMarked(key, false);
                                            cache.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The switch to CANCELLED and the counter
     * release happen later, in FileDownloaderReceiver's CANCELLED handler, not here.
     */
    @Override
    public void cancelDownload(String key) {
        if ((cache != null) && (key != null)) {
            if (key.length() > 0) {
                CacheItem.Status status = cache.getStatus(key);
                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                    Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", key);
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null once cache is gone.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isRegistered(String key) {
        if (cache != null) {
            return cache.isRegistered(key);
        }
        return false;
    }

    @Override
    public boolean hasEntry(String key) {
        // Asks contains, which is a different check from the map's isRegistered used by
        // isRegistered above.
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        // Returns an empty string, not null, once cache is gone.
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }
}
