/*
 * Reads the tags of one asset file: doInBackground points a MediaMetadataRetriever at the asset's
 * part of its file and hands it to readTags, and onPostExecute passes the result to the callback.
 */
package com.jalmelin.gematakbiridulfitri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file; the descriptor is closed afterwards. */
public class TrackInfoTask extends MetadataTask<AssetFileDescriptor, TrackDetails> {

    private final InfoCallback callback;

    public TrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        // Try-with-resources closes the descriptor on success and on failure alike, so the caller
        // must not use it again.
        try (AssetFileDescriptor afd = files[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length limit reading to this asset, since an asset descriptor can
            // point inside a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (IOException | RuntimeException e) {
            // An IOException from closing or any runtime failure from the retriever becomes null
            // for the callback.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onInfo(details);
    }
}
