package com.jalmelin.gematakbiridulfitri;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index (-1 for none), its identity, folder, modes and the
 * player state. Sections build it with a PlaylistExpander, and their PlaylistManager saves and loads
 * it with a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum ExpandMode {AUTOMATIC}

    /** Why the playlist moves to the next track: a user's request, or the end of a track. */
    public enum Advance {MANUAL, AUTOMATIC}

    /** Track type of an entry whose file names an asset folder; it is expanded into that folder's files. */
    static final String TYPE_FOLDER = "folder";
    private static final String[] TRACK_TYPES = {"asset", "remote", "stream"};

    /** The application, kept so that a manager's expander can list the assets. */
    private static Context appContext;

    public String id;
    public String name;
    /** Asset folder that asset tracks are relative to; null or empty for the assets' root. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String image;
    public String link;
    public String info;
    public String extension;
    public String mimeType;
    public String locale;
    public String ownerClassName;
    public int position;
    public int sortOrder;
    public String created;
    public String modified;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;

    private Playlist(List<AudioItem> items, int currentIndex) {
        this.items = items;
        this.currentIndex = currentIndex;
    }

    /**
     * @return True if one of the section's track entries names a folder, whose files must be listed.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        appContext = context.getApplicationContext();
        return Arrays.asList(context.getResources().getStringArray(typesResId)).contains(TYPE_FOLDER)
                && context.getResources().getStringArray(filesResId).length > 0;
    }

    /** @return False: the playlist writes no log. */
    public static boolean isLoggingEnabled() {
        return false;
    }

    public synchronized int size() {
        return items.size();
    }

    /** @return The track at index, or null for an invalid index. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /** @return The URL (or asset path) of the track at index, which keys it in the cache; null if invalid. */
    public synchronized String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item))
                return i;
        return -1;
    }

    public synchronized int indexOf(String url) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).url.equals(url))
                return i;
        return -1;
    }

    /**
     * Moves to the previous track. The first track wraps to the last one when all tracks repeat.
     *
     * @return True if the current index changed.
     */
    public synchronized boolean previous() {
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 1)
            currentIndex = items.size() - 1;
        else
            return false;
        return true;
    }

    /**
     * Moves to the next track. At the end of a track, repeating one track stays on it; a user's
     * request moves on. The last track wraps to the first one when all tracks repeat.
     *
     * @return True if there is a track to play next.
     */
    public synchronized boolean next(Advance reason) {
        if (items.isEmpty())
            return false;
        if (reason == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
            return true;
        if (currentIndex + 1 < items.size())
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = 0;
        else
            return false;
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public synchronized void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /** @return True if other is a playlist with the same id; false for null. */
    public boolean hasSameId(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** @return True if other is this playlist, or one with the same id and the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Playlist) || !hasSameId((Playlist) other))
            return false;
        Playlist playlist = (Playlist) other;
        synchronized (this) {
            if (playlist.size() != items.size())
                return false;
            for (int i = 0; i < items.size(); i++)
                if (!items.get(i).isSameTrack(playlist.getItem(i)))
                    return false;
        }
        return true;
    }

    private synchronized JSONObject toJson(long timestamp) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
            tracks.put(item.toJson());
        return new JSONObject().put("timestamp", timestamp).put("id", id).put("name", name).put("folder", folder)
                .put("description", description).put("author", author).put("category", category)
                .put("image", image).put("ownerClassName", ownerClassName).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("playerState", playerState.name())
                .put("currentIndex", currentIndex).put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++)
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        Playlist playlist = new Playlist(items, json.getInt("currentIndex"));
        playlist.id = json.getString("id");
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.category = json.optString("category", null);
        playlist.image = json.optString("image", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
        return playlist;
    }

    /**
     * Builds a playlist from the parallel track arrays of a section: files, titles, descriptions
     * and types. An entry of type "folder" is expanded into the audio files of that asset folder.
     */
    public static class PlaylistExpander {

        private enum State {PENDING, RUNNING, DONE}

        /** The playlist's id: "section/playlist_key". */
        public String id;
        public String name;
        public String folder;
        public String description;
        public String author;
        public String category;
        public String image;
        public String link;
        public String info;
        public String extension;
        public String mimeType;
        public String locale;
        public String ownerClassName;
        public int position;
        public int sortOrder;
        public String created;
        public String modified;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel array resources. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (TYPE_FOLDER.equals(trackTypes[i]))
                    addFolder(files[i], descriptions[i]);
                else
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.AudioSource.values()[Arrays.asList(TRACK_TYPES).indexOf(trackTypes[i])]));
            }
            return this;
        }

        /** Adds each file of an asset folder as an asset track titled by its name. */
        private void addFolder(String assetFolder, String description) {
            String[] names;
            try {
                names = appContext.getAssets().list(assetFolder);
            }
            catch (IOException e) {
                names = null;
            }
            if (names == null)
                return;
            Arrays.sort(names);
            for (String file : names) {
                int dot = file.lastIndexOf('.');
                if (dot > 0)
                    items.add(new AudioItem(assetFolder + "/" + file, file.substring(0, dot), description, AudioItem.AudioSource.ASSET));
            }
        }

        /** @return The playlist of the tracks added so far, with the first one current. */
        public Playlist build() {
            state = State.RUNNING;
            Playlist playlist = new Playlist(new ArrayList<>(items), items.isEmpty() ? -1 : 0);
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.link = link;
            playlist.info = info;
            playlist.extension = extension;
            playlist.mimeType = mimeType;
            playlist.locale = locale;
            playlist.ownerClassName = ownerClassName;
            playlist.position = position;
            playlist.sortOrder = sortOrder;
            playlist.created = created;
            playlist.modified = modified;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files, with the time
     * it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            appContext = context.getApplicationContext();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; )
                    bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            }
            catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson(System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.DONE);
            }
            catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** Ends a load or save, unless it was cancelled meanwhile. */
        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
