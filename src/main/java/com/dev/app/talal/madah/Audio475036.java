package com.dev.app.talal.madah;

/** Album 36: lists its tracks, plays the one tapped and shows a track's info. */
public class Audio475036 extends AlbumActivity
{
	public Audio475036()
	{
		super(R.string.Audio475036_activity_title, R.array.Audio475036_track_files, R.array.Audio475036_track_titles,
				R.array.Audio475036_track_descriptions, R.array.Audio475036_track_types);
	}

	@Override
	InfoLoadTask.ResultListener newInfoLoadListener(AudioItem item)
	{
		return new Audio475036$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new Audio475036$17(this, item);
	}

	@Override
	Runnable newTitleOnlyInfo(AudioItem item)
	{
		return new Audio475036$18(this, item);
	}

	@Override
	Runnable newInfoFailure()
	{
		return new Audio475036$19(this);
	}
}
