package com.jalmelin.gematakbiridulfitri;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio530631Test {

    private static final int SECTION = 0;

    @Test
    public void listsItsTracksAndPlaysTheFirstOnOpening() throws Exception {
        Activity section = SectionRun.open(SECTION).get();

        assertEquals("Audio 1", ((Toolbar) section.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Intro", SectionRun.text(SectionRun.row(section, 0), R.id.title));
        assertEquals("The opening track", SectionRun.text(SectionRun.row(section, 0), R.id.description));
        assertEquals("part2", SectionRun.text(SectionRun.row(section, 2), R.id.title));
        assertTrue(AppHost.audioService.isPlaying());
        assertEquals(0, AppHost.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Intro", SectionRun.text(section, R.id.track_title));
        assertEquals(View.VISIBLE, section.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        Activity section = SectionRun.open(SECTION).get();
        AudioService player = AppHost.audioService;

        SectionRun.tapRow(section, 1);
        assertEquals("part1", player.getCurrentItem().title);
        assertEquals("part1", SectionRun.text(section, R.id.track_title));
        SectionRun.click(section, R.id.next);
        assertEquals("part2", player.getCurrentItem().title);
        SectionRun.click(section, R.id.prev);
        assertEquals("part1", player.getCurrentItem().title);

        ((SeekBar) section.findViewById(R.id.seekbar)).setProgress(1500);
        player.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:01", SectionRun.text(section, R.id.time_current));
        assertEquals("0:02", SectionRun.text(section, R.id.time_total));

        SectionRun.click(section, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, section.findViewById(R.id.play).getVisibility());
        SectionRun.click(section, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("part1", player.getCurrentItem().title);

        NotificationManager notifications = (NotificationManager) section.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Audio530631.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        Activity reopened = SectionRun.reopen(opened).get();
        assertEquals("part1", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        SectionRun.chooseOption(reopened, R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(section.getString(R.string.no_track), SectionRun.text(reopened, R.id.track_title));
    }

    @Test
    public void switchesRepeatAndShuffleModesThatThePlayerHonours() throws Exception {
        Activity section = SectionRun.open(SECTION).get();
        AudioService player = AppHost.audioService;

        SectionRun.click(section, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        finishTrack();
        assertEquals("Intro", player.getCurrentItem().title);

        SectionRun.chooseOption(section, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        SectionRun.tapRow(section, 2);
        finishTrack();
        assertEquals("Intro", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        SectionRun.chooseOption(section, R.id.repeat_mode_off);
        SectionRun.tapRow(section, 2);
        finishTrack();
        assertTrue(player.isStopped());

        SectionRun.click(section, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        Activity other = SectionRun.reopen(new Intent(section, Audio530631.class)).get();
        SectionRun.chooseOption(other, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void savesItsExpandedPlaylistReloadsItAndRefreshes() throws Exception {
        Activity section = SectionRun.open(SECTION).get();
        File saved = section.getFileStreamPath("Audio530631_playlist.json");
        assertEquals(PlaylistStatus.SAVED, Audio530631_PlaylistManager.getStatus(section));
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8).replace("\"part2\"", "\"Renamed\"").getBytes(UTF_8));

        Activity again = SectionRun.reopen(new Intent(section, Audio530631.class)).get();
        assertEquals("Renamed", SectionRun.text(SectionRun.row(again, 2), R.id.title));

        MenuItem refresh = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(again).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        AppHost.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("part2", SectionRun.text(SectionRun.row(again, 2), R.id.title));
        assertTrue(new String(Files.readAllBytes(saved.toPath()), UTF_8).contains("\"part2\""));
    }

    private static android.content.SharedPreferences modes() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.jalmelin.gematakbiridulfitri.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Lets the device's player reach the end of the track in play. */
    private static void finishTrack() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        AppHost.runServices();
    }
}
