/*
 * Fallback that opens dialog 2 for an item when no looked-up details are used: title and
 * description come from the item, and the other info fields are emptied.
 */
package com.dev.app.talal.madah;

final class Audio475025_TitleOnlyInfo implements Runnable {
	final Audio475025 activity;
	final AudioItem item;

	Audio475025_TitleOnlyInfo(final Audio475025 activity, final AudioItem item) {
		this.activity  = activity;
		this.item      = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopUpdater();
		// Controls are shown here before the fields change, but in the lookup callback they are
		// shown after updateTrackInfo.
		activity.showControls();
		activity.trackInfoTitle             = this.item.title;
		activity.trackInfoArtist            = "";
		activity.trackInfoAlbum             = "";
		activity.trackInfoYear              = "";
		activity.trackInfoShoutcast         = "";
		activity.trackInfoDescription       = this.item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
