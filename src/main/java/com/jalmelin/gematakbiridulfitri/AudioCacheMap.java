package com.jalmelin.gematakbiridulfitri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: for each track URL, its cache entry. It is saved to and loaded from a JSON file
 * in the app's files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    /** The folder of the downloaded files, under the app's files; set when the cache service starts. */
    private static volatile String directory = "";

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(File folder) {
        directory = folder.getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /** @return A new path in the cache folder for the track, ending as the URL's file does. */
    public String createFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return directory + "/" + Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + extension;
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isRegistered(String key) {
        return contains(key);
    }

    /** @return The entry of the key, or CacheItem.empty() if there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * @return The file path of a registered key; otherwise the name resolved as a path, a bare
     * name in the cache folder.
     */
    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null)
            return item.filePath;
        return key.startsWith("/") ? key : directory + "/" + key;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setFilePath(String key, String path) {
        entry(key).filePath = path;
    }

    public void setMarked(String key, boolean marked) {
        entry(key).marked = marked;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /** Adds the other map's entries; where both have a key, the other's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    static AudioCacheMap read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.entry(key);
                item.filePath = entry.getString("filePath");
                item.marked = entry.getBoolean("marked");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** Writes the map to a new file, then puts it in the place of file. */
    void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("filePath", item.filePath).put("marked", item.marked)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!part.renameTo(file))
            throw new IOException("Cannot replace " + file);
    }
}
