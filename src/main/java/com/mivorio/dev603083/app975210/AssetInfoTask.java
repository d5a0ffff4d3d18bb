/*
 * Opens a MediaMetadataRetriever on the byte range a descriptor covers, reads its tags through the
 * inherited readTags, and hands the result, or null when reading throws, to the callback once the
 * background work ends.
 */
package com.mivorio.dev603083.app975210;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, executed with its AssetFileDescriptor, which it closes.
 */
public class AssetInfoTask extends AudioInfoTask<AssetFileDescriptor, AudioInfoMetadata> {

    private final AudioInfoCallback callback;

    public AssetInfoTask(AudioInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioInfoMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor fd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are needed because an asset descriptor points into a
            // larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                // The descriptor is closed on every path, after the retriever is released.
                fd.close();
            } catch (IOException e) {
                // Already read or never readable.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInfoMetadata metadata) {
        callback.onComplete(metadata);
    }
}
