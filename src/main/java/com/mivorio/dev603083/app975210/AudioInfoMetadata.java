/*
 * Holds the four trimmed tag strings read from one audio file. The fields are final, so an
 * instance does not change once AudioInfoTask builds it.
 */
package com.mivorio.dev603083.app975210;

/**
 * A file's tags; a missing tag is "".
 */
public class AudioInfoMetadata {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    AudioInfoMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
