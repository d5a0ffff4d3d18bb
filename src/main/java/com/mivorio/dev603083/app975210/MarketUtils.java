/*
 * Decides from the STORE setting where store links point, and opens them with fallbacks. A market
 * path such as "details?id=x.y" yields the app id, and an alternate store's prefix is joined to
 * it. Opening tries the store link first, then the web URL, then shows a short message.
 */
package com.mivorio.dev603083.app975210;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. Which store this build targets is a setting of the build: {@link #STORE}.
 */
public final class MarketUtils {

    /** The store this build targets: "google", "amazon", or the market URI prefix of another store. */
    static String STORE = "google";

    private MarketUtils() {
    }

    public static boolean isAmazonBuild() {
        return "amazon".equals(STORE);
    }

    public static boolean usesAlternateMarket() {
        // Any STORE value other than "google" or "amazon" is taken as an alternate store's prefix.
        return !isAmazonBuild() && !"google".equals(STORE);
    }

    /** The app id that a market path such as "details?id=x.y" names, or "" when it names none. */
    public static String getAmazonAppId(String marketPath) {
        // The path is parsed under the market scheme so its query can be read. Only "details?"
        // paths are looked at, so "search?id=x" yields "".
        Uri uri = Uri.parse("market://" + marketPath);
        String id = marketPath.startsWith("details?") ? uri.getQueryParameter("id") : null;
        return id != null ? id : "";
    }

    /** The other store's URI for the market path, or null when that store has none for it. */
    public static String getAlternateMarketUri(Context context, String marketPath) {
        String id = getAmazonAppId(marketPath);
        // The id is appended to the prefix as it is, so a prefix ending in "?id=" with id "x.y"
        // gives that prefix followed by "x.y".
        return id.length() > 0 ? STORE + id : null;
    }

    /** Opens uri, or the fallback web URL when no app takes it, or says that the link can't be opened. */
    public static void openMarketUri(Context context, String uri, String fallbackUrl) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the link open from a context that is not an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                // When both attempts fail, the method ends with this toast and throws nothing.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
