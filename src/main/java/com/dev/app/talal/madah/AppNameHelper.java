package com.dev.app.talal.madah;

import android.content.Context;

/** The names the app goes by (R.array.app_names); the screens share under the default one. */
public final class AppNameHelper
{
	private AppNameHelper()
	{
	}

	public static int getDefaultIndex(Context context)
	{
		return 0;
	}

	public static String getName(Context context, int index)
	{
		return context.getResources().getStringArray(R.array.app_names)[index];
	}
}
