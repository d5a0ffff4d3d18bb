/*
 * Builds and starts intents for three kinds of link. App-internal links whose host names one of
 * the app's activities open that activity. Other URLs go to whichever app views them. sms links
 * become a send-to intent that carries the message body as an extra.
 */
package com.mivorio.dev603083.app975210;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links: the app's own pages, other apps' links and messages.
 */
public final class IntentHelper {

    /** The extra that gives a custom page the path of the page to show, e.g. "/about.html". */
    static final String NAVIGATION_PAGE = "com.mivorio.dev603083.app975210.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens the app's page that an internal link names: its host is the page's class, its path
     * (if any) goes to the page as NAVIGATION_PAGE, e.g. "mivorio://Custompage871459/about.html".
     * Returns false when the link names no page of the app.
     */
    public static boolean openInternalUri(Activity activity, Uri uri) {
        String page = uri.getHost();
        if (page == null || page.isEmpty()) {
            return false;
        }
        // The class name is the package name plus the host, so a host "Custompage871459" names
        // that class in the app's package.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + page);
        // resolveActivityInfo gives null when no such activity is declared, so an unknown host
        // returns false instead of throwing on startActivity.
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) == null) {
            return false;
        }
        // The encoded path is passed as it is, so percent escapes reach the page still encoded.
        String path = uri.getEncodedPath();
        if (path != null && !path.isEmpty()) {
            intent.putExtra(NAVIGATION_PAGE, path);
        }
        activity.startActivity(intent);
        return true;
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK; an activity starts it in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A message to the recipients of an sms: or smsto: link, with the text of its "body" query
     * parameter, e.g. "sms:5550100?body=Hello".
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String recipients = uri.getEncodedSchemeSpecificPart();
        String body = null;
        // For "sms:5550100?body=Hello" the scheme-specific part is "5550100?body=Hello". The text
        // from '?' onward is parsed alone to read body, and recipients keeps "5550100".
        int query = recipients.indexOf('?');
        if (query >= 0) {
            body = Uri.parse(recipients.substring(query)).getQueryParameter("body");
            recipients = recipients.substring(0, query);
        }
        // Recipients are decoded first because fromParts encodes them, so escapes are not applied
        // twice.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(recipients), null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }
}
