/*
 * Subclasses supply their content and settings through the abstract methods. onCreate sets the
 * content, configures the support action bar and posts the ad-load runnable. onPostCreate passes
 * the theme's primary colour to onToolbarSwatchReady, and onDestroy removes the runnable. Up
 * navigation and ParentChecker both depend on getParentClass, which takes the first listed class
 * that loads, is an Activity and is not the page's own class. Pressing Up returns to that parent
 * with CLEAR_TOP and SINGLE_TOP and finishes this page.
 */
package com.mivorio.dev603083.app975210;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: sets the page's content, its toolbar title and Up navigation to the
 * parent page, and schedules the delayed ad load and the toolbar swatch.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Milliseconds after creation at which onDelayedAdLoad runs. */
    static final long DELAYED_AD_LOAD_MILLIS = 3000L;

    /**
     * Created during field initialization on the main thread, so it posts to the main looper.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            // A page that has called finish() but not yet reached onDestroy still has the post
            // queued; this check skips the load for it.
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Tells whether a page's parent can be navigated to: one of its parent class names is an
     * activity of this app other than the page itself.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // Only MivorioActivity pages declare parent names, so any other activity gives false.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            return ((MivorioActivity) activity).getParentClass() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page's content is set before the action bar is read, so a toolbar the page installs
        // there is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when the page reports its parent as reachable.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // The load runs 3000 ms after onCreate unless the page is finishing by then.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The page's own onCreate has run, so its views are in place.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        // Without this removal the queued runnable would keep a reference to the destroyed
        // activity until it fired.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called a while after creation; pages load their ads again here. */
    public void onDelayedAdLoad() {
    }

    /**
     * @param color the toolbar's colour, or -1 for none
     * @param textColor the colour for controls on it, or -1 for the toolbar theme's
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP closes any pages above an existing parent instance, and SINGLE_TOP
                // hands the intent to that instance instead of creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // This page is closed whether the parent was already on the stack or was newly
                // started.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Names are tried in order. With {"a.Missing", "x.ThisPage", "x.Home"}, the first fails to
     * load, the second is skipped as the page itself, and x.Home is returned. The result is null
     * when no name qualifies or the array is null.
     */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> c = Class.forName(name);
                    if (c != getClass() && Activity.class.isAssignableFrom(c)) {
                        return c;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this build; try the next name.
                }
            }
        }
        return null;
    }
}
