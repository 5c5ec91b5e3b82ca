/*
 * The helpers are meant to be combined in a fixed order. A test calls freshStore first, sets a
 * document name (document does this itself), then adds pages. Every page is written through the
 * store's own save path. The options menu is built and dispatched without a visible action bar.
 * openPage and pagerShows reach into the fields of the DocumentPreviewFragment in content_frame2.
 * idle and until pump Robolectric's main looper, so results posted by the activities are delivered
 * before a test checks them.
 */
package com.prilaria.scanner.smsc.pro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test data: pages drawn in memory and documents stored through the app's own DocumentStore; the
 * options menu as the action bar hands it on; the preview's pages; the main looper.
 */
public class Pages {

	/** A fresh store, as the app has it after MainActivity's start. */
	public static DocumentStore freshStore() {
		// Dropping the static instance makes getInstance build a new store, so names and ids set
		// by an earlier test are gone.
		DocumentStore.instance = null;
		return DocumentStore.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A white page with one line of large black text. */
	public static Bitmap page(int width, int height, String text) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		// For a 300 x 400 page, the text is 33.3 px high and its baseline starts at (30, 100).
		p.setTextSize(height / 12f);
		p.setAntiAlias(true);
		c.drawText(text, width / 10f, height / 4f, p);
		return b;
	}

	/** Stores the bitmap as a new page of the store's current document, as the camera does. */
	public static long addPage(DocumentStore store, Bitmap bitmap) {
		// The flag is cleared and the bitmap set before both savePage calls, so one bitmap is
		// saved as a new page into both the Original and the Edited folders.
		store.reusePageId = false;
		store.setCurrentBitmap(bitmap);
		store.savePage("Original");
		store.savePage("Edited");
		// Without the pause, two pages added back to back could get the same millisecond id.
		try {
			Thread.sleep(2); // page ids are millisecond times
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Read after savePage, so this is the id of the page just saved.
		return store.pageId;
	}

	/** A document of the given name with one page per text. */
	public static File document(DocumentStore store, String name, String... texts) {
		store.currentDocName = name;
		for (String t : texts) {
			addPage(store, page(300, 400, t));
		}
		// The folder is under rootPath and is named after the document; it is returned whether or
		// not any page was added.
		return new File(DocumentStore.rootPath, name);
	}

	public static File jpeg(File file, Bitmap bitmap) throws IOException {
		// file must have a parent folder. The result of mkdirs is not checked, so a folder that
		// cannot be made shows up as a failure of FileOutputStream.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/** The options menu as the activity builds it, with its fragments' items. */
	public static Menu menu(Activity a) {
		Menu menu = new MenuBuilder(a);
		// Going through onCreatePanelMenu lets the activity and its fragments add their items, as
		// they would for the action bar.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** The first item of that title, in submenus too, or null. */
	public static MenuItem find(Menu menu, String title) {
		// Searches depth first, a menu's items before their submenus. Titles go through
		// String.valueOf, so a null title never throws.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) return item;
			MenuItem sub = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
			if (sub != null) return sub;
		}
		return null;
	}

	/** Selects the item of that title as the action bar hands it on, then runs the main looper. */
	public static void select(Activity a, String title) {
		MenuItem item = find(menu(a), title);
		// The message is the title, so a missing item fails with its name.
		assertNotNull(title, item);
		// Dispatching on the options panel reaches onOptionsItemSelected of the activity and its
		// fragments.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** MainActivity's document preview. */
	public static DocumentPreviewFragment preview(Activity main) {
		return (DocumentPreviewFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame2);
	}

	/** Taps the row of the preview's page list, which opens that page's details and page menu. */
	public static void openPage(Activity main, int row) {
		ListView list = (ListView) preview(main).rootView.findViewById(R.id.page_list_edit);
		// Uses a newly inflated row as the clicked view, at position row with id 0.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		idle();
		assertEquals(View.VISIBLE, preview(main).detailsLayout.getVisibility());
	}

	/** The bitmaps the preview's pager shows now. */
	public static List<Bitmap> pagerShows(Activity main) {
		List<Bitmap> shown = new ArrayList<Bitmap>();
		ViewGroup pager = preview(main).pager;
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView iv = (ImageView) pager.getChildAt(i).findViewById(R.id.docimg);
			// Pages whose image is not a BitmapDrawable yet are skipped, so the list can be
			// shorter than the pager's child count.
			if (iv.getDrawable() instanceof BitmapDrawable) shown.add(((BitmapDrawable) iv.getDrawable()).getBitmap());
		}
		return shown;
	}

	/** Runs the main looper, with what it has posted for the next 50 ms. */
	public static void idle() {
		// Advances Robolectric's clock by 50 ms and runs every main-looper task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Waits (60 s at most) for background work, running the main looper meanwhile. */
	public static void until(BooleanSupplier done) {
		// The limit is wall-clock time. Each round runs 50 ms of looper time and sleeps 20 ms for
		// real.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			idle();
			// The condition is checked after idle, so results posted by background work are
			// delivered first.
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
