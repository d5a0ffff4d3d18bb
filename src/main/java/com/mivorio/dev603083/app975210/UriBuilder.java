/*
 * Gives helpers that rebuild a page link unchanged, or normalise its scheme before another app
 * sees it.
 */
package com.mivorio.dev603083.app975210;

import android.net.Uri;

/**
 * Copies of page links that are handed to other apps.
 */
public final class UriBuilder {

    private UriBuilder() {
    }

    /** A copy of the link. The code number that callers pass is not used. */
    public static Uri build(Uri uri, int code) {
        // buildUpon().build() reassembles the same parts into a new Uri.
        return uri.buildUpon().build();
    }

    /** The link as another app's intent filter matches it: its scheme in lower case. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
