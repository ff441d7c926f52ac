/*
 * Passes this album's title, file, description and type arrays and its manager class up to
 * AlbumActivity, and supplies the playlist calls and the four info callbacks that all point back
 * at this activity.
 */
package com.dev.app.talal.madah;

/** Album 36: its manager's playlist, played with the control bar, and a track's info. */
public class Audio475036 extends AlbumActivity
{
	public Audio475036()
	{
		super(R.string.Audio475036_activity_title, R.array.Audio475036_track_files, R.array.Audio475036_track_titles,
				R.array.Audio475036_track_descriptions, R.array.Audio475036_track_types, Audio475036_PlaylistManager.class);
	}

	/**
	 * Both playlist methods call static methods on Audio475036_PlaylistManager, so this class
	 * keeps no playlist field of its own.
	 */
	@Override
	Playlist getManagerPlaylist()
	{
		return Audio475036_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio475036_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	InfoLoadTask.ResultListener newInfoLoadListener(AudioItem item)
	{
		return new Audio475036_InfoLoadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new Audio475036_AudioInfoCallback(this, item);
	}

	@Override
	Runnable newTitleOnlyInfo(AudioItem item)
	{
		return new Audio475036_TitleOnlyInfo(this, item);
	}

	@Override
	Runnable newInfoFailure()
	{
		return new Audio475036_InfoFailure(this);
	}
}
