/*
 * A plain track holder passed between components as a Parcelable. The parcel writes uri, title,
 * description, type name, artist, album and year in that order, and createFromParcel must read
 * them in the same order. Two items count as the same track when both uri and title match, with
 * null equal to null. Whether an item is remote is decided from its URI prefix alone.
 */
package com.cylerio.radio.habibullahapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file name, or the URL of a remote file or live stream.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, named by the tokens asset, file, stream and playlist of the track types arrays. */
    public enum TrackType {
        /**
         * Parcels carry the constant's name, which valueOf reads back, so writer and reader must
         * know the same names.
         */
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * All fields are null; because it is shared and its fields are public, a write to it would
     * change it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared empty item; callers compare it by reference. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that the audio cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items with null uri and title match;
        // description, type and tags are ignored.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The same reference, including both null, is always the same track, while a null a with a
        // non-null b is not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type != null ? type.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            AudioItem item = new AudioItem(uri, title, description, type != null ? TrackType.valueOf(type) : null);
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
