/*
 * Shows one image file at full screen width in a WebView by wrapping it in a small HTML page with
 * an img tag. The file comes from the "path" extra when the intent carries extras, and otherwise
 * from ocr.jpg under OCRActivity.DATA_PATH.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.prilaria.scanner.smsc.pro.BaseActivity;
import com.prilaria.scanner.smsc.pro.R;
import com.prilaria.scanner.smsc.pro.ocr.OCRActivity;

import java.io.File;
import java.util.Random;

public class SingleImage extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocrsingleimg);
		Bundle extras = getIntent().getExtras();
		File f = new File(
				OCRActivity.DATA_PATH + "ocr.jpg");
		if (extras != null) {
			f = new File(extras.getString("path"));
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
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth=display.getWidth();
		Random r=new Random();
		// The result lies from 1000000 to 7999999. Adding it as a query string changes the file
		// URL on each open, and together with LOAD_NO_CACHE this keeps the WebView from showing an
		// earlier copy of an image that was rewritten.
		int randInt=r.nextInt(7000000)+1000000;
		String query="?cachekey="+randInt;

		// Spaces become %20 for the URL, and htmlEncode then escapes characters such as quotes and
		// ampersands so the path cannot end the src attribute early. The width is the display
		// width in pixels, so the image fills the screen before any zooming.
		String html = "<html>"  +"<meta name='viewport' content='target-densitydpi=device-dpi," +
    			"initial-scale=1,minimum-scale=1,user-scalable=yes'/>" +
				"<table>" +
				"<tr>"+
				"<td>" +
				"<img " +
				"src=\"file://" + TextUtils.htmlEncode(f.getPath().replaceAll(" ", "%20")) + query +
				"\" width=\""+displayWidth+"px\" alt=\"File Not Found\">" +
				"</td></tr> "
				+"</table>" +
				"</html>";
		webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
	}
	
}
