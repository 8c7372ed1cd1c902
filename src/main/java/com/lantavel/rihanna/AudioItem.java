package com.lantavel.rihanna;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is where the track lies (an asset name relative to the
 * playlist's folder, a remote file or a stream URL) and is also its cache key.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track named in the R.array.*_track_types resources. */
    public enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A remote file that can be downloaded and cached. */
        FILE,
        /** A live stream: never downloaded. */
        STREAM,
        /** A remote M3U playlist whose entries EXPAND puts in its place. */
        PLAYLIST;

        boolean isLive() {
            return this == STREAM;
        }

        /** Reads "asset", "file", "stream" or "playlist", in any case. */
        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Stands in for "no current item"; it has no uri, so it is never the same as a real item. */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** True when the uri is worth appending to shared text, i.e. the track is not a bundled asset. */
    boolean isStream() {
        return type != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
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
