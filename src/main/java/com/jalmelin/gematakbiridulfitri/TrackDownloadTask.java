/*
 * Reads the tags of a remote audio file off the calling thread: doInBackground points a
 * MediaMetadataRetriever at the first URL and hands it to readTags, and onPostExecute passes the
 * result to the callback, null when any runtime failure occurred.
 */
package com.jalmelin.gematakbiridulfitri;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its URL. */
public class TrackDownloadTask extends MetadataTask<String, TrackDetails> {

    private final InfoCallback callback;

    public TrackDownloadTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The map form of setDataSource is the one that takes a network URL; the empty map
            // adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onInfo(details);
    }
}
