/*
 * Mutable value object for the stored title, subtitle, URL and navigation string.
 * DeviceManager.get builds one from shared preferences, and saveChanges writes all four fields
 * back.
 */
package com.cydatix.db;

import android.content.Context;

public class Device {

	private String currentTitle;
	private String currentSubTitle;
	private String currentUrl;
	private String navigation;

	public Device(
		final String currentTitle,
		final String currentSubTitle,
		final String currentUrl,
		final String navigation
	) {

		this.currentTitle = currentTitle;
		this.currentSubTitle = currentSubTitle;
		this.currentUrl = currentUrl;
		this.navigation = navigation;
	}

	public String getCurrentSubTitle() {

		return this.currentSubTitle;
	}

	public String getCurrentTitle() {

		return this.currentTitle;
	}

	public String getCurrentUrl() {

		return this.currentUrl;
	}

	public String getNavigation() {

		return this.navigation;
	}

	/**
	 * Setters change only this object; nothing is stored until this runs, and the write then goes
	 * through SharedPreferences.apply asynchronously.
	 */
	public void saveChanges(final Context context) {

		DeviceManager.save(context, this);
	}

	public void setCurrentSubTitle(final String subTitle) {

		this.currentSubTitle = subTitle;
	}

	public void setCurrentTitle(final String title) {

		this.currentTitle = title;
	}

	public void setCurrentUrl(final String url) {

		this.currentUrl = url;
	}

	public void setNavigation(final String navigation) {

		this.navigation = navigation;
	}
}
