/*
 * Routes an InfoLoadTask's outcome for one AudioItem back to the activity. A loaded result is
 * passed with that item to showTrackInfo.
 */
package com.dev.app.talal.madah;

final class Audio475037_InfoLoadCallback implements InfoLoadTask.ResultListener {
    private final Audio475037 activity;
    private final AudioItem item;

    Audio475037_InfoLoadCallback(Audio475037 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String description, int status) {
        // Only bad-URL and bad-response statuses store the description in lastBadHtml; any other
        // status leaves it unchanged.
        if(status == InfoLoadTask.ERROR_BAD_URL
                || status == InfoLoadTask.ERROR_BAD_RESPONSE) {
            activity.lastBadHtml = description;
        }
    }
}
