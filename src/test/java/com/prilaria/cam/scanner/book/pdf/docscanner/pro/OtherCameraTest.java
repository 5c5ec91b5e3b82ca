/*
 * Robolectric tests of the AndroidCamera class in this package. One feeds a JPEG straight to its
 * picture callback and checks that the page appears in the Original, Edited and Thumbnail folders.
 * The other feeds a gallery pick back as an activity result and checks that tapping the thumbnail
 * opens ImagePreview.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.prilaria.scanner.smsc.pro.DocumentStore;
import com.prilaria.scanner.smsc.pro.ImagePreview;
import com.prilaria.scanner.smsc.pro.Pages;
import com.prilaria.scanner.smsc.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** The other version's camera stores each captured picture as a page of the current document. */
@RunWith(RobolectricTestRunner.class)
public class OtherCameraTest {

	@Test
	public void captureBecomesAPage() throws Exception {
		// A fresh store plus a named document folder, so only this test's pages are counted.
		DocumentStore store = Pages.freshStore();
		File doc = Pages.document(store, "Other");
		AndroidCamera cam = Robolectric.buildActivity(AndroidCamera.class).setup().get();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Pages.page(400, 300, "Landscape frame").compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The camera argument is null because the callback is called directly, without a real
		// camera.
		cam.myPictureCallback_JPG.onPictureTaken(out.toByteArray(), null);

		TextView count = (TextView) cam.findViewById(R.id.count_of_images);
		// The files are checked only after the counter shows 1.
		Pages.until(() -> count.getText().toString().equals("1"));
		String[] originals = new File(doc, "Original").list();
		assertEquals(1, originals.length);
		// The page file name is "Page_" plus a number and ".jpg".
		assertTrue(originals[0].matches("Page_\\d+\\.jpg"));
		// The same names in all three folders show that each page gets its original, edited and
		// thumbnail copies.
		assertArrayEquals(originals, new File(doc, "Edited").list());
		assertArrayEquals(originals, new File(doc, "Thumbnail").list());
	}

	@Test
	public void galleryPageOpensInThePreview() throws Exception {
		Pages.document(Pages.freshStore(), "Other");
		AndroidCamera cam = Robolectric.buildActivity(AndroidCamera.class).setup().get();
		cam.findViewById(R.id.ic_galary).performClick();
		Intent pick = shadowOf(cam).getNextStartedActivityForResult().intent;
		File picked = Pages.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg"), Pages.page(600, 800, "Picked"));
		// The pick comes back as a file Uri for a real 600x800 JPEG in the cache folder.
		shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TextView count = (TextView) cam.findViewById(R.id.count_of_images);
		Pages.until(() -> count.getText().toString().equals("1"));
		cam.findViewById(R.id.img_sh).performClick();
		// The thumbnail opens the preview for a result, not as a plain activity start.
		assertEquals(ImagePreview.class.getName(), shadowOf(cam).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
