package com.dev.app.talal.madah;

import android.app.Application;
import android.content.Context;

/** The application; keeps its context for the helpers that are called without one (NetworkUtils, AudioCacheMap). */
public class MadahApplication extends Application {

	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
