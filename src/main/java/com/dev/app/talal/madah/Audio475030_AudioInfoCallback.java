/*
 * Applies a finished lookup to the outer activity: dialog 3 is removed and the state cleared, the
 * item's title and description plus the result's artist, album and year are stored, then the
 * fields are refreshed and dialog 2 is shown.
 */
package com.dev.app.talal.madah;

final class Audio475030_AudioInfoCallback implements TrackInfoCallback
{
	final Audio475030 outer;
	final AudioItem item;

	Audio475030_AudioInfoCallback(Audio475030 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfoState();
		outer.trackInfoTitle = item.title;
		// Null info gives empty artist, album and year.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
