package com.lantavel.rihanna;

/**
 * A SHOUTcast server's status, as its /7.html page gives it. empty() is the one "no metadata"
 * instance; the screens compare with it by identity.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the server has no source connected (offline). */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** kbit/s */
    public final int bitrate;
    private final String streamTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server gives none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
