/*
 * Sends an InfoLoadTask's outcome for one AudioItem back to the outer activity. A loaded result
 * goes with that item to showTrackInfo.
 */
package com.dev.app.talal.madah;

final class Audio475038_InfoLoadCallback implements InfoLoadTask.ResultListener {
    final Audio475038 outer;
    final AudioItem item;

    Audio475038_InfoLoadCallback(Audio475038 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorId) {
        // Any other error id is ignored, so lastBadHtml keeps the text of the last bad-URL or
        // bad-response error.
        if (errorId == InfoLoadTask.ERROR_BAD_URL || errorId == InfoLoadTask.ERROR_BAD_RESPONSE) {
            this.outer.lastBadHtml = html;
        }
    }
}
