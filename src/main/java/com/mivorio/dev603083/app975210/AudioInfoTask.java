/*
 * Gathers the tag-reading helpers its subclasses share. readTags pulls title, artist, album and
 * year from a MediaMetadataRetriever, trimming each value and turning a missing tag into an empty
 * string. release frees a retriever and swallows any failure, so a task's cleanup never throws.
 */
package com.mivorio.dev603083.app975210;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track info tasks, so that a page holds and cancels any of them in one field.
 */
public abstract class AudioInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads the tags from a retriever whose data source is set.
     * @return The tags, or null when the file holds none.
     */
    static AudioInfoMetadata readTags(MediaMetadataRetriever retriever) {
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The date tag is consulted only when there is no year tag.
        if (year.length() == 0) {
            // A date such as 20190301 or 2019-03-01 starts with its year.
            year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            // Needs four digits followed by at least one more character. 2019-03-01 gives 2019,
            // while a bare "2019" or a non-numeric date is kept as it is.
            if (year.matches("\\d{4}.+")) {
                year = year.substring(0, 4);
            }
        }
        AudioInfoMetadata metadata = new AudioInfoMetadata(
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year);
        // The joined length is zero only when every tag is empty, so a file with even one tag
        // still yields metadata.
        if ((metadata.title + metadata.artist + metadata.album + metadata.year).length() == 0) {
            return null;
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to do with it.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
