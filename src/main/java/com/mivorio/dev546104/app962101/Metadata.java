/*
 * Copies three retriever tags into final fields at construction, so the object no longer needs the
 * retriever.
 */
package com.mivorio.dev546104.app962101;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file that the track info dialog shows. A tag the file lacks is null.
 */
final class Metadata {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is set. */
    Metadata(final MediaMetadataRetriever retriever) {
        // The retriever must still be open; FileMetadataTask builds this before releasing it.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
