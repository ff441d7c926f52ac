package com.dev.app.talal.madah;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Its uri is an asset path (under the playlist's folder), a local file
 * path, or an http(s) URL of a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/** The kinds an album's track types array names, in lower case ("asset", "live_stream"...). */
	public enum TrackType
	{
		ASSET, FILE, REMOTE, LIVE_STREAM,
		/** A folder on external storage; expanding the album lists its files as FILE tracks. */
		FOLDER;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		public static TrackType parse(String name)
		{
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.ASSET);

	public final String title;
	public final String uri;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final TrackType type;

	public AudioItem(String title, String uri, String description, String album, String artist, String year,
			TrackType type)
	{
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.type = type;
	}

	/** The item that stands for "no track"; it matches no track of a playlist. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** Whether the uri is a web address, one worth showing or sharing. */
	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Whether the track is a remote file that the download cache can keep. */
	public boolean isCacheable()
	{
		return type == TrackType.REMOTE;
	}

	/** Whether other is the same track: same kind, uri and title. */
	public boolean matches(AudioItem other)
	{
		return other != null && type == other.type && Objects.equals(uri, other.uri)
				&& Objects.equals(title, other.title);
	}

	/** Like matches, for items that may be null; two nulls are the same. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
