/*
 * Value type for one playlist track that can travel in a Bundle or Intent. The constructor and the
 * parcel reader turn any null text into "" and a missing source into FILE. The Source helpers
 * decide what may be done with the track: share its URL, cache it, or treat it as an asset. Two
 * equality helpers compare by URL, one with the title and one without.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from (an asset, a remote file, a live stream or an
 * expandable remote playlist), its URL and the texts shown for it. Every String field is non-null.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, read from the `*_track_types` string arrays. */
    public enum Source {
        ASSET, FILE, STREAM, PLAYLIST;

        /** True for a live stream, which has no length and cannot be saved or cached. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** Maps a track type name (`asset`, `file`, `stream`, `playlist`); anything else is a file. */
        public static Source fromType(String type) {
            // Case and surrounding blanks are ignored: " Stream " gives STREAM, while "mp3" or
            // null gives FILE.
            if (type != null) {
                String name = type.trim();
                for (Source source : values()) {
                    if (source.name().equalsIgnoreCase(name)) {
                        return source;
                    }
                }
            }
            return FILE;
        }
    }

    public String title = "";
    public String description = "";
    public String url = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /**
     * Never null after construction, though the public field can still be reassigned.
     */
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = nonNull(url);
        this.title = nonNull(title);
        this.description = nonNull(description);
        this.source = source != null ? source : Source.FILE;
    }

    /** A blank item, for comparisons where there is no current item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.FILE);
    }

    /** Same URL and title; two nulls are the same, one null is not. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Two items with the same URL but different titles are not the same item here, while
        // matches() treats them as equal.
        return a.url.equals(b.url) && a.title.equals(b.title);
    }

    /** Same URL. */
    public boolean matches(AudioItem other) {
        return other != null && url.equals(other.url);
    }

    /** A remote file or stream has a URL worth sharing; an asset or playlist entry does not. */
    public boolean showsUrl() {
        return source == Source.FILE || source == Source.STREAM;
    }

    /** A remote file can be downloaded into the cache. */
    public boolean isCacheable() {
        return source == Source.FILE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR: url, title, description, source
        // name, then artist, album, year.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill url, title and
            // description in the order they were written; valueOf gets the exact name that
            // source.name() wrote.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            // artist, album and year are set after construction because the constructor does not
            // take them.
            item.artist = nonNull(in.readString());
            item.album = nonNull(in.readString());
            item.year = nonNull(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
