/*
 * Application subclass whose onCreate runs once per process before any activity. It registers the
 * Material and Material Community icon fonts with Iconify and then tries to load OpenCV.
 */
package com.prilaria.scanner.smsc.pro;

import android.app.Application;
import android.util.Log;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.joanzapata.iconify.fonts.MaterialModule;

import org.opencv.android.OpenCVLoader;

/**
 * Registers the icon fonts used by the menus and loads OpenCV before any screen starts.
 */
public class ScannerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// IconDrawable finds its icons only in registered modules.
		Iconify.with(new MaterialModule()).with(new MaterialCommunityModule());
		// PerspectiveCrop and the effects need the native library.
		if (!OpenCVLoader.initDebug()) {
			// A failed load is only logged; the app keeps starting, and code that needs OpenCV
			// then runs without the native library.
			Log.e("", "OpenCV library not loaded");
		}
	}
}
