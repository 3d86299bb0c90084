package com.jalmelin.gematakbiridulfitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio530631TrackInfoTest {

    private HttpServer server;
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    private static String shown(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void showsTheTagsOfAFileTrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset file");
        DataSource file = DataSource.toDataSource("asset file");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Activity section = SectionRun.open(0).get();

        SectionRun.chooseFromRowMenu(section, 0, R.string.audio_context_menu_track_info);

        assertEquals("Intro", shown(R.id.title_text));
        assertEquals("Sample Artist", shown(R.id.artist_text));
        assertEquals("Sample Album", shown(R.id.album_text));
        assertEquals("2026", shown(R.id.year_text));
        assertEquals("The opening track", shown(R.id.description_text));
    }

    /** Serves a status page on loopback and puts a live stream from it in the saved playlist. */
    private void serveStream(String statusPage) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio530631/playlist_971242_810505_530631";
        Playlist playlist = expander.addTracks(new String[]{"audio530631/intro.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                new String[]{"Intro", "Radio"}, new String[]{"The opening track", "Live all day"}, new String[]{"asset", "stream"}).build();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio530631_playlist.json");
    }

    @Test
    public void showsTheStatusOfALiveStream() throws Exception {
        serveStream("<html><body>5,1,10,100,4,128,Song Title</body></html>");
        Activity section = SectionRun.open(0).get();

        SectionRun.chooseFromRowMenu(section, 1, R.string.audio_context_menu_track_info);

        assertEquals("Radio\n\nSong Title", shown(R.id.title_text));
        String status = shown(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(section.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains("Listeners: 5 (4 unique)"));
        assertTrue(status, status.contains("Peak listeners: 10"));
        assertTrue(status, status.contains("Max listeners: 100"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void showsTheBasicInfoOfAStreamThatFailsAndDoesNotFetchItAgain() throws Exception {
        serveStream("Not a status page");
        Activity section = SectionRun.open(0).get();

        SectionRun.chooseFromRowMenu(section, 1, R.string.audio_context_menu_track_info);
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
        assertEquals("Live all day", shown(R.id.description_text));
        assertEquals(1, statusRequests.get());

        ShadowDialog.getLatestDialog().dismiss();
        SectionRun.chooseFromRowMenu(section, 1, R.string.audio_context_menu_track_info);
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(1, statusRequests.get());
    }
}
