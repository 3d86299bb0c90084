/*
 * Marks one track as downloaded in a cache file and saves the change. onHandleIntent takes the map
 * held in memory for AUDIO_CACHE_FILENAME, or reads it from the app's files, or starts an empty
 * one when neither exists. It then sets the KEY entry's path, marked flag and DOWNLOADED status,
 * writes the file, and registers the map in memory so later lookups see the update. The worker
 * stays in the foreground from onStartCommand until the reply goes out.
 */
package com.jalmelin.gematakbiridulfitri;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in another cache file, AUDIO_CACHE_FILENAME, that KEY was downloaded to
 * PATH, and reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.jalmelin.gematakbiridulfitri.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so the worker is in the foreground before any work
        // begins.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(PREFIX + "extra.KEY");
        String event = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A map already held in memory is changed in place; the file is read, or a new map
            // made, only when none is held.
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            map.setFilePath(key, request.getStringExtra(PREFIX + "extra.PATH"));
            map.setMarked(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
            AudioCacheService.putCache(filename, map);
        }
        catch (IOException e) {
            event = "ERROR";
        }
        AudioCacheLoader.reply(this, event, request);
        stopForeground(true);
    }
}
