/*
 * Tests where the store link sends the user, both from the launcher's store entry and from
 * Market317276.runIntent with a chosen sublink string. Cases cover having or lacking an app for
 * the store's scheme, and several MarketUtils.STORE values. setUp registers viewers for http and
 * https, and every check reads the data URI of the next activity Robolectric records as started.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market317276Test {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // With checkActivities(true), starting an intent that no registered activity resolves
        // fails, so a link opens only for schemes passed to handles().
        shadowOf(app).checkActivities(true);
        handles("http://example.org");
        handles("https://example.org");
    }

    @After
    public void tearDown() {
        // STORE is static and outlives a test, so it is put back to "google" for the next one.
        MarketUtils.STORE = "google";
    }

    /** Makes an app present that views URIs of the given one's scheme. */
    private void handles(String uri) {
        String scheme = Uri.parse(uri).getScheme();
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the launcher's store entry and returns the URI it opened. */
    private String openFromLauncher() {
        // setup() takes the activity through create, start and resume, so the list exists and can
        // be clicked.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        // Position 7 is the item this helper treats as the store entry.
        shadowOf(list).performItemClick(7);
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    /** Runs the store link on a context whose Market317276_sublink is the given path. */
    private String open(final String sublink) {
        final Resources res = app.getResources();
        // A Resources over the same assets whose getString swaps only the sublink string; every
        // other id is looked up normally.
        final Resources sub = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market317276_sublink ? sublink : res.getString(id);
            }
        };
        final Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return sub;
            }
        };
        // The wrapper differs from app only in getApplicationContext, so the sublink is read
        // through the swapped resources. Other calls pass through to app, where shadowOf(app)
        // records started activities.
        new Market317276().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        });
        Intent started = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started, which the amazon cases expect for links that
        // cannot open.
        return started == null ? null : started.getDataString();
    }

    @Test
    public void withAStoreAppTheEntryOpensTheMarketUri() {
        handles("market://details?id=x");
        assertEquals("market://details?id=com.mivorio.dev603083.app975210", openFromLauncher());
    }

    @Test
    public void withoutAStoreAppTheEntryOpensTheStoreWebPage() {
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev603083.app975210", openFromLauncher());
    }

    @Test
    public void theWebPageDependsOnTheKindOfPath() {
        // The web form follows the path's kind: developer and search give http play URLs, while
        // dev gives https.
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", open("developer?id=Mivorio"));
        assertEquals("https://play.google.com/store/apps/dev?id=123", open("dev?id=123"));
        assertEquals("http://play.google.com/store/search?q=tones", open("search?q=tones"));
    }

    @Test
    public void amazonAndAlternateStores() {
        // Without an amzn viewer the amazon web page opens; once one exists, the amzn URI is used.
        // A developer path opens nothing and shows the unable-to-open toast.
        MarketUtils.STORE = "amazon";
        assertEquals("http://www.amazon.com/gp/mas/dl/com.x", open("details?id=com.x"));
        handles("amzn://apps/x");
        assertEquals("amzn://apps/com.x", open("details?id=com.x"));
        assertNull(open("developer?id=Mivorio"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // A STORE that is itself a URI prefix opens nothing without a viewer and shows a second
        // toast. The count of 2 includes the toast above, since toasts accumulate within the test.
        MarketUtils.STORE = "appmarket://details?id=";
        assertNull(open("details?id=com.x"));
        assertEquals(2, ShadowToast.shownToastCount());
        handles("appmarket://details?id=x");
        assertEquals("appmarket://details?id=com.x", open("details?id=com.x"));
        assertNull(open("search?q=tones"));
    }
}
