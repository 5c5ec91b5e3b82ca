/*
 * Opens the app's viewer screens, each with a fresh DocumentStore. Pages are seeded with
 * Pages.document or addPage, and each screen is checked for what it loads or shows. The preview
 * test plays MainActivity with a PreviewFragment step by step: rename, gallery import, then PDF
 * save. It feeds the picker's result in itself and waits on the background work with Pages.until.
 * The last test calls RateUsHelper directly against its SharedPreferences.
 */
package com.prilaria.scanner.smsc.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.prilaria.scanner.smsc.pro.ocr.OCRActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
	DocumentStore store;

	@Before
	public void setUp() {
		store = Pages.freshStore();
		MainActivity.removeAdHandler = null;
	}

	/** SingleImage of both packages: "path" shows that file, no extras show the OCR crop. */
	@Test
	public void singleImageShowsPathOrOcrCrop() {
		// This is the Edited file of the only page of "My Doc": rootPath/My
		// Doc/Edited/Page_<pageId>.jpg.
		String path = Pages.document(store, "My Doc", "a").getPath() + "/Edited/Page_" + store.pageId + ".jpg";
		Class<?>[] screens = { SingleImage.class, com.prilaria.cam.scanner.book.pdf.docscanner.pro.SingleImage.class };
		for (Class<?> c : screens) {
			Intent withPath = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("path", path);
			// The space in the document name appears as %20 in the URL. The text after
			// "?cachekey=" is not checked.
			assertTrue(c.getName(), shown(c, withPath).contains("file://" + path.replace(" ", "%20") + "?cachekey="));
			assertTrue(c.getName(), shown(c, new Intent(RuntimeEnvironment.getApplication(), c))
					.contains("file://" + OCRActivity.DATA_PATH + "ocr.jpg?cachekey="));
		}
	}

	private static String shown(Class<?> c, Intent intent) {
		Activity a = (Activity) Robolectric.buildActivity(c.asSubclass(Activity.class), intent).setup().get();
		// Reads the HTML last passed to loadDataWithBaseURL on webView1; both SingleImage classes
		// are found by the same id.
		return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
	}

	/** ViewPagerActivity pages through the current document's full-size Edited pages in id order. */
	@Test
	public void viewPagerShowsEditedPagesInIdOrder() {
		store.currentDocName = "Pages";
		long[] ids = new long[3];
		for (int i = 0; i < 3; i++) {
			ids[i] = Pages.addPage(store, Pages.page(1080, 1440, "page " + i));
		}
		// recreate() destroys and rebuilds the activity, so the pager must rebuild its pages from
		// the store.
		ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class).setup().recreate().get(); // as after turning
		ViewPager pager = (ViewPager) a.findViewById(R.id.viwpager);
		assertEquals(3, pager.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i);
			Pages.idle();
			// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
			// finds the fragment for position i.
			PagerPage page = (PagerPage) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viwpager + ":" + i);
			assertEquals(new File(DocumentStore.rootPath, "Pages/Edited/Page_" + ids[i] + ".jpg").getPath(), page.filepath);
			ImageView image = (ImageView) page.getView().findViewById(R.id.actualimage);
			// A width of 1080 means the page is shown at its stored size, not scaled down.
			assertEquals(1080, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		}
	}

	/** PreviewFragment in content_frame2: lists the pages, imports gallery pictures as pages, saves the PDF. */
	@Test
	public void previewFragmentImportsFromGalleryAndSavesPdf() throws Exception {
		// Other's folder gets a much older modification time, so Trip is the newer document. The
		// preview is then expected to list Trip's two pages.
		Pages.document(store, "Other", "x").setLastModified(1000000000000L);
		Pages.document(store, "Trip", "one", "two");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Pages.idle();
		PreviewFragment preview = new PreviewFragment();
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame2, preview).commit();
		Pages.idle();
		ListView list = (ListView) preview.getView().findViewById(R.id.page_list_edit);
		assertEquals(2, list.getAdapter().getCount());

		// The dialog's text field is the first child of its view.
		Pages.select(main, "Rename"); // onto another document's name: the rename fails and the name stays
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(0)).setText("Other");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Pages.idle();
		assertEquals("Trip", store.currentDocName);

		Pages.select(main, "Import from Gallery");
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AlbumSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertTrue(pick.intent.hasExtra("limit"));
		// The pictures are written to DCIM, and the picker's answer is built by hand with the same
		// "images" key the picker returns.
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		ArrayList<Image> images = new ArrayList<Image>();
		images.add(new Image(Pages.jpeg(new File(dcim, "a.jpg"), Pages.page(300, 400, "gallery a")).getPath()));
		images.add(new Image(Pages.jpeg(new File(dcim, "b.jpg"), Pages.page(400, 300, "gallery b")).getPath()));
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
		// The import finishes in the background. until waits until Trip's 2 pages plus the 2
		// imported ones are listed.
		Pages.until(() -> list.getAdapter().getCount() == 4);
		File doc = new File(DocumentStore.rootPath, "Trip");
		// Each imported picture is stored in all three folders, so each holds 4 files.
		assertEquals(4, new File(doc, "Edited").list().length);
		assertEquals(4, new File(doc, "Original").list().length);
		assertEquals(4, new File(doc, "Thumbnail").list().length);

		Pages.select(main, "Save as PDF");
		File pdf = new File(Environment.getExternalStorageDirectory() + "/SmartScan", "Trip.pdf");
		// The save is reported through a toast once it finishes, so the test waits for one before
		// it checks the file.
		Pages.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("saved as " + pdf.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertTrue(pdf.length() > 0);
	}

	/** RateUsHelper's dialog (nothing in the app starts it): "Later" resets the count. */
	@Test
	public void rateDialogLaterResetsTheCount() {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("rateus", 0);
		// commit writes synchronously, so the count is 5 before the dialog opens.
		prefs.edit().putLong("launch_count", 5).commit();
		RateUsHelper.showRateDialog(app, prefs.edit());
		// The neutral button is "Later".
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Pages.idle();
		// The default of -1 tells a missing key apart from a reset to 0.
		assertEquals(0, prefs.getLong("launch_count", -1));
		// "Later" leaves dontshowagain false, so the dialog is not switched off for good.
		assertFalse(prefs.getBoolean("dontshowagain", false));
	}
}
