/*
 * Hands an InfoLoadTask's outcome back to the activity for the AudioItem the load was started for.
 * A loaded result goes with that item to showTrackInfo, and the text of some errors is kept.
 */
package com.dev.app.talal.madah;

final class Audio475036_InfoLoadCallback implements InfoLoadTask.ResultListener {
    final Audio475036 activity;
    final AudioItem item;

    Audio475036_InfoLoadCallback(Audio475036 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only the bad-URL and bad-response codes store the text in lastBadHtml; any other code
        // leaves the previous value as it was.
        switch (errorCode) {
            case InfoLoadTask.ERROR_BAD_URL:
            case InfoLoadTask.ERROR_BAD_RESPONSE:
                this.activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }
}
