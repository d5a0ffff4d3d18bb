package com.mivorio.dev603083.app975210;

/**
 * Receives the tags that an AssetInfoTask or FileInfoTask read, on the UI thread.
 */
public interface AudioInfoCallback {

    /** The file's tags, or null when it has none or cannot be read. */
    void onComplete(AudioInfoMetadata metadata);
}
