package com.dev.app.talal.madah;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which doesn't run here: it loads no ad and leaves the screens' ad
 * layout empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void loadAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void resume()
	{
	}
}
