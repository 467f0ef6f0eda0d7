package com.mivorio.dev546104.app962101;

/**
 * Receives the tags read by {@link AssetInfoTask} or {@link FileMetadataTask}, on the UI thread.
 */
interface MetadataCallback {
    /** metadata is null when the file could not be read. */
    void onMetadata(Metadata metadata);
}
