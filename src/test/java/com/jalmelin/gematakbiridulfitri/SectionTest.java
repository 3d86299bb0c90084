/*
 * Runs the same Robolectric tests once per section activity, each paired with its row in the
 * launcher list. Every test opens its section through SectionRun from that row and then checks the
 * shared AppHost.audioService player, the section's views, its saved playlist file or the mode
 * preferences. The stream tests start a loopback HttpServer, write a playlist that points at it
 * into the saved file before the section opens, and count the status-page requests; stopServer
 * shuts that server after each test. Steps that depend on time advance the main looper and then
 * drain pending service work with AppHost.runServices.
 */
package com.jalmelin.gematakbiridulfitri;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 2 to 6 of each section, as a user runs them from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionTest {

    /**
     * The name pattern puts the section name in each run's name; the int is the section's position
     * in the launcher list and is handed to SectionRun.open.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> sections() {
        return Arrays.asList(new Object[][]{{"Audio530631", 0}, {"Audio530632", 1}, {"Audio530635", 2}, {"Audio530636", 3}, {"Audio530638", 4}, {"Audio530639", 5}, {"Audio530640", 6}});
    }

    private final String section;
    private final int launcherRow;
    /**
     * Set only by serveStream; it stays null in tests without a stream, so stopServer skips it.
     */
    private HttpServer server;
    /**
     * Counts hits on the /7.html status page so a test can prove that a failed status fetch is not
     * repeated; JUnit builds a new instance for each run, so it starts at zero.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    public SectionTest(String section, int launcherRow) {
        this.section = section;
        this.launcherRow = launcherRow;
    }

    /**
     * Explicit intent for the section activity, named by the app's package name, a dot and the
     * section, e.g. ending in .Audio530631.
     */
    private Intent sectionIntent(Context context) {
        return new Intent().setClassName(context, context.getPackageName() + "." + section);
    }

    /**
     * The section's playlist file in the app's private files, named after the section, e.g.
     * Audio530631_playlist.json.
     */
    private File savedPlaylist() {
        return RuntimeEnvironment.getApplication().getFileStreamPath(section + "_playlist.json");
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void listsItsTracksAndPlaysTheFirstOnOpening() throws Exception {
        Activity activity = SectionRun.open(launcherRow).get();

        assertEquals(activity.getString(activity.getResources().getIdentifier(section + "_activity_title", "string", activity.getPackageName())),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Intro", SectionRun.text(SectionRun.row(activity, 0), R.id.title));
        assertEquals("The opening track", SectionRun.text(SectionRun.row(activity, 0), R.id.description));
        assertEquals("part2", SectionRun.text(SectionRun.row(activity, 2), R.id.title));
        assertTrue(AppHost.audioService.isPlaying());
        assertEquals(0, AppHost.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Intro", SectionRun.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue("the section binds the cache and sets its file", AudioCacheService.getCache("audio_cache.dat") != null);

        // The toolbar's home item must start MainActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        Activity activity = SectionRun.open(launcherRow).get();
        AudioService player = AppHost.audioService;

        SectionRun.tapRow(activity, 1);
        assertEquals("part1", player.getCurrentItem().title);
        assertEquals("part1", SectionRun.text(activity, R.id.track_title));
        SectionRun.click(activity, R.id.next);
        assertEquals("part2", player.getCurrentItem().title);
        SectionRun.click(activity, R.id.prev);
        assertEquals("part1", player.getCurrentItem().title);

        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(1500);
        // Both the seek bar and the player are moved to 1500 ms; idling the main looper runs
        // posted UI updates, after which 1500 ms is expected to read as 0:01.
        player.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:01", SectionRun.text(activity, R.id.time_current));
        assertEquals("0:02", SectionRun.text(activity, R.id.time_total));

        SectionRun.click(activity, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        SectionRun.click(activity, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("part1", player.getCurrentItem().title);

        // The player's notification must reopen this same section with fromNotification set, and
        // reopening from it must keep part1 playing.
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        Activity reopened = SectionRun.reopen(opened).get();
        assertEquals("part1", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        // Stopping from the options menu must stop the player and replace the track title with the
        // no_track text.
        SectionRun.chooseOption(reopened, R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(activity.getString(R.string.no_track), SectionRun.text(reopened, R.id.track_title));
    }

    @Test
    public void switchesRepeatAndShuffleModesThatThePlayerHonours() throws Exception {
        Activity activity = SectionRun.open(launcherRow).get();
        AudioService player = AppHost.audioService;

        // One tap on the repeat indicator is expected to store ONE_TRACK under REPEAT_MODE;
        // finishing Intro then plays Intro again.
        SectionRun.click(activity, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        finishTrack();
        assertEquals("Intro", player.getCurrentItem().title);

        SectionRun.chooseOption(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // Finishing row 2 with ALL_TRACKS is expected to wrap to Intro and keep playing; after
        // repeat is turned off, the same step stops the player.
        SectionRun.tapRow(activity, 2);
        finishTrack();
        assertEquals("Intro", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        SectionRun.chooseOption(activity, R.id.repeat_mode_off);
        SectionRun.tapRow(activity, 2);
        finishTrack();
        assertTrue(player.isStopped());

        SectionRun.click(activity, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // The shuffle mode is turned off from a second instance of the section, and the stored
        // preference must follow it as SEQUENTIAL.
        Activity other = SectionRun.reopen(sectionIntent(activity)).get();
        SectionRun.chooseOption(other, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void savesItsExpandedPlaylistReloadsItAndRefreshes() throws Exception {
        ActivityController<? extends Activity> opened = SectionRun.open(launcherRow);
        Activity activity = opened.get();
        File saved = savedPlaylist();
        // Renames part2 in the saved JSON by plain text replacement, so a reopened section that
        // shows Renamed proves it loaded the saved file.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8).replace("\"part2\"", "\"Renamed\"").getBytes(UTF_8));

        ActivityController<? extends Activity> reopened = SectionRun.reopen(sectionIntent(activity));
        Activity again = reopened.get();
        assertEquals("Renamed", SectionRun.text(SectionRun.row(again, 2), R.id.title));

        MenuItem refresh = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refresh must expand the item's action view while the playlist is rebuilt; running
        // services finishes the rebuild, which must collapse it, show part2 again and write part2
        // back to the file.
        shadowOf(again).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        AppHost.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("part2", SectionRun.text(SectionRun.row(again, 2), R.id.title));
        assertTrue(new String(Files.readAllBytes(saved.toPath()), UTF_8).contains("\"part2\""));

        // Both instances are stopped and pending service work is drained before the file is
        // damaged, so the damaged contents are what the next open reads.
        opened.pause().stop();
        reopened.pause().stop();
        AppHost.runServices();
        Files.write(saved.toPath(), "not a playlist".getBytes(UTF_8));
        // A separate instance is set up and stopped on the damaged file; the following reopen must
        // still show part2 at row 2.
        Robolectric.buildActivity(again.getClass(), sectionIntent(again)).setup().pause().stop();
        AppHost.runServices();
        ActivityController<? extends Activity> afterDamagedFile = SectionRun.reopen(sectionIntent(again));
        assertEquals("a damaged file is not left loading", "part2", SectionRun.text(SectionRun.row(afterDamagedFile.get(), 2), R.id.title));

        afterDamagedFile.pause().stop();
        AppHost.runServices();
        // Renames part2 again, then refreshes and leaves the section before services run; the
        // player's playlist must hold part2 at index 2 once that refresh ends.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8).replace("\"part2\"", "\"Renamed\"").getBytes(UTF_8));
        ActivityController<? extends Activity> left = SectionRun.reopen(sectionIntent(again));
        shadowOf(left.get()).clickMenuItem(R.id.refresh);
        left.pause().stop();
        AppHost.runServices();
        assertEquals("the player takes a refresh that ends after the section is left", "part2", AppHost.audioService.getPlaylist().getItem(2).title);
    }

    /**
     * Repeat and shuffle modes live in private preferences named after AudioActivity rather than
     * after the section under test.
     */
    private static android.content.SharedPreferences modes() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.jalmelin.gematakbiridulfitri.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Lets the device's player reach the end of the track in play. */
    private static void finishTrack() throws Exception {
        // Idles the main looper 100 ms past AppHost.TRACK_MILLIS so playback passes the track's
        // end, then runs services so the player handles the completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        AppHost.runServices();
    }

    /**
     * Reads a text field of the newest dialog and returns null when that view is hidden, which is
     * how a field without data is expected to look; a dialog must be open and hold the view.
     */
    private static String shown(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void showsTheTagsOfAFileTrack() throws Exception {
        // Maps any file descriptor and offset to the key "asset file", so the tags added below are
        // what the retriever returns for the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset file");
        DataSource file = DataSource.toDataSource("asset file");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Activity activity = SectionRun.open(launcherRow).get();

        // Picks the track info entry from the menu of row 0.
        SectionRun.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_track_info);

        assertEquals("Intro", shown(R.id.title_text));
        assertEquals("Sample Artist", shown(R.id.artist_text));
        assertEquals("Sample Album", shown(R.id.album_text));
    }

    /** Serves a status page on loopback and puts a live stream from it in the saved playlist. */
    private void serveStream(String statusPage) throws Exception {
        // Port 0 lets the system choose a free loopback port; the playlist below reads the real
        // port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            // The reply is sent as ISO-8859-1 bytes, and the content length passed with status 200
            // is that byte count.
            byte[] body = statusPage.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(5) drops the first five characters, e.g. Audio530631 gives 530631, so the
        // asset path becomes audio530631/intro.mp3.
        expander.name = section + "/playlist_971242_810505_" + section.substring(5);
        // Two tracks: the section's intro asset at row 0 and the loopback /live stream at row 1;
        // each array holds one value per track, giving path, title, description and source kind.
        Playlist playlist = expander.addTracks(new String[]{"audio" + section.substring(5) + "/intro.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                new String[]{"Intro", "Radio"}, new String[]{"The opening track", "Live all day"}, new String[]{"asset", "stream"}).build();
        // Saved under the same file name the section loads, so on opening the section lists these
        // two tracks.
        new Playlist.PlaylistLoader(playlist).save(app, savedPlaylist().getName());
    }

    @Test
    public void showsTheStatusOfALiveStream() throws Exception {
        // The assertions expect field one as listeners, five as unique listeners, three as peak,
        // four as max, six as bitrate and the last as the song, shown under the track title after
        // a blank line.
        serveStream("<html><body>5,1,10,100,4,128,Song Title</body></html>");
        Activity activity = SectionRun.open(launcherRow).get();

        SectionRun.chooseFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);

        assertEquals("Radio\n\nSong Title", shown(R.id.title_text));
        String status = shown(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains("Listeners: 5 (4 unique)"));
        assertTrue(status, status.contains("Peak listeners: 10"));
        assertTrue(status, status.contains("Max listeners: 100"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void showsTheBasicInfoOfAStreamThatFailsAndDoesNotFetchItAgain() throws Exception {
        // A page without a status line makes the fetch fail; the dialog must then show the plain
        // title and hide the status field.
        serveStream("Not a status page");
        Activity activity = SectionRun.open(launcherRow).get();

        SectionRun.chooseFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
        assertEquals(1, statusRequests.get());

        // After the dialog is dismissed and opened again, the request count must stay at one, so
        // the failed result is kept instead of being fetched again.
        ShadowDialog.getLatestDialog().dismiss();
        SectionRun.chooseFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(1, statusRequests.get());
    }
}
