/*
 * Drives SetRingtoneService through start intents and reads its answer from local broadcasts. On
 * success the service sends RINGTONE_SET, and the matching Settings.System entry then points at
 * content holding the track's bytes; on failure an ERROR broadcast carries a REASON text. Host
 * runs the service, and StubServer serves the remote track.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** SetRingtoneService through its intent. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's action and extra names.
     */
    private static final String P = "com.mivorio.dev603083.app975210.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built per test instance, so each test starts with mounted storage; the last case changes
     * that.
     */
    private final Host host = new Host();

    /** Starts the service for the track and returns the broadcast it answers with. */
    private Intent setSound(AudioItem item, String folder, int type) {
        // The receiver stores the latest answer in a one-element array, which the runUntil
        // condition reads.
        Intent[] answer = new Intent[1];
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent;
            }
        }, filter);
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type));
        // Fails after 30 seconds of wall-clock time if neither broadcast arrives.
        host.runUntil(() -> answer[0] != null, 30000);
        return answer[0];
    }

    @Test
    public void makesARemoteTrackThatWasNeverDownloadedTheSound() throws Exception {
        StubServer.start();
        // The expected bytes are read from the stub server's file tree, relative to the working
        // directory.
        byte[] audio = Files.readAllBytes(new File("stubs/server/files/audio/harbour_bell.ogg").toPath());
        AudioItem bell = new AudioItem(StubServer.BASE + "/audio/harbour_bell.ogg", "Harbour Bell", "", AudioItem.TrackType.REMOTE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        // For each type in turn, the answer must be RINGTONE_SET, and the matching setting must
        // hold a URI whose content equals the served file.
        for (int i = 0; i < types.length; i++) {
            assertEquals(P + "RINGTONE_SET", setSound(bell, "", types[i]).getAction());
            Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), settings[i]));
            assertArrayEquals(audio, read(app.getContentResolver().openInputStream(sound)));
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void reportsWhyATrackCannotBeSet() {
        // Port 1 on the loopback host is expected to have no listener, so fetching this track
        // fails.
        AudioItem unreachable = new AudioItem("http://127.0.0.1:1/low_hum.ogg", "Low Hum", "", AudioItem.TrackType.REMOTE);
        Intent error = setSound(unreachable, "Audio534401", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "ERROR", error.getAction());
        assertEquals("Unable to set the track as notification sound", error.getStringExtra(P + "REASON"));

        // An asset name that the folder does not hold yields the alarm variant of the same
        // message.
        AudioItem missing = new AudioItem("gone.ogg", "Gone", "", AudioItem.TrackType.ASSET);
        assertEquals("Unable to set the track as alarm sound",
                setSound(missing, "Audio534401", RingtoneManager.TYPE_ALARM).getStringExtra(P + "REASON"));

        // With storage in an unknown state, the reason is the storage message instead of the
        // per-type one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        AudioItem chime = new AudioItem("morning_chime.ogg", "Chime", "", AudioItem.TrackType.ASSET);
        assertEquals("No storage to save the ringtone",
                setSound(chime, "Audio534401", RingtoneManager.TYPE_RINGTONE).getStringExtra(P + "REASON"));
    }
}
