/*
 * Opens dialog 2 with only the AudioItem's own title and description after removing dialog 3.
 * Artist, album, year and shoutcast are emptied, and setTrackInfo runs before the dialog is shown.
 */
package com.dev.app.talal.madah;

final class Audio475039_TitleOnlyInfo implements Runnable
{
	final Audio475039 audio;
	final AudioItem item;
	
	Audio475039_TitleOnlyInfo(Audio475039 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.releaseTrackInfoDialog();
		this.audio.showTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.setTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
