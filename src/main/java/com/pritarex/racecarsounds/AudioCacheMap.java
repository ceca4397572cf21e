/*
 * Keeps the audio cache's per-uri records (status, download flag, file path, progress) in
 * insertion order and maps each uri to a file under the app's external audio folder. Writers such
 * as setStatus, setPath and setDownloaded create a record on first use. Readers go through getItem
 * and fall back to an empty item without adding one. The listener hears only of status changes.
 * toJson and fromJson give the one form used both in parcels and in the cache file.
 */
package com.pritarex.racecarsounds;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records in memory, keyed by uri. It is sent to AudioCacheSaver and back from
 * AudioCacheLoader as a parcel, and kept in a file as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps records in the order first seen, which is also their order in the JSON.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    /**
     * Creates and stores a blank record for a new uri; every writer uses it except setProgress.
     */
    private CacheItem itemFor(String f) {
        CacheItem item = items.get(f);
        if (item == null) {
            item = new CacheItem();
            items.put(f, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String f) {
        // Lookups never add a record, so contains stays false for uris that are only read.
        CacheItem item = items.get(f);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.pritarex.racecarsounds/files/audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String f, int progress) {
        // Progress alone never creates a record; a uri with no record is ignored.
        CacheItem item = items.get(f);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setItemStatus(String f, int progress, CacheItem.Status status) {
        // Status goes first because setStatus creates the record that setProgress then needs.
        setStatus(f, status);
        setProgress(f, progress);
    }

    /**
     * Adds a record for a new uri; the listener hears of each change of status.
     */
    @Override
    public void setStatus(String f, CacheItem.Status status) {
        CacheItem item = itemFor(f);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(f, status);
            }
        }
    }

    @Override
    public void setPath(String f, String path) {
        itemFor(f).path = path;
    }

    @Override
    public void setDownloaded(String f, boolean downloaded) {
        itemFor(f).downloaded = downloaded;
    }

    @Override
    public boolean contains(String f) {
        return items.containsKey(f);
    }

    @Override
    public boolean isDownloaded(String f) {
        return getItem(f).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String f) {
        return getItem(f).status;
    }

    @Override
    public String getFilePath(String f) {
        String path = getItem(f).path;
        // An empty stored path falls back to the path derived from the uri.
        return path.length() > 0 ? path : createFilePath(f);
    }

    @Override
    public String getTempPath(String f) {
        return getFilePath(f) + ".tmp";
    }

    /**
     * The uri's last segment, made safe for a file name, after the uri's hash so that two uris
     * with the same last segment keep apart.
     */
    @Override
    public String createFilePath(String f) {
        // Example: for "a/b/Song 1.mp3?x=1" the segment is "Song 1.mp3?x=1", the query is cut to
        // leave "Song 1.mp3", the space becomes "_", and the uri's hash in hex goes in front with
        // "_".
        String name = f.substring(f.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query != -1) {
            name = name.substring(0, query);
        }
        name = Integer.toHexString(f.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCachePath(), name).getPath();
    }

    /**
     * The records as JSON, the form they take in a parcel and in the cache file.
     */
    String toJson() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("downloaded", item.downloaded).put("path", item.path).put("progress", item.progress));
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        // Each key is a uri; a value that is not an object, or that lacks any of the four fields,
        // throws JSONException.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = map.itemFor(key);
            try {
                // An unknown status name becomes a JSONException, so callers see one failure type
                // for any bad text.
                item.status = CacheItem.Status.valueOf(record.getString("status"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown status in " + key);
            }
            item.downloaded = record.getBoolean("downloaded");
            item.path = record.getString("path");
            item.progress = record.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries only the JSON text, so the listener does not travel with it.
        dest.writeString(toJson());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            } catch (JSONException e) {
                // Bad JSON in a parcel surfaces as an unchecked exception, since createFromParcel
                // cannot throw checked ones.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
