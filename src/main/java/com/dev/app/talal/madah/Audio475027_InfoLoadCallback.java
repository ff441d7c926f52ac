package com.dev.app.talal.madah;

final class Audio475027_InfoLoadCallback implements InfoLoadTask.ResultListener {
	final Audio475027 this$0;
	final AudioItem val$a;

	Audio475027_InfoLoadCallback(Audio475027 paramAudioActivity, AudioItem paramAudioItem) {
		this$0 = paramAudioActivity;
		val$a = paramAudioItem;
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 store the text; other error codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this$0.lastBadHtml = paramString;
	}

	@Override
	public final void onLoaded(LoadResult paramLoadResult) {
		// Shows the info for the item captured when this listener was made, not the current one.
		this$0.showTrackInfo(val$a, paramLoadResult);
	}
}
