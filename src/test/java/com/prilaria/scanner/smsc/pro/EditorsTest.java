/*
 * Drives each page editor end to end under Robolectric: a one-page document is stored,
 * MainActivity's preview opens it and a menu tool is picked, the captured start intent builds the
 * editor, and once the editor finishes, its result intent is handed back to the paused main
 * screen. The saved Edited JPEG is then decoded and checked by luminance, colour and size. The
 * store, the main controller and the sent intent are shared: pick() sets them, then editor() and
 * closed() read them, so the three must run in that order. AsyncTask work is queued rather than
 * run, so settle() must follow any step that starts background work.
 */
package com.prilaria.scanner.smsc.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr.TouchImage;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The page editors as the preview's page menu starts them: the page is the only one of "Doc", opened
 * in MainActivity's preview; the tool is picked from the menu, the editor is built from the intent
 * the preview sends and its result goes back the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
	/**
	 * Runnables handed to the AsyncTask executor wait here, and settle() runs them one per round,
	 * so background work runs only when a test asks for it.
	 */
	private final ArrayDeque<Runnable> background = new ArrayDeque<>();
	private DocumentStore store;
	private ActivityController<MainActivity> main;
	/**
	 * The intent the preview used to start the editor; editor() builds the screen from it and
	 * closed() answers the same request with it.
	 */
	private Intent sent;

	@Before
	public void setUp() {
		store = Pages.freshStore();
		store.currentDocName = "Doc";
		// The field is static, so it is cleared to keep a value left by another test from reaching
		// this one.
		MainActivity.removeAdHandler = null;
		// AsyncTask work is queued and run by settle(), after the screen is laid out.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	/** Stores the bitmap as the page, opens it in the preview and picks the tool; returns the page's Edited file. */
	private File pick(Bitmap bitmap, String tool) {
		long id = Pages.addPage(store, bitmap);
		// setup() runs the full create-start-resume sequence; settle() then lets queued work
		// finish before the page is opened in the preview.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		Pages.openPage(main.get(), 0);
		Pages.select(main.get(), tool);
		// Kept so closed() can deliver the editor's result against this exact request.
		sent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// The main screen goes to the background while the editor is in front, just as on a
		// device; closed() resumes it.
		main.pause();
		// The saved page is found by its id, e.g. id 7 gives rootPath + "/Doc/Edited/Page_7.jpg".
		return new File(DocumentStore.rootPath + "/Doc/Edited/Page_" + id + ".jpg");
	}

	/** The editor the preview started. */
	private <T extends Activity> T editor(Class<T> screen) {
		// Fails early if the tool started a different screen than the test expects.
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, sent).setup().get();
	}

	/** The editor closed with RESULT_OK; its result goes back and the main screen resumes. */
	private void closed(Activity editor) {
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// Delivers the result to MainActivity's onActivityResult under the original request, as if
		// the editor had returned normally.
		shadowOf(main.get()).receiveResult(sent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		main.resume();
		settle();
	}

	/** Runs queued background work and the main looper (delayed posts too) until both are quiet. */
	private void settle() {
		// At most 20 rounds. Each round advances the main looper clock by one second so delayed
		// posts run, then runs one queued task, which may post or queue more. It returns on the
		// first round that finds the queue empty.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Runnable r = background.poll();
			if (r == null) {
				return;
			}
			r.run();
		}
		fail("background work did not settle");
	}

	private static Bitmap blank(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static Paint fill(int color) {
		Paint p = new Paint();
		p.setColor(color);
		return p;
	}

	/**
	 * The plain average of the RGB channels, 0..255; e.g. 0xFF606060 gives 96 and pure red gives
	 * 85.
	 */
	private static int lum(int c) {
		return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
	}

	private static boolean grey(int c) {
		// Every channel within 3 of its neighbour; pure red (255,0,0) fails and (96,96,96) passes.
		return Math.abs(Color.red(c) - Color.green(c)) <= 3 && Math.abs(Color.green(c) - Color.blue(c)) <= 3;
	}

	private static void tapLabel(Activity a, String label) {
		ArrayList<View> found = new ArrayList<>();
		// Searches only under R.id.crop_apply and clicks the first view whose text contains the
		// label; if none matches, get(0) throws and the test fails.
		a.findViewById(R.id.crop_apply).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Selects the screen's own "DONE" options item. */
	private void done(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		// The menu is built here rather than taken from the framework, and the first item must be
		// DONE before it is selected.
		a.onCreateOptionsMenu(menu);
		assertEquals("DONE", menu.getItem(0).getTitle().toString());
		a.onOptionsItemSelected(menu.getItem(0));
		settle();
	}

	/** Bitmap pixel to view point through the view's image matrix (fitCenter). */
	private static float[] onView(ImageView v, float x, float y) {
		float[] p = { x, y };
		// Converts a bitmap pixel to view coordinates, which is the space that touch events and
		// TouchImage's corner points use.
		v.getImageMatrix().mapPoints(p);
		return p;
	}

	private static void touch(View v, int action, float[] p) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and no meta keys are held.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0], p[1], 0));
	}

	/** A white page with a 10 px dark grey stroke at x 100..110. */
	private static Bitmap greyStrokePage() {
		Bitmap b = blank(300, 400, Color.WHITE);
		new Canvas(b).drawRect(100, 100, 110, 300, fill(0xFF606060));
		return b;
	}

	@Test
	public void enhanceBlackAndWhiteIsSavedAsTheEditedPage() {
		File edited = pick(greyStrokePage(), "Enhance");
		EffectOnImage a = editor(EffectOnImage.class);
		// Opened as "Enhance", the effect screen hides its bottom navigation and offers effects as
		// labelled buttons instead.
		assertEquals(View.GONE, a.findViewById(R.id.BottomNavigation).getVisibility());
		tapLabel(a, "Black&White");
		settle();
		done(a);
		closed(a);
		Bitmap saved = BitmapFactory.decodeFile(edited.getPath());
		// x 105 lies inside the stroke (100..110) and must become near black. x 200 is background,
		// and x 113 is 3 px past the stroke, so both must stay near white, which shows the edge is
		// not smeared.
		assertTrue(lum(saved.getPixel(105, 200)) < 40);
		assertTrue(lum(saved.getPixel(200, 200)) > 215);
		assertTrue(lum(saved.getPixel(113, 200)) > 215);
		// The Edited folder holds a single file, so saving replaced the page instead of adding
		// another.
		assertEquals(1, edited.getParentFile().list().length);
	}

	@Test
	public void reEditGrayScaleGivesGreyPixels() {
		Bitmap page = blank(300, 400, Color.RED);
		// Left half pure red and right half pure green: both average 85, so the two grey levels
		// can differ only if the conversion weights channels unequally.
		new Canvas(page).drawRect(150, 0, 300, 400, fill(Color.GREEN));
		pick(page, "ReEdit");
		EffectOnImage a = editor(EffectOnImage.class);
		tapLabel(a, "GrayScale");
		settle();
		// Read from the editor's image view, not from disk, since this test never saves.
		Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.actualimage)).getDrawable()).getBitmap();
		assertTrue(grey(shown.getPixel(50, 200)) && grey(shown.getPixel(250, 200)));
		assertTrue(lum(shown.getPixel(50, 200)) != lum(shown.getPixel(250, 200)));
	}

	@Test
	public void effectNBottomNavigationSelectionRunsTheEffectAndSaves() {
		long id = Pages.addPage(store, blank(300, 400, Color.RED)); // nothing in the app starts EffectOnImageN
		File edited = new File(DocumentStore.rootPath + "/Doc/Edited/Page_" + id + ".jpg");
		// Built with no intent at all; settle() then runs the work it queued while loading.
		EffectOnImageN a = Robolectric.buildActivity(EffectOnImageN.class).setup().get();
		settle();
		BottomNavigation nav = (BottomNavigation) a.findViewById(R.id.BottomNavigation);
		nav.setSelectedIndex(2, false); // Gray, "None" being selected
		settle();
		done(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Bitmap saved = BitmapFactory.decodeFile(edited.getPath());
		// x 150 of the all-red page must come out with equal channels.
		assertTrue(grey(saved.getPixel(150, 200)));
	}

	@Test
	public void perspectiveCropFindsThePageAndWarpsIt() {
		// A white quadrilateral on black, so the page outline has strong edges for corner
		// detection.
		Bitmap photo = blank(400, 600, Color.BLACK);
		Path quad = new Path();
		float[][] corners = { { 90, 100 }, { 40, 520 }, { 360, 550 }, { 320, 60 } }; // tl, bl, br, tr
		quad.moveTo(corners[0][0], corners[0][1]);
		for (int i = 1; i < 4; i++) {
			quad.lineTo(corners[i][0], corners[i][1]);
		}
		quad.close();
		new Canvas(photo).drawPath(quad, fill(Color.WHITE));
		File edited = pick(photo, "Crop");
		PerspectiveCrop a = editor(PerspectiveCrop.class);
		settle();
		TouchImage t = (TouchImage) a.findViewById(R.id.touchImage);
		ImageView shown = (ImageView) a.findViewById(R.id.actualimage);
		TouchImage.Point[] found = { t.point1, t.point2, t.point3, t.point4 };
		for (int i = 0; i < 4; i++) {
			float[] want = onView(shown, corners[i][0], corners[i][1]);
			// Each detected corner must lie within 12 view pixels of the drawn one, in the same
			// tl, bl, br, tr order.
			assertTrue("corner " + i, Math.hypot(want[0] - found[i].x, want[1] - found[i].y) < 12);
		}
		a.findViewById(R.id.apply_crop).performClick();
		settle();
		closed(a);
		Bitmap saved = BitmapFactory.decodeFile(edited.getPath());
		// Counts pixels brighter than 200; after the warp almost all of them should be page rather
		// than background.
		int light = 0;
		for (int y = 0; y < saved.getHeight(); y++) {
			for (int x = 0; x < saved.getWidth(); x++) {
				light += lum(saved.getPixel(x, y)) > 200 ? 1 : 0;
			}
		}
		assertTrue(light > 0.95 * saved.getWidth() * saved.getHeight()); // the black border is gone
		assertEquals(320, saved.getWidth(), 32); // the page's bounding box, 320x490
		assertEquals(490, saved.getHeight(), 49);
		// The crop path leaves the store's saveOnFinish flag unset.
		assertFalse(store.saveOnFinish);
	}

	@Test
	public void rotateLeftIsSavedUnderThePageIdAndShown() {
		Bitmap page = blank(60, 40, Color.WHITE);
		// The mark covers x 0..20 and y 0..10, so its new position reveals the direction of
		// rotation.
		new Canvas(page).drawRect(0, 0, 20, 10, fill(Color.RED)); // top-left mark
		File edited = pick(page, "Rotate");
		Rotate a = editor(Rotate.class);
		a.findViewById(R.id.rotate_left).performClick();
		settle();
		a.findViewById(R.id.rotate_next).performClick();
		settle();
		closed(a);
		assertFalse(store.saveOnFinish);
		assertEquals(1, edited.getParentFile().list().length);
		Bitmap saved = BitmapFactory.decodeFile(edited.getPath());
		// A left turn maps (x, y) to (y, 59 - x) on the 60x40 page, giving 40x60. The mark moves
		// to x 0..10 and y 40..59, so (5, 55) is red and (5, 5) is white.
		assertEquals(40, saved.getWidth());
		assertEquals(60, saved.getHeight());
		assertTrue(Color.red(saved.getPixel(5, 55)) > 200 && Color.green(saved.getPixel(5, 55)) < 60); // now bottom-left
		assertTrue(lum(saved.getPixel(5, 5)) > 220);
		// Waits until the preview's pager shows a page already rotated to width 40.
		Pages.until(() -> !Pages.pagerShows(main.get()).isEmpty() && Pages.pagerShows(main.get()).get(0).getWidth() == 40);
	}

	/** Draws one horizontal stroke across y 500 of a white page with a black bar at x 200..220. */
	private Bitmap paintStroke(String tool) {
		Bitmap page = blank(480, 640, Color.WHITE);
		new Canvas(page).drawRect(200, 480, 220, 520, fill(Color.BLACK));
		File edited = pick(page, tool);
		FingerPaint a = editor(FingerPaint.class);
		ImageView v = (ImageView) a.findViewById(R.id.drawimg);
		// A down and a move at x 100, then a move to x 380: the stroke runs along y 500 and
		// crosses the bar at x 200..220.
		touch(v, MotionEvent.ACTION_DOWN, onView(v, 100, 500));
		touch(v, MotionEvent.ACTION_MOVE, onView(v, 100, 500));
		touch(v, MotionEvent.ACTION_MOVE, onView(v, 380, 500));
		touch(v, MotionEvent.ACTION_UP, onView(v, 380, 500));
		a.findViewById(R.id.apply).performClick();
		settle();
		closed(a);
		return BitmapFactory.decodeFile(edited.getPath());
	}

	/** The most blue pixel of column x near the stroke (touch mapping may shift it a pixel or two). */
	private static int bluest(Bitmap b, int x) {
		// Scans rows 494..506 and keeps the pixel whose blue most exceeds its red.
		int best = b.getPixel(x, 494);
		for (int y = 495; y <= 506; y++) {
			int c = b.getPixel(x, y);
			best = Color.blue(c) - Color.red(c) > Color.blue(best) - Color.red(best) ? c : best;
		}
		return best;
	}

	@Test
	public void fingerPaintStrokeIsSavedAsTheEditedPage() {
		Bitmap saved = paintStroke("Draw");
		int stroke = bluest(saved, 150);
		assertTrue(Color.blue(stroke) - Color.red(stroke) > 100); // the default colour 0xFF449DEF
		assertTrue(Color.blue(bluest(saved, 210)) > 150); // opaque over the black bar
		// 60 px below the stroke the page is untouched.
		assertTrue(lum(saved.getPixel(150, 560)) > 240);
	}

	@Test
	public void highlightStrokeIsTranslucent() {
		Bitmap saved = paintStroke("Text Highlight");
		int tint = saved.getPixel(150, 500);
		// Red between 150 and 235 with blue above 230 means blue laid partly over white, not
		// opaque paint.
		assertTrue(Color.red(tint) > 150 && Color.red(tint) < 235 && Color.blue(tint) > 230);
		assertTrue(lum(saved.getPixel(210, 500)) < 80); // the bar shows through
	}

	@Test
	public void addCaptionDrawsTheTypedTextAndThePreviewShowsIt() {
		File edited = pick(blank(480, 640, Color.WHITE), "Add Caption");
		AddCaption a = editor(AddCaption.class);
		((EditText) a.findViewById(R.id.edittxt)).setText("CAPTION HERE");
		ImageView v = (ImageView) a.findViewById(R.id.edit_img);
		// A tap at bitmap point (60, 400) places the caption there.
		touch(v, MotionEvent.ACTION_DOWN, onView(v, 60, 400));
		touch(v, MotionEvent.ACTION_UP, onView(v, 60, 400));
		a.findViewById(R.id.apply).performClick();
		settle();
		closed(a);
		Bitmap saved = BitmapFactory.decodeFile(edited.getPath());
		int elsewhere = 0;
		// y - 200 samples rows 170..204, a band as tall as the caption's band but 200 px above it,
		// which must stay white.
		for (int y = 370; y < 405; y++) {
			for (int x = 0; x < 480; x++) {
				elsewhere += lum(saved.getPixel(x, y - 200)) < 230 ? 1 : 0;
			}
		}
		assertTrue("caption pixels " + inked(saved, 370, 405), inked(saved, 370, 405) > 100);
		assertEquals(0, elsewhere);
		// The preview must pick up the new caption after the editor closes.
		Pages.until(() -> !Pages.pagerShows(main.get()).isEmpty() && inked(Pages.pagerShows(main.get()).get(0), 370, 405) > 100);
	}

	@Test
	public void addCaptionWithoutAnImageCloses() {
		// Started with no extras, the caption screen has no image to load and finishes at once.
		assertTrue(Robolectric.buildActivity(AddCaption.class).setup().get().isFinishing());
	}

	/** Pixels of rows y0..y1 in the caption's blue. */
	private static int inked(Bitmap b, int y0, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				// Blue must exceed red by more than 80; white and black both give 0.
				n += Color.blue(b.getPixel(x, y)) - Color.red(b.getPixel(x, y)) > 80 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void drawEditImgToolsSwitchMode() {
		long id = Pages.addPage(store, blank(120, 160, Color.WHITE)); // nothing in the app starts DrawEditImg
		// The path points at the page's Edited file, and the option starts the screen in draw
		// mode.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawEditImg.class)
				.putExtra("image-path", DocumentStore.rootPath + "/Doc/Edited/Page_" + id + ".jpg").putExtra("option", "draw");
		DrawEditImg a = Robolectric.buildActivity(DrawEditImg.class, intent).setup().get();
		// The loaded image keeps the page's width of 120.
		assertEquals(120, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.edit_img)).getDrawable()).getBitmap().getWidth());
		View highlight = a.findViewById(R.id.highlight), draw = a.findViewById(R.id.draw), text = a.findViewById(R.id.add_text);
		draw.performClick();
		// Tags record selection: at most one tool is "clk", and clicking the selected tool again
		// clears it to "noclk".
		assertEquals("clk", draw.getTag());
		highlight.performClick();
		assertEquals("clk", highlight.getTag());
		assertEquals("noclk", draw.getTag());
		assertEquals("noclk", text.getTag());
		highlight.performClick();
		assertEquals("noclk", highlight.getTag());
	}
}
