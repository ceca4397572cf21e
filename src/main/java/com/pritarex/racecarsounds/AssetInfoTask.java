/*
 * Reads the metadata of an asset in the background. The task is executed with the asset's
 * AssetFileDescriptor, hands that descriptor's byte range to MediaMetadataRetriever, and lets
 * InfoTask's readMetadata build the StreamStats.
 */
package com.pritarex.racecarsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's own metadata through the AssetFileDescriptor it is executed with, and closes
 * the descriptor.
 */
public class AssetInfoTask extends InfoTask {
    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamStats doInBackground(Object... params) {
        AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // An asset can sit inside a larger file, so only its offset and length are read.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // A range the retriever cannot read yields empty stats rather than failing the task.
            return StreamStats.empty();
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
