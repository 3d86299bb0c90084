/*
 * Handles each intent on the IntentService worker thread. It reads the item and the sound type
 * from the extras and picks the matching public folder. It then creates a media store entry
 * flagged for that type, streams the track's bytes into it, and sets that entry as the default for
 * the type. The outcome goes out as a local broadcast with the default category, after a success
 * or a caught exception.
 */
package com.jalmelin.gematakbiridulfitri;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (an asset
 * under AUDIO_FOLDER, or its downloaded file) to the shared folder for that kind of sound through
 * the media store, which registers it as that kind, and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and both broadcast actions are this prefix plus a suffix, e.g. PREFIX +
     * "RINGTONE_SET", so senders and receivers must use the same full strings.
     */
    private static final String PREFIX = "com.jalmelin.gematakbiridulfitri.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = PREFIX + "ERROR";
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing type extra means ringtone, and any value other than alarm or notification also
        // goes to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The file name is the url after its last slash, e.g. "audio/track1.mp3" gives
        // "track1.mp3"; a url with no slash is used whole, since lastIndexOf returns -1.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For the three known types exactly one flag is true, matching the folder chosen above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            Uri uri;
            OutputStream out;
            // From API 29 the file is created through the content resolver under RELATIVE_PATH;
            // older versions write the file directly and register its absolute path in the DATA
            // column.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            }
            else {
                File sound = new File(Environment.getExternalStoragePublicDirectory(folder), name);
                sound.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
                out = new FileOutputStream(sound);
            }
            // out is closed by its own try, which finishes the copy before the uri becomes the
            // default; the outer try closes in.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; )
                    copy.write(buffer, 0, n);
            }
            // Writing the default needs permission to change system settings; if that is refused,
            // the resulting exception is caught below and ERROR is sent.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e) {
            result = PREFIX + "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** @return The asset under the folder, or the track's downloaded file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset urls are relative to the folder extra, and an empty or missing folder means the
        // assets root, e.g. folder "audio" with url "a.mp3" opens "audio/a.mp3".
        if (item.isAsset())
            return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        // Other tracks are read only from the download cache, where they must be marked; otherwise
        // the IOException makes the service broadcast ERROR.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.getItem(item.url).marked)
            throw new IOException("Not downloaded: " + item.url);
        return new FileInputStream(cache.getFilePath(item.url));
    }
}
