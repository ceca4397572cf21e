package com.pritarex.racecarsounds;

/**
 * The audio cache's records, keyed by uri (f), with the paths of their downloads.
 */
public interface CacheStore {
    CacheItem getItem(String f);

    /**
     * The folder the downloads are kept in.
     */
    String getCachePath();

    /**
     * The one listener told of each status change; null removes it.
     */
    void setListener(CacheListener listener);

    void setProgress(String f, int progress);

    void setItemStatus(String f, int progress, CacheItem.Status status);

    void setStatus(String f, CacheItem.Status status);

    void setPath(String f, String path);

    void setDownloaded(String f, boolean downloaded);

    boolean contains(String f);

    boolean isDownloaded(String f);

    CacheItem.Status getStatus(String f);

    /**
     * Where the download of f is: the path set for it, or else the one createFilePath makes.
     */
    String getFilePath(String f);

    /**
     * Where the download of f is written until it is complete.
     */
    String getTempPath(String f);

    /**
     * A path in the cache folder made from the uri, the same for the same uri.
     */
    String createFilePath(String f);
}
