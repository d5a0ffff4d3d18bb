/*
 * Holds a page's tracks as a fixed list and walks them with next, previous and shuffle. Those
 * methods derive a play order from the shuffle and repeat modes and move the current index along
 * it. PlaylistBuilder makes a list from four parallel resource arrays. PlaylistExpander turns the
 * same arrays into a list by fetching RSS feeds over HTTP and taking their items and channel
 * metadata. PlaylistLoader stores a list as JSON in the app's files directory and rebuilds it
 * later with the saved current index and modes. A shared table of per-list signatures lets
 * isEqualTo reuse earlier work until clearCache empties it.
 */
package com.mivorio.dev603083.app975210;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A page's list of tracks, in the order the page shows them, with the current track, the shuffle
 * and repeat modes and the list's metadata. While shuffled, the tracks play in a random order
 * that starts at the track that was current when shuffling.
 */
public class Playlist {

    /**
     * SHUFFLE makes next and previous walk the stored random order; SEQUENTIAL walks the indexes
     * 0, 1, 2 and so on.
     */
    public enum ShuffleMode {
        SHUFFLE, SEQUENTIAL
    }

    public enum RepeatMode {
        /**
         * ONE_TRACK only matters when a track completes (next with COMPLETED). ALL_TRACKS makes
         * next wrap from the last position to the first, and previous from the first to the last.
         */
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Why the list moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** Where a list's tracks come from: the page's resources as they are, or expanded. */
    public enum PlaylistSource {
        AUTOMATIC, EXPANDED
    }

    /**
     * Used both to encode the saved JSON and to decode it when loading.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * One generator shared by every list's shuffle.
     */
    private static final Random random = new Random();
    /** What isEqualTo compared last, per list; clearCache drops it. */
    private static final Map<Playlist, String> signatures = new WeakHashMap<>();

    /** The class name of the page that owns the list. */
    public final String id;
    /** The key the list was built under, e.g. "Audio534401/playlist_975210_603083_534401". */
    public final String name;
    /** The asset folder of the list's asset tracks: the first path segment of the name. */
    public final String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description = "";
    public String image = "";
    public String artist = "";
    public String album = "";
    public String copyright = "";
    public String website = "";
    public String genre = "";
    /**
     * AUTOMATIC for builder lists unless the builder sets otherwise, EXPANDED for expander lists;
     * PlaylistLoader saves it and restores it.
     */
    final PlaylistSource source;

    /**
     * Fixed at construction as an unmodifiable copy, so later changes to the list passed in don't
     * reach it and the track count never changes.
     */
    private final List<AudioItem> items;
    /**
     * Holds -1 or a valid index, since setCurrentIndex accepts nothing else.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: item indexes; null until shuffled. */
    private int[] order;

