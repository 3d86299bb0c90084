/*
 * Describes one playlist track and carries it between components as JSON or in a Parcel. Both
 * forms hold the same seven fields, with the source type stored by its enum name and read back
 * with valueOf, so a renamed constant no longer loads. isSameTrack compares location and title,
 * and one shared EMPTY instance stands for no track.
 */
package com.jalmelin.gematakbiridulfitri;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from.
     */
    public enum AudioSource {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * isSameTrack tests for this exact instance, so an item built with the same empty values is
     * not treated as no track; callers should use empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioSource.ASSET);

    /** The asset path under the playlist folder, or the URL of a remote file or stream. */
    public final String url;
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String description;
    public final AudioSource type;

    AudioItem(String url, String title, String description, AudioSource type) {
        this(url, title, null, null, null, description, type);
    }

    private AudioItem(String url, String title, String artist, String album, String year, String description, AudioSource type) {
        this.url = url;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.type = type;
    }

    /** @return The item that stands for no track; it is the same track as none. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isDownloadable() {
        return type == AudioSource.REMOTE_FILE;
    }

    public boolean isWebUrl() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public boolean isAsset() {
        return type == AudioSource.ASSET;
    }

    /** @return True if other is the same track: the same location and title, and neither is empty(). */
    public boolean isSameTrack(AudioItem other) {
        // Titles are compared null-safely; artist, album, year, description and type are ignored,
        // so two items with the same URL and title but different types count as one track.
        return other != null && this != EMPTY && other != EMPTY && url.equals(other.url)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("url", url).put("title", title).put("artist", artist).put("album", album)
                .put("year", year).put("description", description).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // url and type are required and throw JSONException when absent; toJson's put with a null
        // value leaves the key out, so null fields come back here as null through the fallbacks.
        return new AudioItem(json.getString("url"), json.optString("title", null), json.optString("artist", null),
                json.optString("album", null), json.optString("year", null), json.optString("description", null),
                AudioSource.valueOf(json.getString("type")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads the strings in exactly the order writeToParcel writes them; a change to one
            // side needs the same change to the other.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), AudioSource.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
