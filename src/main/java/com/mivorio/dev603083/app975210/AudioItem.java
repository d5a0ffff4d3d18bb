/*
 * Describes one playlist track by URI, type and text tags, and is passed between components as a
 * Parcelable. A track's identity is its type plus URI, not its tags, so a retagged file still
 * counts as the same track. The type decides where playback reads it: assets are joined to the
 * playlist's asset folder, and remote and live-stream tracks are network sources. Only http or
 * https URIs count as shareable.
 */
package com.mivorio.dev603083.app975210;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an audio asset, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, named in a page's R.array.*_track_types as asset, remote, stream or feed. */
    public enum TrackType {
        /**
         * FEED is neither an asset nor remote, so isRemote is false for it.
         */
        ASSET, REMOTE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The kind that a track_types entry names; an unknown name is a remote file. */
        public static TrackType parse(String name) {
            if ("asset".equalsIgnoreCase(name)) {
                return ASSET;
            } else if ("stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            } else if ("feed".equalsIgnoreCase(name)) {
                return FEED;
            }
            // Null and any unrecognised name, including "remote", fall through to REMOTE.
            return REMOTE;
        }
    }

    /**
     * Every call to empty() returns this one instance, so all callers share it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The placeholder for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** An asset track's path: the asset folder joined to the URI, the URI alone without a folder. */
    public String getAssetPath(String folder) {
        // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** A track fetched over the network: a remote file or a live stream. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /** Whether the track's URI means something to others: a web address. */
    public boolean isShareable() {
        // The prefix check is case-sensitive, so an uppercase scheme does not count.
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        // A null URI never matches, not even another null URI.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    /** Whether both are the same track; two nulls are, one null is not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Type is passed as null and set last because it comes last in the parcel. valueOf
            // needs the exact enum name that writeToParcel wrote.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
