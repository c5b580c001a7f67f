package com.mivorio.dev728034.app872487;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. The uri is a file name in the playlist's asset folder or a web
 * address; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry in a screen's track_types array. A PODCAST entry is a feed that the
     * playlist expander fetches and replaces by the episodes it lists, as REMOTE tracks.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        boolean isExpandable() {
            return this == PODCAST;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder with no uri, which is the same track as no item. */
    static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same uri, title and type. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri)
                && TextUtils.equals(title, other.title) && type == other.type;
    }

    static boolean tracksMatch(AudioItem item, AudioItem other) {
        return item != null && item.isSameTrack(other);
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
