/*
 * Static checks that sort a page URI by scheme, and formatters that turn links into readable text
 * or a dialer-ready tel: URI.
 */
package com.mivorio.dev603083.app975210;

import android.net.Uri;

/**
 * What kind of link a page URI is, and how it reads in messages.
 */
public final class UriChecks {

    /** The scheme of links that the app opens itself, e.g. "mivorio://Custompage871459/about.html". */
    static final String INTERNAL_SCHEME = "mivorio";

    private UriChecks() {
    }

    /** Whether the app opens the link itself. */
    public static boolean isInternalUri(Uri uri) {
        // equalsIgnoreCase returns false for a null scheme, so a relative URI is never internal.
        return INTERNAL_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** Whether the WebView loads the link itself: a web or file page. */
    public static boolean isWebViewUri(Uri uri) {
        String scheme = uri.getScheme();
        // A URI without a scheme fails all three tests.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
    }

    /** The link as a user reads it, with its escapes decoded. */
    public static String toDisplayString(Uri uri) {
        // For display only. Escapes such as %20 become spaces, so the text may not parse back to
        // the same URI.
        return Uri.decode(uri.toString());
    }

    /** A web address without its "http://" or "https://" and without a trailing slash. */
    public static String formatDisplayUrl(String url) {
        String text = url.replaceFirst("(?i)^https?://", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * The tel: link as the dialer takes it: the number alone (without a "//" written before it),
     * encoded again, so "tel://555 0100" becomes "tel:555%200100".
     */
    public static Uri toDialUri(Uri uri) {
        // getSchemeSpecificPart returns the part already decoded, so "%20" arrives as a space.
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        // fromParts encodes the number again when the URI is written out.
        return Uri.fromParts("tel", number, null);
    }
}
