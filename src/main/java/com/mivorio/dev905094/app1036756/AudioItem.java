/*
 * A playlist track as a value object. type and uri are fixed at construction while the descriptive
 * fields stay mutable, and CREATOR and writeToParcel rebuild it across Bundles in one fixed field
 * order. Sameness is decided by isSameAs on type, uri and title, not by equals, which this class
 * does not override. Two copies unparcelled from the same item therefore match only through
 * isSameAs.
 */
package com.mivorio.dev905094.app1036756;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable so it can travel in a Bundle or an Intent extra.
 * <p>
 * For an asset track the uri is the file name relative to the playlist's folder, for the other
 * types it is the http url of the file or stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from.
     */
    public enum Type {
        /** A file in the app's assets, relative to the playlist folder. */
        ASSET,
        /** A file on a web server that can be downloaded and cached. */
        REMOTE,
        /** A live stream; it cannot be downloaded. */
        LIVE;

        /**
         * @return true for a live stream
         */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * empty() returns this one shared instance. Its title and other fields are public and mutable,
     * so a write to it would be seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(Type.ASSET, null, null, null);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so type, uri, title and description are read
            // in the order they were written. Type.valueOf throws for a name that is not in the
            // enum.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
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

    public final Type type;
    public final String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    /**
     * type must not be null, since writeToParcel calls type.name().
     */
    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * The item that stands for "no track". It has no uri, so it is the same as no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true when a is not null and a.isSameAs(b)
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // areSame(null, x) is false for any x, including null, and areSame(a, null) is false as
        // well.
        return a != null && a.isSameAs(b);
    }

    /**
     * @return true for a file in the app's assets
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return true for a remote file that can be downloaded to the cache (not a live stream)
     */
    public boolean isDownloadable() {
        // Only REMOTE counts, so a LIVE item is remote but not downloadable.
        return type == Type.REMOTE;
    }

    /**
     * @return true for anything played from the network: a remote file or a live stream
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE;
    }

    /**
     * Tells whether other is the same track: same type, uri and title. An item without a uri,
     * such as empty(), is the same only as itself.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == this) {
            return true;
        }
        // Title is part of sameness, so one uri listed twice under different titles counts as two
        // tracks; description, artist, album and year are ignored. Requiring a uri makes empty()
        // differ from every other item, even another item whose uri is null.
        return other != null && uri != null
                && type == other.type
                && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match CREATOR.createFromParcel.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
