package com.valleza;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds of track the playlists' type arrays name, by these lowercase names.
     */
    public enum TrackType
    {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /**
         * The type a playlist's type array gives, such as "stream"; an unknown name is a remote
         * file.
         */
        public static TrackType fromName(String name)
        {
            for (TrackType type : values())
            {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim()))
                {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * The asset path under the playlist's folder, or the URL of a remote file or stream.
     */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * True for a track reached over the network: a remote file or a live stream.
     */
    public boolean isRemote()
    {
        return type != TrackType.ASSET;
    }

    /**
     * True for a track that can be downloaded to the cache as a whole: a remote file.
     */
    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE;
    }

    /**
     * True when both are the same track with the same title, description and type.
     */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
