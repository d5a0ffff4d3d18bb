/*
 * Drives the app under Robolectric from one test method: it starts the stub HTTP server, makes
 * shadowed media players report a 3000 ms duration, creates the launcher activity and prints a
 * text picture of its screen. When a page name is given, it clicks the matching row, builds the
 * activity that the click started with the same intent, waits for that activity's track list to
 * fill if it has one, and prints that screen too. The describe methods walk the view tree depth
 * first, so lines follow child order.
 */
package com.mivorio.dev603083.app975210;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command: creates the launcher under Robolectric and prints its screen; with
 * -Dpage=NAME it opens that page from the launcher as a user would and prints the page's screen.
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        StubServer.start();
        // Every data source gets a 3000 ms duration and no preparation delay, so players can
        // prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The service classes found by bindable go to the host before any activity is created.
        Host host = new Host(bindable());
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        System.out.println(describe(home));

        // With no page property, only the launcher screen is printed.
        String page = System.getProperty("page", "");
        if (page.isEmpty()) {
            return;
        }
        int position = -1;
        // The loop has no break, so with duplicate names the last match wins: PAGES {"A","B","A"}
        // with page "A" gives position 2.
        for (int i = 0; i < Activity000.PAGES.length; i++) {
            if (Activity000.PAGES[i].equals(page)) {
                position = i;
            }
        }
        if (position < 0) {
            throw new IllegalArgumentException("no page " + page);
        }
        ListView list = home.findViewById(android.R.id.list);
        // The clicked row is the index in PAGES, so this relies on the list showing its rows in
        // PAGES order.
        shadowOf(list).performItemClick(position);
        // This is null when the click started no activity.
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (intent == null) {
            System.out.println("(nothing opened)");
            return;
        }
        // An intent with no component cannot be built as an activity, so only its action and data
        // are printed.
        if (intent.getComponent() == null) {
            System.out.println("== opened " + intent.getAction() + " " + intent.getData());
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The click's intent is passed on so its extras reach the new activity.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Pages without this id get null and skip the wait.
        RecyclerView tracks = activity.findViewById(R.id.recycler);
        if (tracks != null) {
            // An audio page lists its tracks once its playlist manager has loaded or expanded them.
            host.runUntil(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 0, 30000);
        }
        host.settle(500);
        System.out.println(describe(activity));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service>[] bindable() {
        // The services are looked up by name so that a build lacking either one still runs;
        // missing ones are skipped, and the array may be empty.
        List<Class<? extends Service>> classes = new ArrayList<>();
        for (String name : new String[]{"AudioService", "AudioCacheService"}) {
            try {
                classes.add((Class<? extends Service>) Class.forName(Start.class.getPackage().getName() + "." + name));
            } catch (ClassNotFoundException e) {
                // Not in this build.
            }
        }
        return classes.toArray(new Class[0]);
    }

    /** What the activity's screen shows: its title, then its views' texts, top to bottom. */
    static String describe(Activity activity) {
        // The support action bar's title is preferred when an AppCompat activity has one;
        // otherwise the window title is used.
        StringBuilder out = new StringBuilder("== ");
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        out.append(title).append('\n');
        // The walk starts at the decor view, so texts outside the content view, such as an action
        // bar's, may also be printed under the header line.
        describe(activity.getWindow().getDecorView(), out, "  ");
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts give no line, so blank labels do not clutter the output.
            if (text != null && text.length() > 0) {
                out.append(indent).append(text).append('\n');
            }
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            out.append(indent).append("[seek ").append(bar.getProgress()).append('/').append(bar.getMax()).append("]\n");
        } else if (view instanceof WebView) {
            out.append(indent).append("[web ").append(((WebView) view).getUrl()).append("]\n");
        } else if (view instanceof ImageView && view.isClickable()) {
            CharSequence label = view.getContentDescription();
            out.append(indent).append('[').append(label != null ? label : "button").append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each list level adds "- ": a row inside a ListView at indent "  " prints at "  - ",
            // and a list nested in it prints at "  - - ".
            String inner = view instanceof AbsListView || view.getClass().getName().contains("RecyclerView")
                    ? indent + "- " : indent;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, inner);
            }
        }
    }
}
