/*
 * Exercises Custompage871459, a WebView activity that shows asset pages. Each test opens it the
 * way the launcher list does and then calls its WebViewClient and WebChromeClient directly, as the
 * WebView would. Helpers build requests and errors, press back, click dialog buttons and hand back
 * permission results. The tests then check which URL was loaded, which activity was started, which
 * toast or dialog appeared and how geolocation prompts were answered. Geolocation answers gather
 * in answers in call order and are compared as one string.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The web page, opened from the launcher; the test plays the WebView's part towards its clients. */
@RunWith(RobolectricTestRunner.class)
public class Custompage871459Test {

    private static final String PAGES = "file:///android_asset/Custompage871459/";
    private static final String START = PAGES + "index.html";
    private static final String ABOUT = PAGES + "about.html";
    /**
     * Both location permissions, in the order answerPermissions pairs them with their results.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    /**
     * Records each answer as origin and allow flag; the retain flag is not recorded.
     */
    private final GeolocationPermissions.Callback answer = (origin, allow, retain) -> answers.add(origin + " " + allow);

    @Test
    public void opensItsStartPageUnderItsTitle() throws Exception {
        Custompage871459 page = open(null);
        assertEquals(START, shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("About", page.getSupportActionBar().getTitle());
        // Opening the asset throws if index.html is not packaged, so the URL check above cannot
        // pass on a page that does not exist.
        page.getAssets().open("Custompage871459/index.html").close();
    }

    @Test
    public void opensTheAssetPageItIsGivenButNoPathOutOfTheFolder() {
        Custompage871459 page = open(null);
        // A link in the app's own scheme naming this page is taken by the page: it starts the
        // activity again with the path as NAVIGATION_PAGE instead of loading inside the WebView.
        assertTrue(link(page, "mivorio://Custompage871459/about.html"));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals("/about.html", next.getStringExtra(IntentHelper.NAVIGATION_PAGE));
        Custompage871459 about = Robolectric.buildActivity(Custompage871459.class, next).setup().get();
        assertEquals(ABOUT, shadowOf(about.webView).getLastLoadedUrl());

        // Each path tries to climb out of the asset folder: plain dots, percent-encoded slashes,
        // backslashes and spaced dots. Every one falls back to the start page, and the path is the
        // failure message.
        for (String path : new String[]{"/../x.html", "/a%2F..%2Fx.html", "\\..\\x.html", "/ .. /x.html"}) {
            assertEquals(path, START, shadowOf(open(path).webView).getLastLoadedUrl());
        }
    }

    @Test
    public void linksOpenTheirAppsOrToastWhenNoneTakesThem() {
        Custompage871459 page = open(null);
        // Columns: the link, the action expected, the scheme-specific part expected, and the toast
        // shown when no app takes it.
        String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL, "+15550100", "No dialer available"},
                {"mailto:hello@example.com", Intent.ACTION_VIEW, "hello@example.com", "No email app is set up"},
                {"geo:51.5,-0.1", Intent.ACTION_VIEW, "51.5,-0.1", "No app found to open the map location"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "//details?id=x.y", "No app found to open the store link"},
                {"vnd.youtube:tone1", Intent.ACTION_VIEW, "tone1", "No app found to open the link"},
                {"sms:+15550100?body=Hi", Intent.ACTION_SENDTO, "+15550100", "No app found to open the link"},
                {"smsto:+15550100", Intent.ACTION_SENDTO, "+15550100", "No app found to open the link"},
        };
        for (String[] l : links) {
            assertTrue(link(page, l[0]));
            Intent sent = shadowOf(page).getNextStartedActivity();
            assertEquals(l[0], l[1], sent.getAction());
            assertEquals(Uri.parse(l[0]).getScheme(), sent.getData().getScheme());
            assertEquals(l[2], sent.getData().getSchemeSpecificPart());
        }
        // A scheme link naming a known activity starts that activity by class.
        assertTrue(link(page, "mivorio://Activity000"));
        assertEquals(Activity000.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // Web links return false, so the WebView loads them itself and no activity is started.
        assertFalse(link(page, "https://www.example.com/"));
        assertFalse(link(page, "http://www.example.com/news.html"));
        assertNull(shadowOf(page).getNextStartedActivity());

        // From here, starting an intent that no activity resolves throws, so each link takes its
        // no-app path and shows its toast.
        shadowOf(app).checkActivities(true);
        for (String[] l : links) {
            assertTrue(link(page, l[0]));
            assertEquals(l[0], l[3], ShadowToast.getTextOfLatestToast());
        }
        // An unknown target is still reported as handled; the toast shows the URL with its escape
        // decoded.
        assertTrue(link(page, "mivorio://Nowhere/a%20b"));
        assertEquals("Failed to open mivorio://Nowhere/a b", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void refreshReloadsTheShowingPageOrTheOneThatFailed() {
        Custompage871459 page = open(null);
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // A file URL in the folder is left to the WebView, whose start and finish are then played
        // by hand.
        assertFalse(link(page, ABOUT));
        client.onPageStarted(page.webView, ABOUT, null);
        // The refresh item's action view stays expanded from page start until page finish.
        assertTrue(page.refreshItem.isActionViewExpanded());
        client.onPageFinished(page.webView, ABOUT);
        assertFalse(page.refreshItem.isActionViewExpanded());

        // Refresh reloads the page that is showing.
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(ABOUT, shadowOf(page.webView).getLastLoadedUrl());

        client.onReceivedError(page.webView, request(ABOUT), error());
        // After an error on ABOUT the WebView moves to about:blank, yet refresh must still reload
        // ABOUT, the page that failed, not the blank one.
        client.onPageStarted(page.webView, "about:blank", null);
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(ABOUT, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void aFailedPageShowsBlankAndADialogWhoseRetryLoadsItAgain() {
        Custompage871459 page = open(null);
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        client.onPageStarted(page.webView, START, null);
        // request() marks every request as main frame, so it is the URL that differs here: an
        // error for anything but the started page leaves the page loaded and shows no dialog.
        client.onReceivedError(page.webView, request(PAGES + "missing.png"), error());
        assertEquals(START, shadowOf(page.webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the started page itself swaps it for about:blank.
        client.onReceivedError(page.webView, request(START), error());
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
        client.onPageFinished(page.webView, "about:blank");
        // The history is cleared once about:blank finishes, and only then is the dialog expected.
        assertTrue(shadowOf(page.webView).wasClearHistoryCalled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        // Retry loads START again, the page that failed.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(START, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughThePageHistoryBeforeLeaving() {
        Custompage871459 page = open(null);
        shadowOf(page.webView).pushEntryToHistory(START);
        shadowOf(page.webView).pushEntryToHistory(ABOUT);
        // The first back moves the WebView to START; the second has no entry behind it and
        // finishes the activity.
        pressBack(page);
        assertEquals(START, page.webView.getUrl());
        assertFalse(page.isFinishing());
        pressBack(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void geolocationIsRefusedWhileOffAndWhenOnFollowsThePermissions() throws Exception {
        Custompage871459 page = open(null);
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        // With geolocation off, the prompt is refused before the field is set.
        chrome.onGeolocationPermissionsShowPrompt("off", answer);
        geolocation(page);
        // With both permissions already held, the origin is allowed without any request.
        shadowOf(app).grantPermissions(LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("held", answer);
        // Denied again, so every later prompt has to ask the system.
        shadowOf(app).denyPermissions(LOCATION);

        // One system answer per row: fine granted but coarse denied, a cancelled request with no
        // results, and both granted. Only the last allows the origin.
        int[][] results = {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, {},
                {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}};
        for (int i = 0; i < results.length; i++) {
            chrome.onGeolocationPermissionsShowPrompt("asked" + i, answer);
            // Every location request uses request code 1.
            assertEquals(1, shadowOf(page).getLastRequestedPermission().requestCode);
            answerPermissions(page, results[i]);
        }
        assertEquals("[off false, held true, asked0 false, asked1 false, asked2 true]", answers.toString());
    }

    @Test
    public void whenARationaleIsDueTheLocationDialogAsksFirst() throws Exception {
        Custompage871459 page = open(null);
        geolocation(page);
        // The rationale flag on the fine permission makes the page explain itself in a dialog
        // before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("ok", answer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.location_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(page).getLastRequestedPermission().requestCode);
        answerPermissions(page, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        chrome.onGeolocationPermissionsShowPrompt("cancel", answer);
        // The negative button of the rationale dialog refuses the origin.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[ok true, cancel false]", answers.toString());
    }

    /** The page as the launcher opens it, with the NAVIGATION_PAGE extra when page is not null. */
    private static Custompage871459 open(String page) {
        // The launcher list's item at position 6 starts this page; the intent it sent is reused,
        // so the page starts as a user would open it.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(6);
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (page != null) {
            intent.putExtra(IntentHelper.NAVIGATION_PAGE, page);
        }
        return Robolectric.buildActivity(Custompage871459.class, intent).setup().get();
    }

    /** A link followed in the page, as the WebView asks its client; true when the page took it. */
    private static boolean link(Custompage871459 page, String url) {
        return shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, request(url));
    }

    private static void pressBack(Custompage871459 page) {
        // Down and up are both sent, as a real key press delivers them.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so that work posted by the click runs before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's answer to the page's permission request: the results, or none if cancelled. */
    private static void answerPermissions(Custompage871459 page, int... results) {
        // Activity.requestPermissions issues its request as an activity started for a result, so
        // the request is taken from there.
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        // A null data intent stands for a cancelled request; otherwise names and results pair up
        // by position.
        Intent answer = results.length == 0 ? null : new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, LOCATION)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** Turns geolocation on: the page has the switch but nothing sets it. */
    private static void geolocation(Custompage871459 page) throws Exception {
        // Looked up by name, so renaming the private field breaks this helper.
        Field enabled = Custompage871459.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.set(page, true);
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() {
                // A host lookup failure, the kind of error that leads the page to its
                // no-connection dialog.
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    /**
     * A main-frame GET with a user gesture and no redirect for the given URL, the form a clicked
     * link takes; the headers are null.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }
}
