/*
 * Robolectric tests of the document preview inside MainActivity. setUp stores three pages of
 * "Scan" directly through DocumentStore, and start launches MainActivity and runs the looper until
 * the inbox has opened the preview. The tests drive the menus, dialogs, the drag-sort list and the
 * toggle between list and HTML. They check the resulting files, PDFs, titles and list rows.
 * ImageLoader is a process-wide singleton, so it is destroyed before and after each test.
 */
package com.prilaria.scanner.smsc.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.webkit.WebView;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The document screen as MainActivity hosts it: the inbox opens the newest document's preview in
 * content_frame2. "Scan" holds pages 9 (300x400), 10 (400x200) and 100 (200x600), stored out of
 * id order.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentPreviewTest {
	DocumentStore store;
	MainActivity activity;

	@Before
	public void setUp() {
		store = Pages.freshStore();
		MainActivity.removeAdHandler = null;
		Global.globalObj = null;
		// Also destroys any ImageLoader left over from an earlier test, before this test's pages
		// are stored.
		tearDown();
		// Stored in the order 100, 9, 10 so the tests can show that the list sorts by id.
		put("Scan", 100, 200, 600);
		put("Scan", 9, 300, 400);
		put("Scan", 10, 400, 200);
	}

	@After
	public void tearDown() {
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
	}

	@Test
	public void listsPagesInIdOrderAndPagerShowsPageThroughImageLoader() {
		start();
		assertEquals(3, rows());
		// Expected widths in id order 9, 10, 100.
		int[] widths = {300, 400, 100}; // thumbnails: page 100 is sampled by 2
		for (int i = 0; i < 3; i++) {
			assertEquals(widths[i], thumb(i).getWidth());
		}
		// Row 1 is page 10, which is why the title reads "2/3" and the pager shows a 400x200
		// image.
		Pages.openPage(activity, 1);
		assertEquals("2/3", activity.getSupportActionBar().getTitle());
		Pages.until(() -> pagerShows(400, 200));
	}

	@Test
	public void saveAsPdfWritesPagesInOrder() throws Exception {
		start();
		Pages.select(activity, "Save as PDF");
		// Saving finishes with a toast that starts with "saved as", so the test waits for it.
		Pages.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("saved as"));
		File[] pdfs = new File(Environment.getExternalStorageDirectory(), "SmartScan").listFiles();
		// The SmartScan folder holds only the new PDF, named after the document.
		assertEquals(1, pdfs.length);
		assertEquals("Scan.pdf", pdfs[0].getName());
		PdfReader reader = new PdfReader(pdfs[0].getPath());
		assertEquals(3, reader.getNumberOfPages());
		final List<float[]> images = new ArrayList<float[]>(); // pixel width, drawn width, drawn height
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		for (int p = 1; p <= 3; p++) {
			parser.processContent(p, new RenderListener() {
				public void beginTextBlock() {}
				public void renderText(TextRenderInfo info) {}
				public void endTextBlock() {}
				public void renderImage(ImageRenderInfo info) {
					try {
						images.add(new float[] {info.getImage().getDictionary().getAsNumber(PdfName.WIDTH).intValue(),
								info.getImageCTM().get(0), info.getImageCTM().get(4)});
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			// Each page adds exactly one image to the list.
			assertEquals(p, images.size());
		}
		assertEquals(300, images.get(0)[0], 0);
		assertEquals(400, images.get(1)[0], 0);
		assertEquals(200, images.get(2)[0], 0);
		// A4 is 595x842 points; 300x400 fitted to the width is 595x793, which fits the height.
		assertEquals(595, images.get(0)[1], 1); // fitted to the A4 width
		// Page 100 is 200x600; fitted to the width it would be 1785 points tall, so it is fitted
		// to the height instead, about 281x842.
		assertEquals(842, images.get(2)[2], 1); // too tall: fitted to the A4 height
		reader.close();
	}

	@Test
	public void pdfOfAnUnreadablePageIsNotReportedSaved() throws Exception {
		start();
		// Page 10's edited file is replaced with bytes that are not an image, so that page cannot
		// be decoded while the PDF is built.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(DocumentStore.rootPath, "Scan/Edited/Page_10.jpg"))) {
			out.write("not an image".getBytes());
		}
		Pages.select(activity, "Save as PDF");
		Pages.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("PDF not saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameThroughTitleRenamesFolderAndRefusesEmptyName() {
		start();
		TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title_str);
		// The title shows the document name in upper case with a space on each side.
		assertEquals(" SCAN ", title.getText().toString());
		// A name made only of spaces is refused and the folder stays.
		rename(title, "   ");
		assertEquals("empty string not allowed", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(DocumentStore.rootPath, "Scan").isDirectory());

		put("Other", 1, 300, 400); // a rename onto another document's name fails and keeps the name
		// put switched currentDocName to "Other", so it is set back before renaming "Scan".
		store.currentDocName = "Scan";
		Pages.select(activity, "Rename");
		renameTo("Other");
		assertEquals("Scan", store.currentDocName);
		assertEquals(" SCAN ", title.getText().toString());

		// A new name that is free moves the folder with all three pages, and the title shows the
		// name as typed.
		rename(title, "Receipts");
		assertFalse(new File(DocumentStore.rootPath, "Scan").exists());
		assertEquals(3, new File(DocumentStore.rootPath, "Receipts/Edited").list().length);
		assertEquals("Receipts", title.getText().toString());
		View toggle = activity.getSupportActionBar().getCustomView().findViewById(R.id.show_option);
		toggle.performClick();
		// Going to HTML and back reloads the list, which must now read from the renamed folder.
		toggle.performClick(); // back to the list, read from the renamed folder
		assertEquals(3, rows());
	}

	@Test
	public void showOptionTogglesBetweenListAndHtml() {
		start();
		View toggle = activity.getSupportActionBar().getCustomView().findViewById(R.id.show_option);
		WebView web = (WebView) Pages.preview(activity).rootView.findViewById(R.id.WebView);
		// The tag "read" marks list mode, where the HTML view is hidden.
		assertEquals("read", toggle.getTag());
		toggle.performClick();
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.INVISIBLE, list().getVisibility());
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		int p9 = html.indexOf("Page_9.jpg"), p10 = html.indexOf("Page_10.jpg"), p100 = html.indexOf("Page_100.jpg");
		// The HTML refers to the pages in id order, whatever order they were stored in.
		assertTrue(html, p9 > 0 && p9 < p10 && p10 < p100);
		toggle.performClick();
		assertEquals("read", toggle.getTag());
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, list().getVisibility());
	}

	@Test
	public void dropMovesPageAndSwapsFiles() {
		start();
		// The drop listener is private, so reflection reads it to simulate a drag.
		DragSortListView.DropListener drop = ReflectionHelpers.getField(list(), "mDropListener");
		// Moves row 0 (page 9) to row 2; the rows then show pages 10, 100 and 9.
		drop.drop(0, 2);
		Pages.until(() -> thumb(0).getWidth() == 400);
		assertEquals(100, thumb(1).getWidth());
		assertEquals(300, thumb(2).getWidth());
		// The ids stay in place while the pictures move: Original/Page_9 now holds the 400x200
		// picture, and Edited/Page_100 holds the 300-wide one.
		assertEquals(200, size("Original", 9)[1]); // page 10's picture now under the first id
		assertEquals(300, size("Edited", 100)[0]);
	}

	@Test
	public void deleteLastPageThenPageThenDocument() {
		put("Memo", 5, 300, 400);
		// "Scan" is dated one hour back so "Memo" is the newest and opens first.
		new File(DocumentStore.rootPath, "Scan").setLastModified(System.currentTimeMillis() - 3600000);
		start();
		assertEquals(1, rows());
		Pages.openPage(activity, 0);
		Pages.select(activity, "DeletePage"); // its last page: the document goes, the inbox opens the next one
		assertFalse(new File(DocumentStore.rootPath, "Memo").exists());
		assertEquals("Scan", store.currentDocName);
		assertEquals(1, inbox().getCount());
		assertEquals(3, rows());
		// The inbox frame stays visible after the document is deleted.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.content_frame1).getVisibility());

		Pages.openPage(activity, 1);
		// Row 1 is page 10; pages 9 and 100 remain, and the title becomes "1/2".
		Pages.select(activity, "DeletePage");
		assertEquals(2, rows());
		assertEquals("1/2", activity.getSupportActionBar().getTitle());
		for (String kind : new String[] {"Original", "Edited", "Thumbnail"}) {
			assertFalse(kind, new File(DocumentStore.rootPath, "Scan/" + kind + "/Page_10.jpg").exists());
			assertTrue(kind, new File(DocumentStore.rootPath, "Scan/" + kind + "/Page_9.jpg").exists());
		}
		// Back to the document level, where "Delete" is offered; the page menu has no such item.
		back();
		Pages.select(activity, "Delete");
		// The document is deleted only after the dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Pages.idle();
		assertFalse(new File(DocumentStore.rootPath, "Scan").exists());
		assertEquals(0, inbox().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_items).getVisibility());
		// With no documents left, the empty notice shows and the preview frame is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.content_frame2).getVisibility());
	}

	@Test
	public void pageMenuListsThePageToolsAndReplaceOpensTheCamera() {
		start();
		Pages.openPage(activity, 1);
		Menu menu = Pages.menu(activity);
		Menu moreMenu = Pages.find(menu, "more").getSubMenu();
		List<String> more = new ArrayList<String>();
		for (int i = 0; i < moreMenu.size(); i++) {
			more.add(moreMenu.getItem(i).getTitle().toString());
		}
		assertEquals(Arrays.asList("Replace", "Crop", "Rotate", "Revert", "Enhance", "Draw", "Text Highlight", "Add Caption", "DeletePage"), more);
		assertNull(Pages.find(menu, "Delete"));

		Pages.select(activity, "Replace");
		assertEquals(AndroidCamera.class.getName(), nextStarted().getComponent().getClassName());
		// Replace marks the open page, page 10, to be reused, so the camera's next save overwrites
		// it rather than adding a page.
		assertTrue(store.reusePageId);
		assertEquals(10, store.pageId);
	}

	@Test
	public void revertRestoresOriginalAsEdited() throws Exception {
		// The original is read before the edited copy is replaced, for the pixel comparison below.
		Bitmap original = BitmapFactory.decodeFile(new File(DocumentStore.rootPath, "Scan/Original/Page_10.jpg").getPath());
		// A small 120x90 edited image, so a revert to 400x200 is easy to see.
		Pages.jpeg(new File(DocumentStore.rootPath, "Scan/Edited/Page_10.jpg"), Pages.page(120, 90, "edited"));
		start();
		Pages.openPage(activity, 1);
		Pages.select(activity, "Revert");
		Intent intent = nextStarted();
		assertEquals(Revert.class.getName(), intent.getComponent().getClassName());
		// Revert has put the original bitmap in the store before the Revert screen is built.
		assertEquals(400, store.getCurrentBitmap().getWidth());
		Revert revert = Robolectric.buildActivity(Revert.class, intent).setup().get();
		revert.findViewById(R.id.revert_ok).performClick();
		// Only the result code goes back to MainActivity; there is no result intent.
		shadowOf(activity).receiveResult(intent, shadowOf(revert).getResultCode(), null);
		Pages.idle();
		Bitmap edited = BitmapFactory.decodeFile(new File(DocumentStore.rootPath, "Scan/Edited/Page_10.jpg").getPath());
		assertEquals(400, edited.getWidth());
		assertEquals(200, edited.getHeight());
		int diff = 0;
		// Every seventh pixel is compared in its lowest 8 bits (the blue channel), and the
		// tolerance allows for JPEG re-encoding.
		for (int x = 0; x < 400; x += 7) {
			for (int y = 0; y < 200; y += 7) {
				diff = Math.max(diff, Math.abs((edited.getPixel(x, y) & 0xff) - (original.getPixel(x, y) & 0xff)));
			}
		}
		assertTrue("pixel difference " + diff, diff < 40);
	}

	// ---- helpers ----

	/** Stores a page with the given id, as the camera's Original and Edited saves do. */
	private void put(String doc, long id, int w, int h) {
		store.currentDocName = doc;
		// With reusePageId set, savePage stores under the pageId given here instead of a new one.
		store.reusePageId = true;
		store.pageId = id;
		store.setCurrentBitmap(Pages.page(w, h, "Page " + id));
		store.savePage("Original");
		// Original first, then Edited, both from the same bitmap.
		store.savePage("Edited");
	}

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs pending main-looper tasks so the inbox has opened the newest document's preview
		// before the test goes on.
		Pages.idle();
	}

	private ListAdapter inbox() {
		return ((android.widget.ListView) activity.findViewById(R.id.listView1)).getAdapter();
	}

	private DragSortListView list() {
		return (DragSortListView) Pages.preview(activity).rootView.findViewById(R.id.page_list_edit);
	}

	private int rows() {
		return list().getAdapter().getCount();
	}

	private Bitmap thumb(int row) {
		// A new row view from the adapter each call (no view to reuse), so it shows the current
		// data.
		View v = list().getAdapter().getView(row, null, list());
		return ((BitmapDrawable) ((ImageView) v.findViewById(R.id.docimg)).getDrawable()).getBitmap();
	}

	private void back() {
		// A hand-built home item sent through onMenuItemSelected acts like the action bar's up
		// button.
		MenuItem home = new MenuBuilder(activity).add(0, android.R.id.home, 0, "home");
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
		Pages.idle();
	}

	private boolean pagerShows(int w, int h) {
		for (Bitmap b : Pages.pagerShows(activity)) {
			if (b.getWidth() == w && b.getHeight() == h) return true;
		}
		return false;
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private void rename(TextView title, String name) {
		title.performClick();
		renameTo(name);
	}

	/** Types the name into the open Rename dialog and presses Ok. */
	private void renameTo(String name) {
		// The dialog's content view has the EditText as its first child.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Pages.idle();
	}

	private static int[] size(String kind, long id) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is decoded, which gives the size without loading the pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(DocumentStore.rootPath, "Scan/" + kind + "/Page_" + id + ".jpg").getPath(), o);
		return new int[] {o.outWidth, o.outHeight};
	}

}
