/*
 * Holds one stream's status and listener counts along with the current song title, with a single
 * shared empty instance standing for no data.
 */
package com.cylerio.radio.habibullahapp;

/**
 * Shoutcast v1 status of a stream, as read from its 7.html page.
 */
public class ListenerStats {
    /**
     * Built once, with all counts zero and an empty title.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    public int status;              // non-zero when the source is online
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;             // kbps
    /**
     * Package-private, so only code in this package sets it; other readers use getSongTitle.
     */
    String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    // Shared "no stats" value; callers compare against it by reference.
    public static ListenerStats empty() {
        return EMPTY;
    }
}
