package com.jalmelin.gematakbiridulfitri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's files and registers its map with
 * AudioCacheService.putCache before it reports LOADED; or reports FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.jalmelin.gematakbiridulfitri.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
        File file = getFileStreamPath(filename);
        String event;
        if (!file.exists())
            event = "FILE_NOT_FOUND";
        else {
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.read(file));
                event = "LOADED";
            }
            catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + event).putExtras(request)
                .addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
