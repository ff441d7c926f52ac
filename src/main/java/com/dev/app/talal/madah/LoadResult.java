package com.dev.app.talal.madah;

/** A live stream server's status: its listener counts, bitrate and the song it plays. */
public class LoadResult
{
	private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the server has a stream source, 0 when not. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	LoadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no status" result; the screens compare it by identity. */
	public static LoadResult empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
