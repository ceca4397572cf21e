/*
 * Writes an AudioCacheMap's JSON to a private file on the service's worker thread. The map is
 * first written to the filename plus ".tmp" and then renamed over the target, so the target is
 * replaced only by that rename. The broadcast always carries the filename. It reports ERROR when
 * the filename or the map is missing or when the rename fails.
 */
package com.pritarex.racecarsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the audio cache map it is given to the named file of the app's own files, through a
 * temporary file, and broadcasts SAVED, or CANCELLED when the service is stopped meanwhile, or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.pritarex.racecarsounds.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.pritarex.racecarsounds.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.pritarex.racecarsounds.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0 && map != null) {
            String tempName = filename + ".tmp";
            try (OutputStream out = openFileOutput(tempName, MODE_PRIVATE)) {
                out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
            File temp = getFileStreamPath(tempName);
            // A cancelled save leaves the target untouched, and the temporary file is deleted
            // below.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else if (temp.renameTo(getFileStreamPath(filename))) {
                action = BROADCAST_SAVED;
            }
            // After a successful rename this finds no file; otherwise it removes the leftover
            // temporary file.
            temp.delete();
        }
        sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
