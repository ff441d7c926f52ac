/*
 * Shows dialog 2 for an item with only its title and description; artist, album, year and the
 * shoutcast field are emptied first.
 */
package com.dev.app.talal.madah;

final class Audio475030_TitleOnlyInfo implements Runnable
{
	final Audio475030 outer;
	final AudioItem item;

	Audio475030_TitleOnlyInfo(Audio475030 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfoState();
		// Runs before the fields are set, unlike the lookup callback, which calls it after
		// refreshing them.
		outer.resetTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
