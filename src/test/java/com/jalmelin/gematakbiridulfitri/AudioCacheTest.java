/*
 * Drives the audio cache service through intents against a local HTTP server and checks both its
 * items and the local broadcasts it sends. Each test first starts the device's part and the
 * server, then registers a receiver that records the last word of each broadcast action in events.
 * send starts the service with an action and a URL and then runs the services until nothing is
 * left. The tests cover a download that is saved, reloaded and deleted, a refused content type and
 * a missing file, and a download cancelled partway through.
 */
package com.jalmelin.gematakbiridulfitri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 7: the cache service downloads, keeps and deletes tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefixes that are joined to the action and extra names the service reads, such as ACTION +
     * "DOWNLOAD".
     */
    private static final String ACTION = "com.jalmelin.gematakbiridulfitri.AudioCache.action.";
    private static final String EXTRA = "com.jalmelin.gematakbiridulfitri.extra.";
    /**
     * 40000 bytes go out as ten 4096-byte pieces, the last one 3136 bytes long.
     */
    private static final byte[] TRACK = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;

    @Before
    public void startDeviceAndServer() throws Exception {
        AppHost.startDevice();
        // One non-zero byte lets assertArrayEquals tell the downloaded file apart from a file of
        // zeros of the same length.
        TRACK[7] = 42;
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.mp3", "audio/mpeg", 0);
        // A 100 ms pause after each of the ten pieces makes this download last about a second,
        // leaving time to cancel it partway.
        serve("/slow.mp3", "audio/mpeg", 100);
        // Same bytes, but with a type the service is expected to refuse.
        serve("/page", "text/html", 0);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast." + event);
        // Every category an intent carries must also be in the filter, so a broadcast with the
        // default category matches only with this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action's last word, for example ...broadcast.SAVED becomes SAVED,
                // which the assertions look for.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Serves the track bytes as the type given, in 4 KB pieces with a pause between them. */
    private void serve(String path, String type, long pauseMillis) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The length is sent up front, so the client knows the body is 40000 bytes.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < TRACK.length; at += 4096) {
                    out.write(TRACK, at, Math.min(4096, TRACK.length - at));
                    out.flush();
                    // The pause is 0 for the fast paths, so they send all pieces at once.
                    Thread.sleep(pauseMillis);
                }
            }
            catch (InterruptedException | java.io.IOException e) {
                // The client went away.
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String url) throws Exception {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        // The service handles the intent here, so the assertions that follow see its result.
        AppHost.runServices();
    }

    @Test
    public void downloadsATrackKeepsItsMapAndDeletesIt() throws Exception {
        AudioCacheService cache = AppHost.cacheService;
        // Picks the cache's map file before any download, and runServices lets the service finish
        // setting it up.
        cache.setCurrentFile("audio_cache.dat");
        AppHost.runServices();

        send("DOWNLOAD", url("/track.mp3"));
        CacheItem item = cache.getItem(url("/track.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.marked);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(item.filePath).toPath()));
        assertTrue(events.contains("DOWNLOADED"));

        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        AppHost.runServices();
        assertTrue(events.contains("SAVED"));
        // Once the cache for this file name is set to null, the restarted service can only get the
        // item back through LOAD_CACHE reading the saved file.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile("audio_cache.dat");
        app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class));
        AppHost.runServices();
        assertTrue(events.contains("LOADED"));
        assertEquals(CacheItem.Status.DOWNLOADED, restarted.getItem(url("/track.mp3")).status);
        assertEquals(item.filePath, restarted.getFilePath(url("/track.mp3")));

        send("DOWNLOAD", url("/track.mp3"));
        // Downloading a track that is already downloaded is expected to end with the foreground
        // notification stopped.
        assertTrue("a track already cached leaves no download notification", shadowOf(cache).isForegroundStopped());

        send("DELETE", url("/track.mp3"));
        assertFalse(new File(item.filePath).exists());
        // After a delete the item still exists but is no longer marked.
        assertFalse(cache.getItem(url("/track.mp3")).marked);
        assertTrue(events.contains("DELETED"));
    }

    @Test
    public void aRefusedTypeAndAMissingFileEndInError() throws Exception {
        send("DOWNLOAD", url("/page"));
        assertEquals(CacheItem.Status.ERROR, AppHost.cacheService.getItem(url("/page")).status);
        // No context matches /missing.mp3, so the server answers 404 Not Found.
        send("DOWNLOAD", url("/missing.mp3"));
        assertEquals(CacheItem.Status.ERROR, AppHost.cacheService.getItem(url("/missing.mp3")).status);
        assertTrue(events.contains("ERROR"));
        // A refused download must leave no file at the path the service gave it.
        assertFalse(new File(AppHost.cacheService.getFilePath(url("/page"))).exists());
    }

    @Test
    public void aCancelledDownloadEndsCancelled() throws Exception {
        IntentFilter downloading = new IntentFilter("com.jalmelin.gematakbiridulfitri.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        // This receiver cancels the download as soon as the service reports it started, using the
        // URL carried in the broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppHost.cacheService.cancelDownload(intent.getStringExtra(EXTRA + "FROM_URI"));
            }
        }, downloading);

        // The slow path keeps the transfer running while the main looper delivers DOWNLOADING, so
        // the cancel lands mid-download.
        send("DOWNLOAD", url("/slow.mp3"));

        assertEquals(CacheItem.Status.CANCELLED, AppHost.cacheService.getItem(url("/slow.mp3")).status);
        assertFalse(new File(AppHost.cacheService.getFilePath(url("/slow.mp3"))).exists());
        // A cancelled download must send no DOWNLOADED broadcast and leave no file behind.
        assertFalse(events.contains("DOWNLOADED"));
    }
}