    Playlist(String id, String name, PlaylistSource source, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // The folder is the text before the first '/'. For
        // "Audio534401/playlist_975210_603083_534401" the slash is at 11, giving "Audio534401". A
        // name without '/' or a null name gives "".
        int slash = name == null ? -1 : name.indexOf('/');
        folder = slash < 0 ? "" : name.substring(0, slash);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null both for an invalid index and for a track whose uri is null.
     */
    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The current track's index, or -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes the track at the index current; -1 makes none current, other invalid indexes do nothing. */
    public void setCurrentIndex(int index) {
        // Lets a list be left with no current track. A stale or out-of-range index, such as one
        // read back from a file, leaves the current track as it is.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes position -1 never count as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    /** The index of the same track (AudioItem.isSameTrack), or -1. */
    public int indexOf(AudioItem item) {
        // Returns the first match in page order, compared by isSameTrack rather than by identity.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with the URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks without a URI are skipped, so a null uri argument finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that follows the current one in play order and returns its index, or
     * returns -1 when none follows. A track that completes while repeating one track follows
     * itself; after the last track the first follows only while repeating all tracks.
     */
    public int next(AdvanceReason reason) {
        // An empty list has no play order to walk; the current index is left untouched.
        if (items.isEmpty()) {
            return -1;
        }
        // Only a completed track repeats itself. A manual next under ONE_TRACK moves on as under
        // OFF and gives -1 after the last track. With no current track this case is skipped and
        // the first track in play order is taken.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int[] playOrder = playOrder();
        // With no current track, positionOf gives -1, so position becomes 0, the first in play
        // order. Example: three tracks in sequence with current 2 gives position 3, past the end.
        int position = positionOf(currentIndex, playOrder) + 1;
        // Past the end, ALL_TRACKS wraps to position 0. Otherwise next returns -1 and the current
        // track stays, so with current 2 of three and repeat OFF it returns -1 and 2 stays
        // current.
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // Maps the play-order position back to an item index. Under shuffle these differ: order
        // [2,0,1] at position 1 makes item 0 current.
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order and returns its index. Before the
     * first track comes the last while repeating all tracks; otherwise the first stays current.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int[] playOrder = playOrder();
        // With the current track at position 0, or no current track (-1 minus 1), the position
        // goes negative.
        int position = positionOf(currentIndex, playOrder) - 1;
        if (position < 0) {
            // Wraps to the last position only under ALL_TRACKS and with a valid current track.
            // Otherwise it takes position 0, so previous on the first track, or with none current,
            // makes the first track in play order current.
            position = repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex) ? playOrder.length - 1 : 0;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /** Makes a new random play order that starts at the current track. */
    public void shuffle() {
        // Starts from 0..n-1 and swaps each position i, from the end down, with a random j in
        // 0..i, which makes every permutation equally likely.
        int[] shuffled = sequentialOrder();
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = t;
        }
        // Moves the current track to position 0 so the order starts at it. Example: [2,0,1] with
        // current 1 finds it at 2 and becomes [1,0,2]. With no current track (-1), or the current
        // one already first, the order stays as drawn.
        int first = positionOf(currentIndex, shuffled);
        if (first > 0) {
            shuffled[first] = shuffled[0];
            shuffled[0] = currentIndex;
        }
        // Replaces any earlier order, so each call gives a fresh one; it is read only while
        // shuffleMode is SHUFFLE.
        order = shuffled;
    }

    private int[] playOrder() {
        // Under SHUFFLE, reuses the stored order and draws one first if there is none. A stored
        // order survives a switch to SEQUENTIAL and is used again on return to SHUFFLE unless
        // shuffle is called. Under SEQUENTIAL, a new 0..n-1 array is built each call.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        return sequentialOrder();
    }

    /** The tracks' indexes in the order the page shows them. */
    private int[] sequentialOrder() {
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int index, int[] playOrder) {
        // Callers rely on the -1 returned for an absent index, including -1 itself, since -1 + 1
        // gives position 0.
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other is the same list: the same page's list under the same key. */
    public boolean matches(Playlist other) {
        // Compares only id and name, with two nulls counting as equal. Tracks, current index and
        // modes are ignored, unlike isEqualTo.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** Whether the other shares this list's play order, being this very list. */
    public boolean hasSameOrder(Playlist other) {
        // Identity, not content: two lists with equal tracks still keep separate orders.
        return other == this;
    }

    /**
     * Whether the other is this list with the same tracks and the same current track. What was
     * compared is remembered per list until clearCache.
     */
    public boolean isEqualTo(Playlist other) {
        // Signatures hold id, name, current index and each track's type and uri, so titles and
        // descriptions don't count. A list's signature is built once and then reused, so a change
        // of current index after the first comparison goes unseen until clearCache.
        return other != null && signature(this).equals(signature(other));
    }

    /** Forgets what isEqualTo remembered, so that the lists are compared as they are now. */
    public static void clearCache() {
        // Locks the same map as signature, so a clear never interleaves with a lookup and store.
        synchronized (signatures) {
            signatures.clear();
        }
    }

    /**
     * Builds the string once per list object: one line each for id, name and current index, then
     * one "type uri" line per track in page order. It is stored keyed weakly by the list, so the
     * entry goes once the list is unreachable.
     */
    private static String signature(Playlist list) {
        // WeakHashMap has no locking of its own, so the lookup and the put share this block.
        synchronized (signatures) {
            String signature = signatures.get(list);
            if (signature == null) {
                StringBuilder s = new StringBuilder().append(list.id).append('\n').append(list.name)
                        .append('\n').append(list.currentIndex);
                for (AudioItem item : list.items) {
                    s.append('\n').append(item.type).append(' ').append(item.uri);
                }
                signature = s.toString();
                signatures.put(list, signature);
            }
            return signature;
        }
    }

    /** Whether the page's tracks hold an entry that expands: a feed with its address. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Pairs the arrays by index up to the shorter one. A FEED entry with an empty file doesn't
        // count, so such an entry alone leaves the page unexpandable.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(String a, String b) {
        // Null-tolerant equality: two nulls are equal, a null and a string are not.
        return a == null ? b == null : a.equals(b);
    }

    private static String at(String[] values, int index) {
        // Gives an empty string for a missing array, an index past its end or a null entry. This
        // lets titles, descriptions and types be shorter than files.
        return values != null && index < values.length && values[index] != null ? values[index] : "";
    }

    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // files must hold index i; the other arrays fall back through at, and the type string goes
        // through TrackType.parse.
        return new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i)));
    }

    /** Builds a page's list from its R.array.*_track_files, _titles, _descriptions and _types. */
    public static class PlaylistBuilder {
        /**
         * Becomes the list's name, and with it the list's folder.
         */
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String id;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Takes a Context but keeps nothing from it.
         */
        public PlaylistBuilder(Context context) {
        }

        /** Adds the tracks that the four arrays name, one per entry of the files array. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the track count. Each call appends, so two calls give both sets
            // of tracks in call order.
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            // The Playlist constructor copies the tracks, so the builder can keep adding and build
            // again without changing lists already built. Metadata stays empty and no track is
            // current.
            Playlist playlist = new Playlist(id, name, source, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Expands a page's entries into tracks: a feed entry is fetched over HTTP and replaced by the
     * feed's items as remote tracks, and the feed's metadata becomes the list's. Other entries stay
     * as they are. Runs on the caller's thread; cancel() may come from another.
     */
    public static class PlaylistExpander {
        /**
         * Applied both to connecting and to each read of a feed.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * These start empty, and a feed overwrites one only with a non-empty value, so with two
         * feeds the later one's values win where it has them.
         */
        public String description = "";
        public String image = "";
        public String artist = "";
        public String album = "";
        public String copyright = "";
        public String website = "";
        public String genre = "";
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by expand's loop and by its catch.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Holds the feed connection while readFeed runs, so cancel can disconnect it and cut a
         * blocked read short.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Expands the entries; a feed that can't be read fails the whole expansion. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Runs at most once: after the first call the state has left PENDING, and a cancel
            // before the first call also turns this into a no-op.
            if (state != PlaylistLoader.LoaderState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // The cancel check stops the loop before the next entry. An entry being fetched is cut
            // short by cancel's disconnect.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = track(files, titles, descriptions, types, i);
                // Only the feed entry's address is used; its own title and description give way to
                // the feed's items.
                if (item.type != AudioItem.TrackType.FEED) {
                    items.add(item);
                    continue;
                }
                try {
                    readFeed(item.uri);
                } catch (IOException | RuntimeException e) {
                    // A disconnect by cancel shows up here as an exception, and this check keeps
                    // such a run CANCELLED rather than FAILED. Tracks gathered so far stay in
                    // items, but build returns null either way.
                    if (!isCancelled()) {
                        state = PlaylistLoader.LoaderState.FAILED;
                    }
                    return this;
                }
            }
            // Stays CANCELLED if cancel came during the last entry; only a run that was never
            // cancelled reaches FINISHED.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /** The expanded list, or null when the expansion failed, was cancelled or did not run. */
        public Playlist build() {
            if (state != PlaylistLoader.LoaderState.FINISHED) {
                return null;
            }
            // Takes the expander's id and name with source EXPANDED, while shuffle and repeat keep
            // SEQUENTIAL and OFF.
            Playlist playlist = new Playlist(id, name, PlaylistSource.EXPANDED, items);
            playlist.description = description;
            playlist.image = image;
            playlist.artist = artist;
            playlist.album = album;
            playlist.copyright = copyright;
            playlist.website = website;
            playlist.genre = genre;
            return playlist;
        }

        public void cancel() {
            // The state is set before disconnecting, so the exception the disconnect raises in
            // readFeed is taken as a cancel. The field is read once into c because readFeed may
            // clear it at any moment.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void readFeed(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before any network call, so a cancel from here on can disconnect it.
            connection = c;
            try {
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode sends the request and waits for the status; any code but 200
                // fails the feed and with it the expansion.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                InputStream in = c.getInputStream();
                try {
                    // Parses the whole body as XML and takes the first channel element anywhere in
                    // the document. No channel fails the feed as an IOException.
                    Element channel = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                            .getElementsByTagName("channel").item(0);
                    if (channel == null) {
                        throw new IOException("no RSS channel in " + url);
                    }
                    readChannel(channel);
                } catch (ParserConfigurationException | org.xml.sax.SAXException e) {
                    // Parser errors become IOException so that expand's catch treats them like
                    // network failures.
                    throw new IOException(e);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting so a later cancel finds nothing to disconnect. Both
                // steps run whether the read succeeded or threw.
                connection = null;
                c.disconnect();
            }
        }

        private void readChannel(Element channel) {
            String title = child(channel, "title");
            // The channel title becomes the album. Through or, each field keeps its earlier value
            // when the channel leaves its tag out or empty.
            album = or(title, album);
            description = or(child(channel, "description"), description);
            // itunes:author wins over managingEditor. Tags match by their name as written, prefix
            // included.
            artist = or(or(child(channel, "itunes:author"), child(channel, "managingEditor")), artist);
            copyright = or(child(channel, "copyright"), copyright);
            website = or(child(channel, "link"), website);
            genre = or(child(channel, "category"), genre);
            Element imageElement = childElement(channel, "image");
            Element itunesImage = childElement(channel, "itunes:image");
            // An image element's url is preferred even when empty, and in that case the earlier
            // image stays. itunes:image's href is used only when there is no image element at all.
            image = or(imageElement != null ? child(imageElement, "url")
                    : itunesImage != null ? itunesImage.getAttribute("href") : "", image);
            NodeList nodes = channel.getChildNodes();
            // Only direct children named item count, in document order. An item without an
            // enclosure, or with an empty enclosure url, is skipped.
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (!"item".equals(node.getNodeName())) {
                    continue;
                }
                Element enclosure = childElement((Element) node, "enclosure");
                if (enclosure == null || enclosure.getAttribute("url").length() == 0) {
                    continue;
                }
                AudioItem item = new AudioItem(enclosure.getAttribute("url"), child((Element) node, "title"),
                        child((Element) node, "description"), AudioItem.TrackType.REMOTE);
                // Each track gets the album and artist as they stand after this channel's metadata
                // was read.
                item.album = album;
                item.artist = artist;
                items.add(item);
            }
        }

        private static Element childElement(Element parent, String tag) {
            // Searches only direct children and returns the first with the tag name, or null;
            // deeper descendants are never reached.
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (tag.equals(nodes.item(i).getNodeName())) {
                    return (Element) nodes.item(i);
                }
            }
            return null;
        }

        private static String child(Element parent, String tag) {
            Element element = childElement(parent, tag);
            // A missing child gives "", which lets or fall back to the earlier value.
            return element != null ? element.getTextContent().trim() : "";
        }

        private static String or(String value, String fallback) {
            // A null or empty value counts as absent.
            return value != null && value.length() > 0 ? value : fallback;
        }
    }

    /**
     * Reads and writes a list as JSON in the app's private files, with the time it was written.
     * The no-argument loader reads; the loader of a list writes it. The state may be set to
     * CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * PENDING until load or save. load runs only from PENDING; save runs from any state.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read or written was written, in epoch milliseconds. */
        public long timestamp;
        /**
         * The list to write, or the list read; getPlaylist hands it out only in FINISHED.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is unreadable. */
        public void load(Context context, String name) throws IOException {
            // Runs at most once per loader, and a later call returns without reading or throwing.
            if (state != LoaderState.PENDING) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                // Opens name under the app's private files directory. A missing file throws
                // FileNotFoundException, which the IOException catch marks FAILED and rethrows.
                InputStream in = new FileInputStream(new File(context.getFilesDir(), name));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reads 8 KiB at a time into memory, stopping at end of file (read gives -1)
                    // or once cancelled.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled read returns quietly: the state stays CANCELLED and getPlaylist
                // gives null.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                // timestamp is required, so a file without it fails as unreadable.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // A cancel during parsing leaves CANCELLED in place rather than FINISHED.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | RuntimeException e) {
                // JSON errors, and runtime errors such as valueOf meeting an unknown enum name,
                // are marked FAILED and rethrown as IOException naming the file.
                state = LoaderState.FAILED;
                throw new IOException("unreadable playlist " + name, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The list that load read, or null. */
        public Playlist getPlaylist(Context context) {
            // context is unused. A successful save also ends in FINISHED, so a saving loader hands
            // back its own list.
            return state == LoaderState.FINISHED ? playlist : null;
        }

        /** Writes the list to the file, replacing it whole, and stamps it with the time. */
        public void save(Context context, String name) throws IOException {
            // Sets RUNNING whatever the state was, so one loader can save repeatedly. With no
            // list, as in the no-argument loader, toJson throws and save reports IOException.
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), name);
            // Writes name.tmp first and renames it over the file, so the old file is replaced only
            // after the new content is fully written.
            File temp = new File(context.getFilesDir(), name + ".tmp");
            try {
                // The same time goes into the file and into timestamp, so a later load reads back
                // this value.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes(UTF_8));
                } finally {
                    out.close();
                }
                // renameTo reports failure only by returning false, turned here into an
                // IOException.
                if (!temp.renameTo(file)) {
                    throw new IOException("could not write " + file);
                }
                state = LoaderState.FINISHED;
            } catch (JSONException | RuntimeException e) {
                state = LoaderState.FAILED;
                throw new IOException("could not write playlist " + name, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Saves the current index and modes but not the shuffle order, so a restored shuffled list
         * draws a new order on first use. Enums are stored by name, and put leaves out a null id
         * or name, which reads back as null.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album).put("artist", item.artist)
                        .put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("source", p.source.name())
                    .put("currentIndex", p.currentIndex).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("description", p.description)
                    .put("image", p.image).put("artist", p.artist).put("album", p.album)
                    .put("copyright", p.copyright).put("website", p.website).put("genre", p.genre)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // uri and type are required: getString throws when either is absent, and an
                // unknown type name makes valueOf throw. The other track fields fall back to "".
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.album = o.optString("album");
                item.artist = o.optString("artist");
                item.year = o.optString("year");
                items.add(item);
            }
            Playlist p = new Playlist(json.optString("id", null), json.optString("name", null),
                    PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name())), items);
            // Goes through setCurrentIndex, so an index outside the track list leaves no current
            // track (-1).
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.description = json.optString("description");
            p.image = json.optString("image");
            p.artist = json.optString("artist");
            p.album = json.optString("album");
            p.copyright = json.optString("copyright");
            p.website = json.optString("website");
            p.genre = json.optString("genre");
            return p;
        }
    }
}
