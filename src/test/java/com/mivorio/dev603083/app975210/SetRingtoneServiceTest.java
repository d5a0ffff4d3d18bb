package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;

/** SetRingtoneService through its intent. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.mivorio.dev603083.app975210.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /** Starts the service for the track and returns the broadcast it answers with. */
    private Intent setSound(AudioItem item, String folder, int type) {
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
        host.runUntil(() -> answer[0] != null, 5000);
        return answer[0];
    }

    @Test
    public void makesAnAssetTheDefaultSoundOfEachType() throws Exception {
        AudioItem chime = new AudioItem("chime.ogg", "Chime", "", AudioItem.TrackType.ASSET);
        byte[] audio = read(app.getAssets().open("tones/chime.ogg"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        ContentResolver resolver = app.getContentResolver();
        for (int i = 0; i < types.length; i++) {
            assertEquals(P + "RINGTONE_SET", setSound(chime, "tones", types[i]).getAction());

            Uri sound = Uri.parse(Settings.System.getString(resolver, settings[i]));
            try (Cursor row = resolver.query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
                assertTrue(copy.getName(), copy.getName().matches("chime.*\\.ogg"));
                assertEquals("Chime", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (String flag : flags) {
                    assertEquals(flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
                }
            }
            assertArrayEquals(audio, read(resolver.openInputStream(sound)));
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void reportsWhyATrackCannotBeSet() {
        AudioItem remote = new AudioItem(StubServer.BASE + "/audio/low_hum.ogg", "Low Hum", "", AudioItem.TrackType.REMOTE);
        Intent notDownloaded = setSound(remote, "tones", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "ERROR", notDownloaded.getAction());
        assertEquals("Download the track first to set it as notification sound", notDownloaded.getStringExtra(P + "REASON"));

        AudioItem missing = new AudioItem("gone.ogg", "Gone", "", AudioItem.TrackType.ASSET);
        assertEquals("Unable to set the track as alarm sound",
                setSound(missing, "tones", RingtoneManager.TYPE_ALARM).getStringExtra(P + "REASON"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        AudioItem chime = new AudioItem("chime.ogg", "Chime", "", AudioItem.TrackType.ASSET);
        assertEquals("No storage to save the ringtone",
                setSound(chime, "tones", RingtoneManager.TYPE_RINGTONE).getStringExtra(P + "REASON"));
    }
}
