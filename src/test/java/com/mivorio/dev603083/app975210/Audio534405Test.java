package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The audio page jobs on Audio534405. */
public class Audio534405Test extends AudioPageTest {

    public Audio534405Test() {
        super(Audio534405.class);
    }

    /**
     * As the base, but this page's "go to current track" only says "No current track" (its
     * onOptionsItemSelected has no scroll, like Audio534430/443/515): it leaves the list where it is.
     */
    @Override
    @Test
    public void tappingARowPlaysItWithWorkingControls() {
        Activity activity = openListed();
        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        tap(activity, remote);
        assertEquals(item(activity, remote).title, text(activity, R.id.track_title));
        assertEquals("0:03", text(activity, R.id.time_total));
        assertTrue(marked(activity, remote));
        host.advance(1000);
        assertEquals("0:01", text(activity, R.id.time_current));
        assertTrue(seekBar(activity).getProgress() >= 1000);

        click(activity, R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(activity, R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        shadowOf(seekBar(activity)).getOnSeekBarChangeListener().onProgressChanged(seekBar(activity), 2000, true);
        host.step();
        assertEquals("0:02", text(activity, R.id.time_current));
        assertEquals(2000, host.running(AudioService.class).getCurrentPosition());

        click(activity, R.id.next);
        assertEquals(item(activity, remote + 1).title, text(activity, R.id.track_title));
        assertTrue(marked(activity, remote + 1));
        click(activity, R.id.prev);
        assertEquals(item(activity, remote).title, text(activity, R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.step();
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));

        tap(activity, rows() - 1);
        list(activity).scrollToPosition(0);
        host.advance(20);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.advance(20);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((LinearLayoutManager) list(activity).getLayoutManager()).findFirstVisibleItemPosition());
    }
}
