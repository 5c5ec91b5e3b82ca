/*
 * Robolectric tests of AndroidCamera and ImagePreview. Captures are simulated by calling the
 * camera's jpegCallback with JPEG bytes, and picks by handing back the gallery's result. The tests
 * then check the page files, their pixel sizes and the activity results. openSurface drives the
 * fake surface holder so that the activity opens a shadow Camera, which the focus and flash tests
 * need. Static state in DocumentStore, MainActivity and Global is reset before each test.
 */
package com.prilaria.scanner.smsc.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** The camera (AndroidCamera) and its ImagePreview: captured and picked pictures become pages. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Before
	public void setUp() {
		// Static singletons outlive a single test, so each test starts with a new store and no
		// handler or Global object.
		Pages.freshStore();
		MainActivity.removeAdHandler = null;
		Global.globalObj = null;
	}

	/** The bytes a camera hands to its jpeg callback. */
	private static byte[] jpeg(int w, int h, String text) {
		// JPEG quality 90 of a Pages test page of the given size and label.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Pages.page(w, h, text).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Runs the main looper until the camera's page count reads the given text. */
	private static void waitForCount(Activity cam, String count) {
		TextView tv = (TextView) cam.findViewById(R.id.count_of_images);
		Pages.until(() -> tv.getText().toString().equals(count));
	}

	/** Asserts the page's Original, Edited and Thumbnail files exist and returns the Original's size. */
	private static int[] pageFiles(String doc, long pageId) {
		String name = "Page_" + pageId + ".jpg";
		for (String type : new String[] {"Original", "Edited", "Thumbnail"}) {
			// The message names the missing file, so a failure shows which copy is absent.
			assertTrue(type + "/" + name, new File(DocumentStore.rootPath + "/" + doc + "/" + type, name).isFile());
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is read, which is enough for the size.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(DocumentStore.rootPath + "/" + doc + "/Original/" + name, o);
		return new int[] {o.outWidth, o.outHeight};
	}

	private AndroidCamera startCamera(String doc) {
		// reusePageId is cleared so that a capture gets a new page id instead of overwriting the
		// store's current pageId.
		DocumentStore.instance.currentDocName = doc;
		DocumentStore.instance.reusePageId = false;
		return Robolectric.buildActivity(AndroidCamera.class, new Intent(RuntimeEnvironment.getApplication(), AndroidCamera.class)).setup().get();
	}

	/** The preview surface appears: the activity, as the holder's callback, opens the camera. */
	private void openSurface(AndroidCamera cam) {
		ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(cam.findViewById(R.id.camerapreview))).getFakeSurfaceHolder();
		// Every registered callback gets surfaceCreated, just as when a real surface appears.
		for (SurfaceHolder.Callback c : h.getCallbacks()) {
			c.surfaceCreated(h);
		}
		// A 1080x1920 surface change, as on a portrait phone screen.
		h.emitSurfaceChanged(0, 1080, 1920);
		assertNotNull(cam.camera);
	}

	@Test
	public void captureFromInboxBecomesAPageOfTheNewDocument() throws Exception {
		// The floating button in the inbox starts the camera for a result; the test then builds
		// the camera from that exact intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Pages.idle();
		main.findViewById(R.id.fabBtn).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AndroidCamera.class.getName(), started.intent.getComponent().getClassName());
		AndroidCamera cam = Robolectric.buildActivity(AndroidCamera.class, started.intent).setup().get();

		cam.jpegCallback.onPictureTaken(jpeg(400, 300, "Landscape frame"), null);
		waitForCount(cam, "1");
		// "New Document 00" is the document the floating-button path sets up.
		int[] size = pageFiles("New Document 00", DocumentStore.instance.pageId);
		// Worked example: 400x300 turned to 300x400 and scaled by 6.4 gives 1920x2560.
		assertEquals(1920, size[0]); // turned to portrait, shorter side 1920
		assertEquals(2560, size[1]);

		// Back from the camera reports RESULT_OK to the inbox.
		cam.onBackPressed();
		assertTrue(cam.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
	}

	@Test
	public void galleryPickBecomesAPage() throws Exception {
		AndroidCamera cam = startCamera("Picked");
		cam.findViewById(R.id.ic_galary).performClick();
		IntentForResult pick = shadowOf(cam).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// Request code 6 marks the gallery pick.
		assertEquals(6, pick.requestCode);
		// An unreadable Uri leaves the page count at 0 and only shows the toast.
		shadowOf(cam).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such.jpg"))));
		assertEquals("failed to read file.", ShadowToast.getTextOfLatestToast());
		assertEquals("0", ((TextView) cam.findViewById(R.id.count_of_images)).getText().toString());
		File picked = Pages.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg"), Pages.page(600, 800, "Picked page"));
		shadowOf(cam).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitForCount(cam, "1");
		int[] size = pageFiles("Picked", DocumentStore.instance.pageId);
		// 600x800 is already portrait; a scale of 3.2 gives 1920x2560.
		assertEquals(1920, size[0]);
		assertEquals(2560, size[1]);
		cam.findViewById(R.id.img_sh).performClick(); // the picked page opens in the preview
		// Request code 8 marks the preview, as in the delete test below.
		assertEquals(8, shadowOf(cam).getNextStartedActivityForResult().requestCode);
	}

	/** A camera whose auto-focus call fails. */
	@Implements(Camera.class)
	public static class FocusFailingCamera extends ShadowCamera {
		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			throw new RuntimeException("autoFocus failed");
		}
	}

	@Test
	@Config(shadows = FocusFailingCamera.class)
	public void failedFocusLeavesCaptureUsable() {
		AndroidCamera cam = startCamera("Focus");
		openSurface(cam);
		((ShadowCamera.ShadowParameters) Shadow.extract(cam.camera.getParameters())).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
		cam.previewing = true; // the fake holder has no Surface, so the preview never starts by itself
		View capture = cam.findViewById(R.id.capture);
		capture.performClick();
		// After the failure the capture button still has its listener, and the focus callback no
		// longer waits to take a picture, so a later tap can try again.
		assertTrue(capture.hasOnClickListeners());
		assertFalse(cam.autoFocusCallback.takePictureOnFocus);
	}

	@Test
	public void flashButtonCyclesThePreference() {
		AndroidCamera cam = startCamera("Flash");
		openSurface(cam);
		ImageView flash = (ImageView) cam.findViewById(R.id.flash_option);
		// Each click moves the stored preference on to the next value; "on" gives flash mode
		// "torch" and "off" gives "off".
		String[][] cycle = {{"on", "torch"}, {"off", "off"}};
		int[] icons = {R.drawable.flash_on, R.drawable.flash_off};
		for (int i = 0; i < 2; i++) {
			flash.performClick();
			assertEquals(cycle[i][0], cam.getSharedPreferences("Settings", 0).getString("flash", null));
			assertEquals(cycle[i][1], cam.camera.getParameters().getFlashMode());
			assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
		}
		// A stored "auto", which the clicks above never produce, also moves to "on" with the next
		// click.
		cam.getSharedPreferences("Settings", 0).edit().putString("flash", "auto").commit();
		flash.performClick();
		assertEquals("on", cam.getSharedPreferences("Settings", 0).getString("flash", null));
		assertEquals("torch", cam.camera.getParameters().getFlashMode());
		assertEquals(R.drawable.flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void previewShowsTheLastPageAndDeleteRemovesIt() throws Exception {
		AndroidCamera cam = startCamera("Reviewed");
		// Portrait 300x400 first, then landscape 500x300, so the preview can tell which page it
		// shows.
		cam.jpegCallback.onPictureTaken(jpeg(300, 400, "First"), null);
		waitForCount(cam, "1");
		long first = DocumentStore.instance.pageId;
		// The short pause lets the second capture get its own page id.
		Thread.sleep(2);
		cam.jpegCallback.onPictureTaken(jpeg(500, 300, "Second"), null);
		waitForCount(cam, "2");
		long second = DocumentStore.instance.pageId;
		pageFiles("Reviewed", second);

		cam.findViewById(R.id.img_sh).performClick();
		IntentForResult started = shadowOf(cam).getNextStartedActivityForResult();
		assertEquals(8, started.requestCode);
		// recreate makes the preview rebuild its path from DocumentStore after being torn down.
		ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, started.intent).setup().recreate().get(); // as after turning
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.actualimage)).getDrawable()).getBitmap();
		assertEquals(1920, shown.getWidth()); // the second page (300x500 after turning), not the first
		// 300x500 scaled to a width of 1920 gives a height of 3200.
		assertEquals(3200, shown.getHeight());

		preview.findViewById(R.id.preview_delete).performClick();
		assertTrue(preview.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		for (String type : new String[] {"Original", "Edited", "Thumbnail"}) {
			assertFalse(new File(DocumentStore.rootPath + "/Reviewed/" + type, "Page_" + second + ".jpg").exists());
		}
		// Only the previewed page is deleted; the first page keeps all three files.
		pageFiles("Reviewed", first);
		// The preview's result goes back to the camera, which drops the count to 1 and clears its
		// thumbnail.
		shadowOf(cam).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
		assertEquals("1", ((TextView) cam.findViewById(R.id.count_of_images)).getText().toString());
		assertNull(((BitmapDrawable) ((ImageView) cam.findViewById(R.id.img_sh)).getDrawable()).getBitmap());
	}
}
