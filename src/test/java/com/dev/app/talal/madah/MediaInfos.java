package com.dev.app.talal.madah;

import android.content.res.AssetFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Stands for the device's decoder in the tests: tells ShadowMediaPlayer that a track opens and how
 * long it is. A data source with no media info fails to open.
 */
public final class MediaInfos
{
	private MediaInfos()
	{
	}

	/**
	 * An asset track, by its path under the assets. Every openFd gives a new FileDescriptor, so
	 * asset data sources are told apart by their offset in the resource APK.
	 */
	public static ShadowMediaPlayer.MediaInfo addAsset(String path, int durationMillis) throws IOException
	{
		return add(asset(path), durationMillis);
	}

	/** An asset's data source, for the decoder and the metadata retriever alike. */
	public static DataSource asset(String path) throws IOException
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(path))
		{
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	/** Every track opens, with that duration. */
	public static void addAll(int durationMillis)
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
	}

	/** A local file by its path, or a remote track or live stream by its URL. */
	public static ShadowMediaPlayer.MediaInfo add(String pathOrUrl, int durationMillis)
	{
		return add(DataSource.toDataSource(pathOrUrl), durationMillis);
	}

	private static ShadowMediaPlayer.MediaInfo add(DataSource source, int durationMillis)
	{
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMillis, 0);
		ShadowMediaPlayer.addMediaInfo(source, info);
		return info;
	}
}
