/*
 * Reads a remote file's tags in the background with MediaMetadataRetriever and passes the result
 * to the callback on the main thread, or null if the read failed.
 */
package com.mivorio.dev603083.app975210;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, executed with its URL.
 */
public class FileInfoTask extends AudioInfoTask<String, AudioInfoMetadata> {

    private final AudioInfoCallback callback;

    public FileInfoTask(AudioInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioInfoMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used. The empty map is passed as the request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on success and on failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioInfoMetadata metadata) {
        callback.onComplete(metadata);
    }
}
