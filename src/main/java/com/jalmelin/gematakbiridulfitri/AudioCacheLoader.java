package com.jalmelin.gematakbiridulfitri;

import android.app.IntentService;
import android.app.Service;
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
        reply(this, event, request);
    }

    /** Answers a cache worker's request with its event, echoing the request's extras. */
    static void reply(Service worker, String event, Intent request) {
        Intent intent = new Intent(PREFIX + worker.getClass().getSimpleName() + ".broadcast." + event).putExtras(request)
                .addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(worker).sendBroadcast(intent);
    }
}
