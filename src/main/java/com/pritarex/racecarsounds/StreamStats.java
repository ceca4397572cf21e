package com.pritarex.racecarsounds;

/**
 * What a track-info task found: a stream server's statistics, or a file's title and bit rate.
 */
public class StreamStats {
    private static final StreamStats EMPTY = new StreamStats("");

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    private final String name;

    public StreamStats(String name) {
        this.name = name != null ? name : "";
    }

    /**
     * The one instance that stands for "nothing found"; callers test for it by reference.
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    /**
     * The song title of a stream, or the title of a file.
     */
    public String getName() {
        return name;
    }

    /**
     * Reads a SHOUTcast 7.html page: "current listeners, status, peak, max, unique, bit rate,
     * song title" in the body, the title last since it may hold commas. Anything else gives
     * empty().
     */
    public static StreamStats parse(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            StreamStats stats = new StreamStats(fields[6].trim());
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            return stats;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
