/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its asset
 * folder and the sound kind from the extras, then picks the public folder for that kind and fills
 * a media store row with the title and the three kind flags. From Android Q on, the row is
 * inserted first and the bytes go through the store's output stream. Before Q, the file is written
 * straight into the public folder and its path is kept in the row. The default is set only after
 * the whole copy, and the outcome goes out as a local broadcast.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * Copies a track to the ringtones, notifications or alarms folder, registers it with the media
 * store and makes it the default sound of that kind; then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra counts as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            // Any type other than alarm or notification, ringtone included, goes to the ringtones
            // folder.
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is what follows the last slash, e.g. "sounds/bell.ogg" gives
            // "bell.ogg"; with no slash, lastIndexOf gives -1, so the whole uri is kept.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the file; it is written through the store.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null row uri leaves out null, so nothing is copied and ERROR is broadcast.
                out = (uri == null) ? null : getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                // If the folder neither exists nor can be made, out stays null and the result is
                // ERROR.
                out = (dir.isDirectory() || dir.mkdirs()) ? new FileOutputStream(file) : null;
            }
            if (out != null) {
                // Assets are opened under the folder extra when it is set, e.g. folder "tones" and
                // uri "bell.ogg" open "tones/bell.ogg"; other items are read from their URL. Both
                // streams are closed when the block ends.
                try (InputStream in = item.isAsset()
                        ? getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri)
                        : new URL(item.uri).openStream();
                     OutputStream target = out) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        target.write(buffer, 0, count);
                    }
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Only receivers in this process get the broadcast, and their filter must list
        // CATEGORY_DEFAULT to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
