/*
 * Checks the Playlist type on the first section's resource arrays: expanding a folder entry into
 * asset tracks, moving between tracks under each repeat mode, shuffling, saving to and loading
 * from JSON, and the age limit that the section's playlist manager applies to a saved playlist.
 * section530631 builds the same three-track playlist for each test from the resource arrays, and
 * load runs the manager's intent on the test thread.
 */
package com.jalmelin.gematakbiridulfitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The expander's name and the four arrays of files, titles, descriptions and types give three
     * tracks once the folder entry is expanded.
     */
    private Playlist section530631() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio530631/playlist_971242_810505_530631";
        return expander.addTracks(app, R.array.Audio530631_track_files, R.array.Audio530631_track_titles,
                R.array.Audio530631_track_descriptions, R.array.Audio530631_track_types).build();
    }

    @Test
    public void expandsAFolderEntryIntoItsAssetFiles() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio530631_track_types, R.array.Audio530631_track_files));
        Playlist playlist = section530631();
        assertEquals(3, playlist.size());
        assertEquals("audio530631/intro.mp3", playlist.getUrl(0));
        assertEquals("audio530631/more/part2.mp3", playlist.getUrl(2));
        assertEquals("part2", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).isAsset());
        // Index 3 is one past the last of the three tracks, so getItem gives null instead of
        // throwing.
        assertEquals(null, playlist.getItem(3));
    }

    @Test
    public void movesToTheNextAndPreviousTrackAsTheRepeatModeSays() {
        Playlist playlist = section530631();
        playlist.setCurrentIndex(2);
        // With the default repeat mode, neither kind of advance moves past the last track, and
        // previous does not move before the first.
        assertFalse(playlist.next(Playlist.Advance.AUTOMATIC));
        assertFalse(playlist.next(Playlist.Advance.MANUAL));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic advance replay the current track, index 0, while a manual
        // one still moves on to index 1.
        assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Advance.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps around both ways: from 2 to 0 with next and back from 0 to 2 with
        // previous.
        assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        // Shuffling keeps the current item current and the size at three.
        assertEquals(current, playlist.getCurrentItem());
        assertEquals(3, playlist.size());
    }

    @Test
    public void savesAndLoadsThePlaylistAsJson() throws Exception {
        Playlist playlist = section530631();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.ownerClassName = Audio530631.class.getName();
        // The time before saving bounds the timestamp the loader reads back.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "test.json");
        Playlist loaded = loader.getPlaylist(app);
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before);
        assertTrue(loaded.isEqualTo(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Audio530631.class.getName(), loaded.ownerClassName);

        // Overwriting the file with broken JSON must make the next load fail.
        Files.write(app.getFileStreamPath("test.json").toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        loader.load(app, "test.json");
        assertTrue(loader.isFailed());
    }

    @Test
    public void loadsASavedPlaylistOnlyWithinItsAgeLimit() throws Exception {
        new Playlist.PlaylistLoader(section530631()).save(app, "Audio530631_playlist.json");
        // A one-day limit, 86400000 ms, accepts a file saved just now.
        assertEquals(PlaylistStatus.FRESH, load(24 * 60 * 60 * 1000L));

        File saved = app.getFileStreamPath("Audio530631_playlist.json");
        // The timestamp is rewritten to two days ago, so the same one-day limit finds the playlist
        // too old.
        String twoDaysOld = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        Files.write(saved.toPath(), twoDaysOld.getBytes(StandardCharsets.UTF_8));
        assertEquals(PlaylistStatus.STALE, load(24 * 60 * 60 * 1000L));
        // A limit of 0 is expected to accept the two-day-old file, so 0 means no age limit.
        assertEquals(PlaylistStatus.FRESH, load(0));
    }

    private PlaylistStatus load(long maxAgeMillis) {
        Intent load = Audio530631_PlaylistManager.createLoadIntent(app, "Audio530631_playlist.json")
                .putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // handleIntent runs the manager's work at once on the test thread, so the status is ready
        // on the next line.
        Robolectric.buildIntentService(Audio530631_PlaylistManager.class, load).create().handleIntent();
        return Audio530631_PlaylistManager.getStatus(app);
    }
}
