/*
 * For each section that syncs its cache, saves a playlist holding one asset track and one track
 * served by a local HTTP server, downloads the remote track through the cache service, and then
 * opens the section again. The item must stay marked while its file is there and lose its mark
 * once the file has been deleted. Each opening goes through the launcher row given with the
 * section, so one test method runs once per pair in sections.
 */
package com.jalmelin.gematakbiridulfitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

/** Job 7 in the sections that sync: on opening, their items' cache state follows the cached files. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionCacheSyncTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> sections() {
        // Each pair is a section's name and its row in the launcher's list.
        return Arrays.asList(new Object[][]{{"Audio530631", 0}, {"Audio530632", 1}, {"Audio530635", 2}, {"Audio530636", 3}, {"Audio530638", 4}, {"Audio530640", 6}});
    }

    private final String section;
    private final int launcherRow;
    private HttpServer server;

    public SectionCacheSyncTest(String section, int launcherRow) {
        this.section = section;
        this.launcherRow = launcherRow;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void reopeningUnmarksADownloadedTrackWhoseFileIsGone() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // 4096 zero bytes of audio type are enough for the cache to count the download as
            // done.
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The section's number comes from its name, for example Audio530631 gives
        // Audio530631/playlist_971242_810505_530631.
        expander.name = section + "/playlist_971242_810505_" + section.substring(5);
        Playlist playlist = expander.addTracks(new String[]{"audio" + section.substring(5) + "/intro.mp3", url},
                new String[]{"Intro", "Remote"}, new String[]{"The opening track", "A downloaded track"}, new String[]{"asset", "remote"}).build();
        // The playlist is saved under the section's own file name before the section is opened, so
        // that opening finds it.
        new Playlist.PlaylistLoader(playlist).save(app, section + "_playlist.json");

        // A first opening, paused and stopped, comes before the download.
        SectionRun.open(launcherRow).pause().stop();
        app.startService(new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI", url));
        AppHost.runServices();
        CacheItem item = AppHost.cacheService.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.marked);

        // Reopening with the file still on disk must keep the mark.
        SectionRun.open(launcherRow).pause().stop();
        assertTrue("a downloaded item whose file is there stays marked", AppHost.cacheService.getItem(url).marked);

        assertTrue(new File(item.filePath).delete());
        // Opening once more after deleting the file is expected to clear the mark.
        SectionRun.open(launcherRow);
        assertFalse(AppHost.cacheService.getItem(url).marked);
    }
}
