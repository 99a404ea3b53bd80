/*
 * Holds the outcome of one track-info lookup as public fields that the caller fills in. The title
 * is fixed when the object is made, and one shared empty instance stands for the "not found" case.
 */
package com.ixdelin.djabanglagidimanamp3;

/**
 * What a track-info lookup found: a live stream's statistics (status, listener counts, bitrate
 * and the title now playing) or a file's artist, album and year.
 */
final class LoadedTrack {

    /** The one "nothing found" result; callers compare against it with ==. */
    private static final LoadedTrack UNKNOWN = new LoadedTrack("");

    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String artist = "";
    public String album = "";
    public String year = "";

    private final String title;

    LoadedTrack(String title) {
        // A null title is stored as "", so getTitle never returns null, and the shared UNKNOWN
        // instance also reads as "".
        this.title = title != null ? title : "";
    }

    /** The stream's title now playing; "" when there is none. */
    String getTitle() {
        return title;
    }

    static LoadedTrack unknown() {
        return UNKNOWN;
    }
}
