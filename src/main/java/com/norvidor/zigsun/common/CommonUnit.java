/*
 * Static helpers for network checks, dp to pixel conversion, time text and emptying
 * Settings.TEMP_PATH; they share no state.
 */
package com.norvidor.zigsun.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class CommonUnit {

	/**
	 * True when any network is connected.
	 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, and that case returns false.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the Wi-Fi network is connected.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWifiConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.5 gives
		// 15.0 + 0.5, so 15 px, and at density 1.33 gives 13.3 + 0.5, so 13 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * "HH:mm", each part two digits, e.g. 7, 5 gives "07:05".
	 */
	public static String toTime(int hour, int min) {
		return String.format("%02d:%02d", hour, min);
	}

	/**
	 * Empties the temp folder.
	 */
	public static void deleteTempFile() {
		File[] files = new File(Settings.TEMP_PATH).listFiles();
		// listFiles gives null when the folder does not exist, so there is nothing to delete.
		if (files != null) {
			for (File file : files) {
				FileUtils.deleteFile(file);
			}
		}
	}
}
