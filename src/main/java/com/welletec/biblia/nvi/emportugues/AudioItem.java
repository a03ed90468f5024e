/*
 * Describes one playable track and carries it between components as a Parcelable. The public
 * constructor sets the uri, text and type, and leaves artist, album and year null. The Parcel
 * constructor reads the fields back in exactly the order writeToParcel writes them. isAsset,
 * isRemote and isDownloadable judge a track only by the form of its uri. isSameAs compares uri,
 * type, title and description, so tags such as the artist do not count.
 */
package com.welletec.biblia.nvi.emportugues;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is either an http(s) address or the name of an asset in the
 * playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * What the uri points at: a recorded track ("file" in a screen's track types) or a live
     * stream ("stream").
     */
    public enum Type {
        FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "stream" (any case) gives STREAM; anything else, null included, gives FILE.
         */
        static Type fromName(String name) {
            // equalsIgnoreCase with a null argument is false, so null falls through to FILE.
            return "stream".equalsIgnoreCase(name) ? STREAM : FILE;
        }
    }

    /**
     * empty() returns this one object to every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        // The type travels as its name, and valueOf turns it back.
        type = Type.valueOf(in.readString());
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when the uri names an asset of the app rather than an address.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /**
     * True for an http or https address.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only remote tracks can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * The same track with the same text: uri, type, title and description all equal.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && type == other.type
                && equal(title, other.title) && equal(description, other.description);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against an item does not.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay in step with the Parcel constructor.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
