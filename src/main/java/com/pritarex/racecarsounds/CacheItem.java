package com.pritarex.racecarsounds;

/**
 * The audio cache's record of one uri: whether a download of it is on disk, where, its status and
 * the playback progress kept for it.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public Status status = Status.NONE;
    public String path = "";
    public int progress;

    /**
     * A record for a uri the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
