/*
 * Shows a page in a WebView inside a toolbar activity and sends each tapped link either to the
 * WebView or to another app, chosen by its URI scheme. onCreate sets up the view and loads the
 * first page from an intent extra, from saved state or from a string resource. After that,
 * PageViewClient tracks currentUrl and lastUrl as pages start, fail and finish, and
 * PageChromeClient answers location prompts. The lifecycle methods share state with both clients:
 * resumed decides whether the offline dialog may show, refreshItem shows loading progress, and a
 * stored geolocation callback is answered later in onRequestPermissionsResult.
 */
package com.mivorio.dev603083.app975210;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage871459 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo only while it still holds -1.
     */
    int adMode = -1;
    private int lastError = -1;
    /**
     * Last real page that began loading. about:blank is never stored here, so refresh and the
     * Retry button reload the page that failed, not the blank page shown after it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause. handleLoadError shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    private boolean handleExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the loading state.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds a location prompt while the runtime permission request or the rationale dialog is
     * open. onRequestPermissionsResult or a dialog button answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Static, so every instance of this activity uses the same checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Passed to requestPermissions with request code 1, the same code onRequestPermissionsResult
     * tests for.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Returns false if any path segment is "..", checked after percent-decoding and after turning
     * backslashes into slashes. For example, "%2E%2E\x" becomes "../x" and is rejected, while
     * "/help/a.html" passes. Surrounding spaces are trimmed first, so " .. " also counts.
     */
    private static boolean isAssetPagePath(final String page) {
        final String decoded = Uri.decode(page).replace('\\', '/');
        for (final String segment : decoded.split("/")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. If the method is
     * missing, cannot be reached or throws, nothing happens and the call is skipped. onPause and
     * onResume rely on this quiet fallback.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (webView == null) {
            return;
        }
        try {
            final Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (final NoSuchMethodException e) {
        } catch (final IllegalAccessException e) {
        } catch (final InvocationTargetException e) {
        }
    }
    /**
     * Routes link clicks and tracks page state. lastUrl records the last URI this client handled
     * or let through, and the about:blank branch uses it to replay that navigation.
     */
    private final class PageViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Follows the WebViewClient rule: true means the link was handled here and the WebView
         * must not load it, false lets the WebView load it. The branches are tested in order, so a
         * URI that is internal or uses tel, mailto, geo, market or vnd.youtube is sent to another
         * app before the handleExternally branch is reached.
         */
        private boolean handleUrlNavigation(final WebView view, final Uri uri) {
            final String urlScheme = uri.getScheme();
            final String uriAsString = uri.toString();
            final boolean isStayInAppUri;

            // Internal URIs are always consumed, even when opening fails. In that case a toast
            // names the URI instead.
            if (UriChecks.isInternalUri(uri)) {
                if (!IntentHelper.openInternalUri(Custompage871459.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(urlScheme)) {
                // Turns the tel URI into a dial URI and starts ACTION_DIAL. This only opens the
                // dialer with the number and does not place a call.
                final Uri copy = UriBuilder.build(UriChecks.toDialUri(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, copy, R.string.dialer_not_available);
                return true;
            } else if (handleExternally == false && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                final Uri copy = UriBuilder.build(uri, 5432);
                launchExternalIntent(copy, urlScheme);
                return true;
            } else if ("mailto".equals(urlScheme)) {
                final Uri copy = UriBuilder.build(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, copy, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(urlScheme)) {
                final Uri copy = UriBuilder.build(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, copy, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(urlScheme)) {
                final Uri copy = UriBuilder.build(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, copy, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(urlScheme)) {
                final Uri copy = UriBuilder.build(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, copy, R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternally) {
                Uri copy = null;
                String openableUri = null;
                try {
                    if (UriChecks.isWebViewUri(uri)) {
                        lastUrl = uriAsString;
                        return false;
                    }

                    copy = UriBuilder.toExternalUri(uri);
                    openableUri = copy.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), openableUri);
                    } catch (final ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // Set even when no app was found, so a later about:blank replays the external
                    // URI.
                    lastUrl = openableUri;
                    return true;
                } catch (final Exception e) {
                }
                // We failed to open the URI, so alert user that we failed
                if (UriChecks.isWebViewUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.toDisplayString(uri))),
                        Toast.LENGTH_SHORT).show();
                } else if (copy != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(copy)), Toast.LENGTH_SHORT)
                        .show();
                    lastUrl = openableUri;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT)
                        .show();
                }
                lastUrl = uriAsString;
                return true;
            } else if ("file:///android_asset/webkit/".equals(uriAsString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriAsString)) {
                final Uri uriFromLastUrl = Uri.parse(lastUrl);
                if (uriFromLastUrl != null) {
                    final String lastUrlScheme = uriFromLastUrl.getScheme();
                    isStayInAppUri = "mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) ||
                        "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) ||
                        "vnd.youtube".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme);
                } else {
                    isStayInAppUri = false;
                }
                if (isStayInAppUri) {
                    // Recursion stops here because the scheme is one of the handled schemes, so
                    // the nested call returns without reaching this branch again.
                    handleUrlNavigation(view, uriFromLastUrl);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Any other URI, such as http or https when not in external mode, is loaded by the
                // WebView and remembered.
                lastUrl = uriAsString;
                return false;
            }
        }

        /**
         * Records the URI before trying, so lastUrl is set even when no SMS app exists. Returns
         * false and shows a toast if building or starting the intent fails.
         */
        private boolean launchExternalIntent(final Uri uri, final String urlScheme) {
            lastUrl = uri.toString();
            try {
                final Intent i = IntentHelper.createSmsIntent(uri, urlScheme);
                startActivity(i);
                return true;
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts a plain intent with the given action and data. On any failure it shows the toast
         * only when toastId is not 0 and returns false. The caller returns true either way.
         */
        private boolean launchIntentWithFallback(final String action, final Uri uri, final int toastId) {
            lastUrl = uri.toString();
            try {
               final Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (final Exception e) {
                if (toastId != 0) {
                    Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Ends the loading state started in onPageStarted and collapses the refresh action
            // view.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies to storage after each page. CookieSyncManager.createInstance in
            // onCreate must run before this.
            CookieSyncManager.getInstance().sync();
            // about:blank is loaded after a failed main page, and clearing history then stops back
            // navigation from returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startRefreshing();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Acts only when the main page failed, that is when failingUrl equals currentUrl, so
         * failures of images or scripts are ignored. It swaps in a blank page and, if the activity
         * is in the foreground and not finishing, offers a Retry that reloads currentUrl.
         */
        private void handleLoadError(final WebView view, final String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871459.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog errorAlert = builder.create();
                    errorAlert.show();
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return handleUrlNavigation(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
            // A null or empty URL is consumed without loading, and lastUrl stores that value as
            // given.
            if (urlString != null && !urlString.equals("")) {
                final Uri uri = Uri.parse(urlString);
                return handleUrlNavigation(view, uri);
            } else {
                lastUrl = urlString;
                return true;
            }
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(final String url,
                final String databaseIdentifier, final long currentQuota,
                final long estimatedSize, final long totalUsedQuota,
                final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for. For example, an estimate of 5,000,000
            // bytes gives a quota of 10,000,000 bytes.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            } else if (ContextCompat.checkSelfPermission(Custompage871459.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage871459.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // Request directly unless a rationale should be shown first
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871459.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871459.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Request code 1 matches the check in onRequestPermissionsResult, which answers
                // the stored callback.
                ActivityCompat.requestPermissions(Custompage871459.this, locationPermissions, 1);
            } else {
                final String message = getString(R.string.location_permission_request);
                // OK starts the permission request, and Cancel denies the stored prompt straight
                // away.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage871459.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };

                // Closing the dialog with back or an outside tap also denies, so the page does not
                // wait forever for an answer.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                new AlertDialog.Builder(Custompage871459.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
                    .setOnCancelListener(cancelListener).create().show();
            }
        }
    }

    /**
     * Shows loading by expanding the refresh action view. If the menu does not exist yet,
     * onCreateOptionsMenu does this later.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871459_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key material, with this activity, to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adMode == -1) {
            adMode = AppInfo.getMode(this);
        }
        setToolbarTitle(R.string.Custompage871459_activity_title);
        // Must come before any CookieSyncManager.getInstance call in onPageFinished, onPause or
        // onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());
        // geolocationEnabled is read both here and in onGeolocationPermissionsShowPrompt, so it
        // must be set before this line to take effect.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, allows some insecure content on secure pages and accepts
            // third-party cookies. Older versions use the WebView defaults.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The five zoom and viewport settings all follow zoomEnabled. The on-screen zoom buttons
        // stay hidden even when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Gives each download to an app that can view its URL with the reported MIME type. If no
        // such app exists, it falls back to opening the URL by itself.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String userAgent,
                    final String contentDisposition, final String mimetype,
                    final long contentLength) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (final ActivityNotFoundException anfe) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String initialPage = "";

        final Intent intent = getIntent();
        if (intent != null) {
            initialPage = intent.getStringExtra("com.mivorio.dev603083.app975210.NAVIGATION_PAGE");
        }

        if ((initialPage != null) && !initialPage.equals("") && isAssetPagePath(initialPage)) {
            String initialUrl = "file:///android_asset/Custompage871459";
            // Joined with no separator, so the extra must start with "/". For example, "/a.html"
            // gives the asset base followed by "/a.html".
            initialUrl += initialPage;
            webView.loadUrl(initialUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage871459_webview_content));
        }
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Must be stored before startRefreshing can act. If a page began loading before the menu
        // existed, the loading state is applied now.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Repeats the content ad load from onCreate into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back first steps through the WebView history and only closes the activity when there is
        // none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        // Loads currentUrl instead of calling reload, because after an error the
                        // view shows about:blank and reload would only reload the blank page.
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing. Clearing resumed stops
        // error dialogs while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Access counts as granted only when the result array is non-empty and every entry is
        // granted. For example, [GRANTED, DENIED] gives false. The stored prompt is then answered
        // once and cleared.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean accessGranted = true;
            if (grantResults.length > 0) {
                for (final int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        accessGranted = true;
                    } else {
                        accessGranted = false;
                        break;
                    }
                }
            } else {
                accessGranted = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, accessGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: it resumes the WebView and cookie syncing, then allows error dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves WebView history for onCreate, which restores it only when no intent page was
        // given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // This layout must contain the webView1 and contentAdLayout views that onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }
}
