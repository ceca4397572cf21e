package com.pritarex.racecarsounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset from
 * the playlist's folder, or a local file) into the shared folder of that kind, adds it to the
 * MediaStore as that kind and sets it as the default, then broadcasts RINGTONE_SET, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.pritarex.racecarsounds.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.pritarex.racecarsounds.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.pritarex.racecarsounds.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.pritarex.racecarsounds.SetRingtoneService.ERROR_MESSAGE";
    public static final String RINGTONE_SET = "com.pritarex.racecarsounds.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.pritarex.racecarsounds.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File directory = Environment.getExternalStoragePublicDirectory(folderName);
            // Since Android 10 the MediaStore makes the file in the shared folder itself and refuses
            // a path (_data) from the app, so the copy is written through the uri it hands out.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (!scoped && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException(getString(R.string.error_could_not_read_file, directory.getPath()));
            }
            File target = new File(directory, new File(item.uri).getName());
            String source = item.uri;
            if (item.isAsset() && folder != null && folder.length() > 0) {
                source = folder + "/" + source;
            }

            Uri sound;
            // The source is opened first, so that one that can't be read adds nothing to the MediaStore.
            try (InputStream in = item.isAsset() ? getAssets().open(source) : new FileInputStream(source)) {
                String mimeType = URLConnection.guessContentTypeFromName(target.getName());
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                if (scoped) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                    sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    values.put(MediaStore.MediaColumns.DATA, target.getPath());
                    Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getPath());
                    // An earlier copy of the same file is replaced rather than listed twice.
                    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getPath()});
                    sound = getContentResolver().insert(table, values);
                }
                if (sound == null) {
                    throw new IOException(getString(R.string.error_could_not_read_file, target.getPath()));
                }
                try (OutputStream out = scoped ? getContentResolver().openOutputStream(sound) : new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            sendBroadcast(new Intent(RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_RINGTONE_TYPE, type));
        } catch (IOException | RuntimeException e) {
            sendBroadcast(new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        }
    }
}
