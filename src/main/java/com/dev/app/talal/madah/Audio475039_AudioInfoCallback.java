/*
 * Shows the TrackInfo found for one AudioItem. It removes dialog 3 and calls
 * releaseTrackInfoDialog. It then fills the audio activity's track-info fields from the item and
 * the result, calls setTrackInfo and showTrackInfoDialog, and only then shows dialog 2.
 */
package com.dev.app.talal.madah;

final class Audio475039_AudioInfoCallback implements TrackInfoCallback
{
	final Audio475039 audio;
	final AudioItem item;
	
	Audio475039_AudioInfoCallback(Audio475039 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.releaseTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		
		// With a null result, artist, album and year become empty strings, so the dialog opens
		// with the item's title and description alone.
		if(trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.setTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showTrackInfoDialog();
		this.audio.showDialog(2);
		return;
	}
}
