/*
 * Downloads a file from a URL in a background service and reports the outcome by broadcast.
 * Cancels and downloads share one intent queue, but they take different paths. A cancel is matched
 * in onStartCommand against downloadingUri and raises the volatile cancelled flag. onHandleIntent,
 * on the worker thread, reads that flag between buffer reads. The result intent carries the
 * request's uri, path and auto-play extras, so a receiver can pair each broadcast with its
 * request.
 */
package com.pritarex.racecarsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH through a temporary file beside it, one download at a time.
 * Broadcasts DOWNLOADING once the server has answered with an acceptable type, then DOWNLOADED,
 * CANCELLED or ERROR with its message. action.CANCEL stops the running download of its
 * FROM_URI.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.pritarex.racecarsounds.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.pritarex.racecarsounds.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.pritarex.racecarsounds.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.pritarex.racecarsounds.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.pritarex.racecarsounds.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = "com.pritarex.racecarsounds.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pritarex.racecarsounds.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Set only while a download runs and null otherwise. It is volatile because the worker writes
     * it and the main thread reads it.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on the main thread, since the worker is busy with the download it
     * stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel naming any other uri is ignored, so a queued later download of the same uri is
        // not affected. ObjectUtils.equal lets a missing uri extra be compared without a null
        // check.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && ObjectUtils.equal(downloadingUri, intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
            cancelled = true;
        }
        // The cancel intent is still queued through super, so onHandleIntent must skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The work for a cancel was already done in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
                .putExtra(AudioCacheService.EXTRA_AUTO_PLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTO_PLAY, false));
        // The partial data goes to a sibling file, for example "a.mp3" is written as "a.mp3.tmp".
        // The target is only replaced once the data is complete.
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        // Cleared first so that a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        downloadingUri = fromUri;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status of 400 or above becomes an error whose message is the code and reason,
            // for example "404 Not Found".
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // The MIME type is normalised, so "Audio/MPEG; charset=x" becomes "audio/mpeg".
            // String.valueOf turns a missing type into "null" rather than throwing.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(type)) {
                throw new IOException(getString(R.string.error_unacceptable_mime_type, type));
            }
            // DOWNLOADING is sent only after the status and type checks pass and before any bytes
            // are written.
            sendBroadcast(new Intent(result).setAction(BROADCAST_DOWNLOADING));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                // The flag is checked before every read, so a cancel takes effect after at most
                // one more buffer.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            File target = new File(toPath);
            // A cancelled download is never moved into place, and the finally block removes its
            // partial data.
            if (cancelled) {
                result.setAction(BROADCAST_CANCELLED);
            } else if ((!target.exists() || target.delete()) && temp.renameTo(target)) {
                result.setAction(BROADCAST_DOWNLOADED);
            } else {
                throw new IOException(getString(R.string.error_could_not_read_file, toPath));
            }
        } catch (IOException e) {
            // Some exceptions carry no message, so toString is used instead.
            result.setAction(BROADCAST_ERROR).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                    e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // After a successful rename there is nothing left to delete. After an error or cancel
            // this removes the partial file.
            temp.delete();
            downloadingUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Each download request ends in exactly one result broadcast.
        sendBroadcast(result);
    }
}
