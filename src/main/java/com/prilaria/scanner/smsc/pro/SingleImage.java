/*
 * Shows one image in a zoomable WebView: the file named by the intent's path extra, or else
 * ocr.jpg under OCRActivity.DATA_PATH. The image goes into generated HTML as a file URL and is
 * drawn at the display's width.
 */
package com.prilaria.scanner.smsc.pro;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.prilaria.scanner.smsc.pro.ocr.OCRActivity;

import java.io.File;
import java.util.Random;

public class SingleImage extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocrsingleimg);
		Bundle extras = getIntent().getExtras();
		File f = new File(OCRActivity.DATA_PATH + "ocr.jpg");
		if (extras != null) {
			String value = extras.getString("path");
			f = new File(value);
		}

		WebView webView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int displayWidth = display.getWidth();
		Random generator = new Random();
		// nextInt(7000000) + 1000000 gives a value from 1000000 to 7999999.
		int randInt = generator.nextInt(7000000) + 1000000;

		// random query string keeps the WebView from showing a cached image
		String query = "?cachekey=" + randInt;
		// Only spaces in the path are escaped; the width attribute fits the image to the screen
		// width, and the page can still be zoomed.
		String html = "<html><meta name='viewport' content='target-densitydpi=device-dpi,initial-scale=1,minimum-scale=1,user-scalable=yes'/><table><tr><td><img src=file://"
				+ f.getPath().replaceAll(" ", "%20")+query
				+ " width=\""
				+ displayWidth
				+"px\" alt=\"File Not Found\"></td></tr> </table></html>";

		// The base URL is empty; the img tag carries its own absolute file URL, which
		// setAllowFileAccess lets it load.
		webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

	}
}
