package com.adwhirl.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.adwhirl.AdWhirlManager;

import java.util.UUID;

public abstract class DeviceInfoUtils {
	/**
	 * Bound to the main looper when the class loads, so posts made from any thread run on the UI
	 * thread.
	 */
	private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	/**
	 * Returns an identifier for this app install. It is generated once and kept in the shared preferences.
	 */
	public static synchronized String getDeviceId(Context context) {
		// Synchronized so that concurrent first calls cannot each create and store a different id.
		// The preferences file and the key share one name.
		SharedPreferences p = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
		String id = p.getString("PREF_UNIQUE_ID",null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// apply() writes to disk later, but the new value is visible to the next read in this
			// process at once.
			p.edit().putString("PREF_UNIQUE_ID", id).apply();
		}
		return id;
	}

	/**
	 * Runs the action right away when on the UI thread, otherwise posts it to the main looper.
	 */
	public static void executeOnMainLoop(Runnable action) {
		// Only on the UI thread does the action finish before this method returns.
		if (isUIThread()) action.run();
		else getMainThreadHandler().post(action);
	}

	public static boolean isUIThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * True if the active network, Wi-Fi or mobile reports connected. Any exception is reported and
	 * counts as offline.
	 */
	public static boolean isOnline() {
		try {
			Context context = AdWhirlManager.getAppContext();
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {

				// Try to find out if there's an active network
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					return true;
				}

				// Try to find out if there's an wifi network
				info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info != null && info.isConnected()) {
					return true;
				}

				// Try to find out if there's a mobile network
				info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (info != null && info.isConnected()) {
					return true;
				}
			}
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport(e);
		}

		return false;
	}

	public static Handler getMainThreadHandler() {
		return mainThreadHandler;
	}



}
