/*
 * Receives a stream status lookup's outcome. An implementation needs only onComplete, because the
 * default onError passes a failure on as a null status.
 */
package com.mivorio.dev603083.app975210;

/**
 * Receives a LiveStreamInfoTask's result on the UI thread.
 */
public interface LiveStreamInfoCallback {

    /** The stream's status, or null when there is none. */
    void onComplete(ShoutcastInfo info);

    /**
     * The status could not be had: code -1 for a connection or read failure, -3 for a page that
     * holds no status line, -4 for an HTTP error status.
     * @param url The stream's URL.
     */
    default void onError(String url, int code) {
        onComplete(null);
    }
}
