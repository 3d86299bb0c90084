package com.jalmelin.gematakbiridulfitri;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME with AudioCacheService.putCache to that file in the
 * app's files, and reports SAVED or ERROR. It runs in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.jalmelin.gematakbiridulfitri.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a cache worker in the foreground, on the cache service's notification channel. */
    static void startForeground(Service worker) {
        worker.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(worker, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String event = "ERROR";
        try {
            if (map != null) {
                map.write(getFileStreamPath(filename));
                event = "SAVED";
            }
        }
        catch (IOException e) {
            event = "ERROR";
        }
        AudioCacheLoader.reply(this, event, request);
        stopForeground(true);
    }
}
