/*
 * Opens the given path or URL with a MediaMetadataRetriever on a background thread and copies its
 * tags into a Metadata while the retriever is still open. It then releases the retriever and
 * passes the Metadata to the MetadataCallback, or null when the source could not be opened.
 */
package com.mivorio.dev546104.app962101;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by its path or URL.
 */
final class FileMetadataTask extends TrackInfoLoader<String, Metadata> {
    private final MetadataCallback callback;

    FileMetadataTask(final MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Unlike setDataSource(String), this form also opens http URLs.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // Metadata reads from the retriever, so it must be built here, before finally releases
            // it.
            return new Metadata(retriever);
        } catch (RuntimeException e) {
            // Missing, unreachable or not a media file the retriever can read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final Metadata metadata) {
        callback.onMetadata(metadata);
    }
}
