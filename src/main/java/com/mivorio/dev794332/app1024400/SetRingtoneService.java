/*
 * Each intent is handled on the IntentService worker thread, one at a time. onHandleIntent reads
 * the item, folder and type, copies the audio bytes from the assets or a URL, replaces the media
 * store row for that path and sets the new default. Any IOException or RuntimeException along the
 * way ends in the ERROR broadcast; RINGTONE_SET is sent only after setActualDefaultRingtoneUri
 * returns.
 */
package com.mivorio.dev794332.app1024400;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared sound
 * folder of that type, registers it with the media store and sets it. Answers with the local
 * broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by the extras and the reply actions, so a receiver listens for PREFIX +
     * "RINGTONE_SET" or PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev794332.app1024400.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that any step that throws leaves the failure reply.
        String result = "ERROR";
        try {
            File file = copyToSharedStorage(item, folder, type);
            Uri uri = register(file, item.title, type);
            // A refused settings write throws SecurityException, a RuntimeException, so it also
            // ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + result);
        // Receivers' intent filters must include CATEGORY_DEFAULT, or the broadcast does not match
        // them.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // Named after the uri's last path segment, so "sounds/bell.mp3" becomes bell.mp3, and
        // tracks with the same name overwrite one another.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // Used only for assets: folder "tones" and uri "a.mp3" give "tones/a.mp3"; a null or empty
        // folder leaves the uri alone.
        String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is audio/mpeg whatever the file holds.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For the three known types exactly one flag is true: TYPE_ALARM sets IS_ALARM only.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // A copy set before is registered again, with this type.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });
        Uri uri = resolver.insert(table, values);
        // A refused insert ends the service call in ERROR.
        if (uri == null) {
            throw new IOException("Media store refused " + path);
        }
        return uri;
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Any other type value, such as TYPE_ALL, gets the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
