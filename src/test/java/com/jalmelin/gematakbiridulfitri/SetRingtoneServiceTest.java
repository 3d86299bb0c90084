/*
 * Checks that SetRingtoneService, started with an audio item and a sound type, either makes the
 * track the device's default sound of that type or reports failure. Each test starts the service
 * through setSound and runs it to completion with AppHost.runServices. It then reads the actions
 * the service broadcast locally, which the receiver registered in listen collects.
 */
package com.jalmelin.gematakbiridulfitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Job 8: a track becomes the default sound of a kind. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extras and broadcast actions are this prefix plus a short name; the receiver strips it, so
     * results read RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.jalmelin.gematakbiridulfitri.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        AppHost.startDevice();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A broadcast matches only if every category it carries is in the filter, so adding the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Starts the service as the sections do. */
    private void setSound(AudioItem item, int type) throws Exception {
        // The folder extra is present but holds a null String.
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", (String) null).putExtra(PREFIX + "RINGTONE_TYPE", type));
        AppHost.runServices();
    }

    @Test
    public void setsAnAssetTrackAsTheDefaultAlarmSound() throws Exception {
        setSound(new AudioItem("audio530631/intro.mp3", "Intro", "", AudioItem.AudioSource.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals("[RINGTONE_SET]", results.toString());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // Success is checked byte for byte: the content behind the default alarm URI must equal
        // the bundled asset.
        try (InputStream copy = app.getContentResolver().openInputStream(alarm);
             InputStream track = app.getAssets().open("audio530631/intro.mp3")) {
            assertArrayEquals(readAll(track), readAll(copy));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4 KB chunks, appending each count of bytes read, until read returns no positive
        // count.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    @Test
    public void reportsATrackThatCannotBeCopied() throws Exception {
        // A remote file item at a loopback address, which the service cannot copy, so the only
        // broadcast expected is ERROR.
        setSound(new AudioItem("http://127.0.0.1:9/not-downloaded.mp3", "Remote", "", AudioItem.AudioSource.REMOTE_FILE), RingtoneManager.TYPE_RINGTONE);

        assertEquals("[ERROR]", results.toString());
    }
}
