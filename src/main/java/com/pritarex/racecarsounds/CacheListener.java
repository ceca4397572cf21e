/*
 * Receives the new status of one cache record, keyed by its uri.
 */
package com.pritarex.racecarsounds;

public interface CacheListener {
    void onStatusChanged(String f, CacheItem.Status newStatus);
}
