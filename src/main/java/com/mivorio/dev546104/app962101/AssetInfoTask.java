/*
 * Reads the tags of one bundled track in doInBackground and hands the result, or null, to the
 * callback in onPostExecute. The asset is closed on every path, so the caller gives up ownership
 * of it when it calls execute.
 */
package com.mivorio.dev546104.app962101;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, given as its open asset, and closes the asset.
 */
final class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, Metadata> {
    private final MetadataCallback callback;

    AssetInfoTask(final MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(final AssetFileDescriptor... assets) {
        final AssetFileDescriptor asset = assets[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track's bytes out of the shared asset file that the
            // descriptor points into.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new Metadata(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read.
            return null;
        } finally {
            // This finally block runs after either return, so the retriever and the asset are let
            // go whether reading worked or not.
            try {
                retriever.release();
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final Metadata metadata) {
        // A null here means the retriever could not read the asset; the callback gets it
        // unchanged.
        callback.onMetadata(metadata);
    }
}
