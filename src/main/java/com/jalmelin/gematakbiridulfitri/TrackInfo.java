package com.jalmelin.gematakbiridulfitri;

/**
 * The status of a live stream from its server's /7.html page.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    /** 1 while the stream is online, 0 when it is offline. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** @return The value that stands for no status; compare it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the page's one line: current listeners, status, peak, max, unique listeners, bitrate
     * and the song title, which may hold commas.
     *
     * @return The status, or null if the page is not in that form.
     */
    static TrackInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
