/*
 * Gives AlbumActivity the parts that differ for this album: resource arrays and a manager class go
 * to the constructor, the playlist is read and written through Audio475035_PlaylistManager's
 * static methods, and four factories build callbacks bound to this activity.
 */
package com.dev.app.talal.madah;

/** Album 35: its manager's playlist, played with the control bar, and a track's info. */
public class Audio475035 extends AlbumActivity
{
	public Audio475035()
	{
		super(R.string.Audio475035_activity_title, R.array.Audio475035_track_files, R.array.Audio475035_track_titles,
				R.array.Audio475035_track_descriptions, R.array.Audio475035_track_types, Audio475035_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio475035_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio475035_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * Each call builds a new listener that holds the given item, so a late load result still shows
	 * the item it was made for.
	 */
	@Override
	InfoLoadTask.ResultListener newInfoLoadListener(AudioItem item)
	{
		return new Audio475035_InfoLoadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new Audio475035_AudioInfoCallback(this, item);
	}

	@Override
	Runnable newTitleOnlyInfo(AudioItem item)
	{
		return new Audio475035_TitleOnlyInfo(this, item);
	}

	@Override
	Runnable newInfoFailure()
	{
		return new Audio475035_InfoFailure(this);
	}
}
