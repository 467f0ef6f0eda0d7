/*
 * Describes one playable track and carries it between components as a Parcelable. The type decides
 * where the track comes from: only ASSET is local, every other type counts as remote, and
 * isShareableUrl further requires an http or https address. For playback, identity is uri plus
 * title, and AudioService uses that to decide whether a paused track can resume.
 */
package com.mivorio.dev546104.app962101;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * One track of a playlist. It travels in intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track in a screen's _track_types array, which holds these names. A podcast
     * feed is expanded into its episodes, each a REMOTE item.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** An asset's file name inside the playlist's folder, or the track's URL. */
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    AudioItem(String uri, String title, String description, String artist, String album, String year,
              TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** An item that is the same as no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", null, null, null, TrackType.ASSET);
    }

    /** Whether both are null or the same track. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.isSameAs(second);
    }

    public boolean isSameAs(AudioItem other) {
        // Only uri and title are compared, with TextUtils.equals treating two nulls as equal;
        // type, artist and the other fields are ignored.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Whether the track comes over the network: a remote file, a live stream or a feed. */
    public boolean isRemote() {
        return !isAsset();
    }

    public boolean isShareableUrl() {
        // URLUtil.isNetworkUrl accepts only http and https addresses, so a remote item with any
        // other scheme is not shareable.
        return isRemote() && URLUtil.isNetworkUrl(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order, and createFromParcel reads them back in that same
        // order; adding a field means changing both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels as its enum name, and valueOf in createFromParcel throws if that name
        // is not a TrackType constant.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
