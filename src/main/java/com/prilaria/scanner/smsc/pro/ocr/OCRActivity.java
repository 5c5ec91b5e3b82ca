/*
 * Holds only the constant path of the folder where OCR images are kept.
 */
package com.prilaria.scanner.smsc.pro.ocr;

import android.os.Environment;

/**
 * Holds the folder of the OCR image ("ocr.jpg"): the SmartScan folder at the storage root, where
 * DocumentStore.saveJpeg also writes.
 */
public class OCRActivity {
	/**
	 * Ends with a slash, so callers add a bare file name such as "ocr.jpg".
	 */
	public static final String DATA_PATH = Environment.getExternalStorageDirectory().toString() + "/SmartScan/";
}
