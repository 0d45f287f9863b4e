/*
 * Reads and writes the four Device fields as strings in a private preferences file. get fills
 * absent keys with defaults, save writes every field, and the two clear methods either blank the
 * URL or drop every key. Each write uses apply, so it reaches disk asynchronously.
 */
package com.cydatix.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores a Device in the "device" shared preferences file.
 */
public class DeviceManager {

	private static final String CURRENT_SUBTITLE = "current_subtitle";
	private static final String CURRENT_TITLE = "current_title";
	private static final String CURRENT_URL = "current_url";
	private static final String FILENAME = "device";
	private static final String NAVIGATION = "navigation";

	public static void clearCurrentUrl(Context context) {

		final SharedPreferences settings = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		// The URL is set to an empty string rather than removed; get returns the same value for an
		// absent key.
		editor.putString(CURRENT_URL, "");
		editor.apply();
	}

	public static void delete(final Context context) {

		SharedPreferences preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		preferences.edit().clear().apply();
	}

	public static Device get(Context context) {

		SharedPreferences preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);

		// Defaults on first run or after delete are the title "Connect", an empty subtitle and
		// URL, and "{}" for navigation.
		final String currentTitle = preferences.getString(CURRENT_TITLE, "Connect");
		final String currentSubTitle = preferences.getString(CURRENT_SUBTITLE, "");
		final String currentUrl = preferences.getString(CURRENT_URL, "");
		final String navigation = preferences.getString(NAVIGATION, "{}");

		return new Device(currentTitle, currentSubTitle, currentUrl, navigation);
	}

	static void save(
		final Context context,
		final Device device
	) {

		SharedPreferences preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(CURRENT_TITLE, device.getCurrentTitle());
		editor.putString(CURRENT_SUBTITLE, device.getCurrentSubTitle());
		editor.putString(CURRENT_URL, device.getCurrentUrl());
		// A null field is passed to putString, which SharedPreferences treats as removing the key,
		// so the next get returns that field's default.
		editor.putString(NAVIGATION, device.getNavigation());
		editor.apply();
	}
}
