package com.dev.app.talal.madah;

final class Audio475039$18 implements Runnable
{
	final Audio475039 audio;
	final AudioItem item;
	
	Audio475039$18(Audio475039 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback without a lookup result: keeps only the item's title and description and clears
		// the other fields.
		this.audio.removeDialog(3);
		Audio475039.access$5300(this.audio);
		Audio475039.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio475039.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
