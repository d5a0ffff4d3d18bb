/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its folder
 * and the sound type from extras, then picks the user-facing name and the shared folder for that
 * type. It opens the audio, copies it into shared storage through the media store, and sets the
 * copy as the system default for that type. From Android Q on, the media store creates and owns
 * the file. On older versions the service writes the file itself and then registers its path. Any
 * IOException or RuntimeException inside the copy ends in an ERROR broadcast whose reason names
 * the sound type, and success sends RINGTONE_SET.
 */
package com.mivorio.dev603083.app975210;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio to the shared
 * storage folder for that kind of sound, registered with the media store as that kind, and sets
 * the copy as default.
 * Broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra and action name, so senders and receivers must build the same strings
     * from it.
     */
    private static final String PREFIX = "com.mivorio.dev603083.app975210.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any value other than alarm or notification, including a missing extra, is handled as a
        // ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName;
        String soundFolder;
        if (type == RingtoneManager.TYPE_ALARM) {
            typeName = getString(R.string.alarm_sound);
            soundFolder = Environment.DIRECTORY_ALARMS;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeName = getString(R.string.notification_sound);
            soundFolder = Environment.DIRECTORY_NOTIFICATIONS;
        } else {
            typeName = getString(R.string.ringtone);
            soundFolder = Environment.DIRECTORY_RINGTONES;
        }
        // Checked before any work, because both branches below write to shared external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }
        // The URI's last path segment becomes the stored file name, and its extension selects the
        // MIME type. For example, a URI ending in /night_bell.ogg gives night_bell.ogg and the
        // extension ogg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // try-with-resources closes the source stream on every path, including the one through the
        // catch below.
        try (InputStream in = openAudio(item, folder)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            // When no MIME type is known for the extension, the column is left unset and not put
            // as null.
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Exactly one of the three kind flags is true, matching the type chosen above, and the
            // copy is also marked as not music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the shared folders itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundFolder);
                // IS_PENDING 1 hides the new row from other apps while its bytes are written. It
                // is cleared only after the copy completes.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                sound = getContentResolver().insert(table, values);
                try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                    copy(in, out);
                }
                // Clears the metadata so that the update below changes only IS_PENDING.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(sound, values, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(soundFolder);
                // The result of mkdirs is ignored. If the folder cannot be made, the
                // FileOutputStream below throws an IOException, which is reported as an error.
                dir.mkdirs();
                File file = new File(dir, name);
                // A file of the same name already in the folder is truncated and overwritten.
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // Older storage registers the file by its absolute path in DATA, after the bytes
                // are on disk.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = getContentResolver().insert(table, values);
                if (sound == null) {
                    // Turns a refused registration into an IOException so that the catch reports
                    // it like any other failure.
                    throw new IOException("not registered: " + file);
                }
            }
            // Reached only when the copy and registration succeeded. Any RuntimeException this
            // call throws is reported the same way.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            sendError(getString(R.string.unable_to_set_sound, typeName));
            return;
        }
        // Sent only when the try block finished without an exception.
        send(new Intent(PREFIX + "RINGTONE_SET"));
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. Neither stream is closed here, because the
     * callers' try blocks own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The track's audio: an asset from its folder, a remote track's downloaded copy, as the
     * pages' shared cache file lists it, or else the remote track fetched from its URL.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset tracks are read through the AssetManager from a path that the folder extra
            // helps build.
            return getAssets().open(item.getAssetPath(folder));
        }
        String path = AudioCacheMap.getKeptCopy(item.uri);
        // A kept copy saves a second download, and its file is opened directly.
        if (path != null) {
            return new FileInputStream(path);
        }
        // The temporary file is created in the app's private cache directory.
        File file = File.createTempFile("sound", null, getCacheDir());
        try {
            // A blocking download, which runs on the worker thread. The callback asks for the
            // largest possible progress interval, and its methods do nothing with progress.
            DownloadEngine.download(item.uri, file, "audio/*", Collections.singletonList("text/html"), new DownloadEngine.ProgressCallback() {
                @Override
                public int getProgressInterval() {
                    return Integer.MAX_VALUE;
                }

                @Override
                public boolean onProgress(long bytes) {
                    return false;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }
            });
            // The stream is opened before the finally deletes the file. If the download throws,
            // the exception reaches the caller and the file is still deleted.
            return new FileInputStream(file);
        } finally {
            // An open stream still reads a deleted file.
            file.delete();
        }
    }

    private void sendError(String reason) {
        // The reason text is already formatted with the sound type's name by the caller.
        Intent intent = new Intent(PREFIX + "ERROR");
        intent.putExtra(PREFIX + "REASON", reason);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category too or it will not match. LocalBroadcastManager delivers only within this
        // process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
