package com.pritarex.racecarsounds;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map from the named file of the app's own files and broadcasts LOADED with
 * it; a file not yet saved loads as an empty map. CANCELLED when the service is stopped
 * meanwhile, ERROR when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.pritarex.racecarsounds.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.pritarex.racecarsounds.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.pritarex.racecarsounds.AudioCacheLoader.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        AudioCacheMap map = null;
        try (InputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            map = AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        if (cancelled) {
            result.setAction(BROADCAST_CANCELLED);
        } else if (map != null) {
            result.setAction(BROADCAST_LOADED).putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(result);
    }
}
