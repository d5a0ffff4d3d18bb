/*
 * Holds one parse of a SHOUTcast status line: six integer counters in public fields and a final
 * song title. A single shared instance stands for "no status". parse cuts out the page body,
 * splits it into at most seven fields, and rejects the line when any counter is not an integer.
 */
package com.mivorio.dev603083.app975210;

/**
 * A live stream's status as its SHOUTcast v1 server reports it on /7.html.
 */
public class ShoutcastInfo {

    /**
     * The one shared empty instance. Because callers test for it with ==, another instance with an
     * empty title would not count as empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** The stream status: 0 when the stream is offline. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private final String songTitle;

    private ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The placeholder for no status; the pages compare with it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song playing now, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html page, whose body is the line
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
     * The song title is the rest of the line, commas and all.
     * @return The status, or null when the page holds no status line.
     */
    static ShoutcastInfo parse(String page) {
        String line = page;
        // The tags are searched in a lower-cased copy so that <BODY> also matches, while the title
        // is cut from the original text so it keeps its case.
        String lower = page.toLowerCase();
        int body = lower.indexOf("<body>");
        if (body >= 0) {
            int end = lower.indexOf("</body>", body);
            // With no </body>, the rest of the page is taken. With no <body> at all, the whole
            // page is the line.
            line = page.substring(body + "<body>".length(), end < 0 ? page.length() : end);
        }
        // The limit of 7 keeps commas in the title. For example, "1,1,5,100,3,128,A, B" gives the
        // title "A, B".
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // The title field is not trimmed on its own, so spaces after its comma stay.
        ShoutcastInfo info = new ShoutcastInfo(fields[6]);
        try {
            // Each counter is trimmed, so spaces around the numbers are allowed. One malformed
            // number rejects the whole line.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
