package com.pritarex.racecarsounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Gets a track's information off the UI thread and hands it to its listener.
 */
public abstract class InfoTask extends AsyncTask<Object, Void, StreamStats> {
    public interface Listener {
        void onInfoReady(StreamStats stats);
    }

    private final Listener listener;

    protected InfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        listener.onInfoReady(stats);
    }

    /**
     * The title and bit rate a media file holds, or StreamStats.empty() when it holds neither.
     * Releases the retriever.
     */
    static StreamStats readMetadata(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if ((title == null || title.length() == 0) && bitrate == null) {
                return StreamStats.empty();
            }
            StreamStats stats = new StreamStats(title);
            if (bitrate != null) {
                stats.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            }
            return stats;
        } catch (RuntimeException e) {
            return StreamStats.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
