/*
 * Reads a track's title and bit rate in the background. It hands a metadata retriever to
 * InfoTask.readMetadata, which fills and releases it.
 */
package com.pritarex.racecarsounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of the local file or remote uri it is executed with.
 */
public class FileInfoTask extends InfoTask {
    public FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamStats doInBackground(Object... params) {
        // The single parameter must be the uri string.
        String uri = (String) params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Remote uris use the header-map overload of setDataSource, and local paths use the
            // plain one.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return StreamStats.empty();
        }
    }
}
