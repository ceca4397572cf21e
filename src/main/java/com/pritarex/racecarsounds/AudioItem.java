package com.pritarex.racecarsounds;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist, made from one entry of the four track arrays: its file, title,
 * description and type. The type is TYPE_ASSET (a file in the app's assets, under the
 * playlist's folder), TYPE_STREAM (a live stream, which has no end and cannot be downloaded) or
 * any other, such as "file" (a local file, or a remote file that can be downloaded).
 */
public class AudioItem implements Parcelable {
    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_STREAM = "stream";

    public final String uri;
    public final String title;
    public final String description;
    public final String type;
    public String artist;
    public String album;
    public String year;
    public final Stream stream;

    /**
     * What kind of source the item plays from.
     */
    public static final class Stream {
        private final boolean live;

        Stream(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    public AudioItem(String file, String title, String description, String type) {
        this.uri = file != null ? file : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : "";
        this.stream = new Stream(TYPE_STREAM.equalsIgnoreCase(this.type));
    }

    public static AudioItem emptyItem() {
        return new AudioItem("", "", "", "");
    }

    public boolean isAsset() {
        return TYPE_ASSET.equalsIgnoreCase(type);
    }

    public boolean isRemote() {
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only a remote file that is not a live stream can be kept in the download cache.
     */
    public boolean isDownloadable() {
        return isRemote() && !stream.isLive();
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * The uri decoded, trimmed and without a trailing slash, so that two spellings of one
     * address compare equal ignoring case.
     */
    public static String normalizeUri(String uri) {
        String s = Uri.decode(uri.trim());
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("type", type).put("artist", artist).put("album", album).put("year", year);
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"),
                json.optString("description"), json.optString("type"));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return uri.equals(other.uri) && title.equals(other.title) && type.equals(other.type)
                && description.equals(other.description);
    }

    @Override
    public int hashCode() {
        return uri.hashCode() * 31 + title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
