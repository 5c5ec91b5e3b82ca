/*
 * Drives the OCR screens by hand, one activity at a time. Each activity is built from the intent
 * that the previous one recorded through its Robolectric shadow, and its result is handed back
 * with receiveResult. Both tests share the DocumentStore singleton, which setUp replaces. The file
 * ocr.jpg under OCRActivity.DATA_PATH links the crop step to the recognition step and to the image
 * view. Recognition finishes off the main thread, so the test polls with Pages.until rather than a
 * single idle.
 */
package com.prilaria.scanner.smsc.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr.TouchImage;
import com.prilaria.scanner.smsc.pro.ocr.OCRActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {
	DocumentStore store;

	/**
	 * Runs before each test: gives it a new DocumentStore instance and clears the static
	 * removeAdHandler, so neither carries over from an earlier test.
	 */
	@Before
	public void setUp() {
		store = Pages.freshStore();
		MainActivity.removeAdHandler = null;
	}

	/** Page menu "OCR" -> ExtractResult -> CropImageSimple -> recognition, then copy / share / image. */
	@Test
	public void ocrFromPreviewReadsTheCroppedPageAndOffersCopyShareImage() throws Exception {
		store.currentDocName = "Letter";
		// The text size is 800/12, about 67 px, with the baseline at y = 200. This gives
		// recognition large glyphs to read.
		long id = Pages.addPage(store, Pages.page(1000, 800, "HELLO SCANNER 42"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Pages.idle();
		Pages.openPage(main, 0);
		Pages.select(main, "OCR");
		// Menu selection only records the start; nothing runs until the test builds ExtractResult
		// from this intent.
		Intent toExtract = shadowOf(main).getNextStartedActivity();
		File edited = new File(DocumentStore.rootPath + "/Letter/Edited/Page_" + id + ".jpg");
		assertEquals(ExtractResult.class.getName(), toExtract.getComponent().getClassName());
		assertEquals(edited.getAbsolutePath(), toExtract.getStringExtra("image-path"));

		ExtractResult extract = Robolectric.buildActivity(ExtractResult.class, toExtract).setup().get();
		ShadowActivity.IntentForResult toCrop = shadowOf(extract).getNextStartedActivityForResult();
		// ExtractResult asks for the crop with request code 4. receiveResult later hands the
		// crop's answer back against this same intent.
		assertEquals(4, toCrop.requestCode);
		assertEquals(CropImageSimple.class.getName(), toCrop.intent.getComponent().getClassName());
		assertEquals(edited.getAbsolutePath(), toCrop.intent.getStringExtra("image-path"));

		CropImageSimple crop = Robolectric.buildActivity(CropImageSimple.class, toCrop.intent).setup().get();
		TouchImage touch = (TouchImage) crop.findViewById(R.id.crop_touch_image);
		// the user drags the corners out to the whole view
		touch.point1.x = touch.point2.x = 0;
		touch.point1.y = touch.point4.y = 0;
		touch.point3.x = touch.point4.x = touch.getWidth();
		touch.point2.y = touch.point3.y = touch.getHeight();
		touch.setCentrePoints();
		crop.findViewById(R.id.crop_apply).performClick();
		File ocrJpg = new File(OCRActivity.DATA_PATH + "ocr.jpg");
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Intent cropResult = shadowOf(crop).getResultIntent();
		assertEquals(ocrJpg.getAbsolutePath(), cropResult.getStringExtra("temppath"));
		// length() is 0 for a missing file, so this proves the crop wrote ocr.jpg.
		assertTrue(ocrJpg.length() > 0);

		// Delivers the crop's RESULT_OK to ExtractResult, which then starts reading. until pumps
		// the looper for up to 60 s until text appears.
		shadowOf(extract).receiveResult(toCrop.intent, Activity.RESULT_OK, cropResult);
		EditText text = (EditText) extract.findViewById(R.id.extracted_texts);
		Pages.until(() -> text.length() > 0);
		String read = text.getText().toString();
		String upper = read.toUpperCase();
		// The message is the text that was read, so a failure shows it. Uppercasing makes the
		// match ignore case.
		assertTrue(read, upper.contains("HELLO") && upper.contains("SCANNER") && upper.contains("42"));
		// After a successful read, ExtractResult stays open; the cancel test below expects the
		// opposite.
		assertFalse(extract.isFinishing());

		Pages.select(extract, "copy");
		ClipboardManager clip = (ClipboardManager) extract.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(read, clip.getPrimaryClip().getItemAt(0).getText().toString());
		Pages.select(extract, "share");
		Intent chooser = shadowOf(extract).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real share intent in EXTRA_INTENT, and that intent holds the
		// text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(read, share.getStringExtra(Intent.EXTRA_TEXT));
		Pages.select(extract, "image");
		Intent toImage = shadowOf(extract).getNextStartedActivity();
		assertEquals(ImagePreview.class.getName(), toImage.getComponent().getClassName());
		ImagePreview image = Robolectric.buildActivity(ImagePreview.class, toImage).setup().get();
		Pages.idle();
		ImageView shown = (ImageView) image.findViewById(R.id.actualimage);
		// Equal widths show that the preview displays ocr.jpg at its full width.
		assertEquals(android.graphics.BitmapFactory.decodeFile(ocrJpg.getPath()).getWidth(),
				((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, image.findViewById(R.id.preview_delete).getVisibility());
	}

	/** Back in CropImageSimple: RESULT_CANCELED, and ExtractResult closes without reading. */
	@Test
	public void backInCropClosesExtractResult() throws Exception {
		store.currentDocName = "Letter";
		long id = Pages.addPage(store, Pages.page(300, 400, "x"));
		// Starts ExtractResult directly, without MainActivity, since only the crop's cancel
		// matters here.
		Intent toExtract = new Intent(RuntimeEnvironment.getApplication(), ExtractResult.class)
				.putExtra("image-path", DocumentStore.rootPath + "/Letter/Edited/Page_" + id + ".jpg");
		ExtractResult extract = Robolectric.buildActivity(ExtractResult.class, toExtract).setup().get();
		ShadowActivity.IntentForResult toCrop = shadowOf(extract).getNextStartedActivityForResult();
		CropImageSimple crop = Robolectric.buildActivity(CropImageSimple.class, toCrop.intent).setup().get();
		crop.onBackPressed();
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		// Hands over the crop's own result code and intent, as the framework would.
		shadowOf(extract).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		assertTrue(extract.isFinishing());
	}
}
