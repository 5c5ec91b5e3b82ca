/*
 * WebView subclass with just the two-argument constructor that LayoutInflater calls for XML tags.
 */
package com.prilaria.scanner.smsc.pro;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the preview layouts, inflated from XML.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
