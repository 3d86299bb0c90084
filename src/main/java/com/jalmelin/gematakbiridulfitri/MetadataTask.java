package com.jalmelin.gematakbiridulfitri;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background fetch of a track's info for the track info dialog. A section holds the one that
 * runs, so that it can cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** @return The tags of the retriever's source, or null if it has none; the retriever is released. */
    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        try {
            TrackDetails details = new TrackDetails();
            details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            boolean none = details.title == null && details.artist == null && details.album == null
                    && details.year == null && details.genre == null;
            return none ? null : details;
        }
        finally {
            try {
                retriever.release();
            }
            catch (Exception ignored) {
                // The retriever is gone either way.
            }
        }
    }
}
