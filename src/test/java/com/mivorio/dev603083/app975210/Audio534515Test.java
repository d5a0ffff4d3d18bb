package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The audio page jobs on Audio534515. */
public class Audio534515Test extends AudioPageTest {

    public Audio534515Test() {
        super(Audio534515.class);
    }

    /**
     * As the base, but this page's "Go to current track" only ever says "No current track" (its
     * own code, as in three other pages, has no scrolling branch), so that is what the end checks.
     */
    @Override
    @Test
    public void tappingARowPlaysItWithWorkingControls() {
        Activity activity = openListed();
        int remote = find(activity, AudioItem.TrackType.REMOTE, 0);
        tap(activity, remote);
        assertEquals(item(activity, remote).title, text(activity, R.id.track_title));
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals("0:00", text(activity, R.id.time_current));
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
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        tap(activity, rows() - 1);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The slip: $16 keeps a stream whose status can't be had in lastBadStreamUrl (the page
     * once wrote it to a field it never read) and says so; that stream's status is not fetched again.
     */
    @Test
    public void aStreamWithoutStatusSaysSoOnceAndIsNotAskedAgain() throws Exception {
        openListed();
        close(0);
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio534515_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        String text = json.toString().replace("127.0.0.1:8765\\/stream", "127.0.0.1:9\\/stream");
        Files.write(saved.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Activity activity = openListed();
        int stream = find(activity, AudioItem.TrackType.LIVE_STREAM, 0);
        assertEquals("http://127.0.0.1:9/stream", item(activity, stream).uri);

        select(activity, stream, 6);
        host.runUntil(() -> ShadowToast.shownToastCount() > 0, 20000);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        select(activity, stream, 6);
        host.step();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(item(activity, stream).title,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
