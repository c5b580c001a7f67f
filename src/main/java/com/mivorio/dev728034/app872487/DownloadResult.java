package com.mivorio.dev728034.app872487;

import android.text.Html;

/**
 * A live stream's statistics, as its SHOUTcast server reports them. empty() is the shared "no
 * statistics" value, which the screens tell apart by identity.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult("");

    /** The stream status: 0 when the stream is offline. */
    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;
    private final String streamTitle;

    private DownloadResult(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The title of what the stream plays now; "" when there is none. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a SHOUTcast statistics page, whose text is
     * "current,status,peak,max,unique,bitrate,song title" (the title may hold commas). Null when
     * the page does not hold the six numbers and the title.
     */
    static DownloadResult parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            DownloadResult result = new DownloadResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
