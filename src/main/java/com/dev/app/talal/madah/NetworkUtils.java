/*
 * Both checks take the application context that MadahApplication stores in onCreate. That context
 * must be set before either check is called.
 */
package com.dev.app.talal.madah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The state of the active network, read through the application's context. */
public class NetworkUtils {

	public static boolean isOnline() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifi() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) MadahApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This returns null when no network is active, which is why both checks test for null
		// before anything else.
		return manager.getActiveNetworkInfo();
	}
}
