package com.dev.app.talal.madah;

/**
 * Load callbacks for one item; only error codes -1 and -3 keep the returned HTML, and all other
 * codes are ignored.
 */
final class Audio475036_InfoLoadCallback implements InfoLoadTask.ResultListener {
    final Audio475036 this$0;
    final AudioItem val$item;

    Audio475036_InfoLoadCallback(Audio475036 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                // Stores the HTML from the most recent failed load of this kind, overwriting any
                // earlier one.
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }
}
