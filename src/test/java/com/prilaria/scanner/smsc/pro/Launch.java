/*
 * Stores the pages through the DocumentStore singleton before MainActivity is built, so they are
 * already on disk when the activity starts. The activity is then built and the main looper
 * drained. Only after that are the title and the list rows read, and only then is the decor view
 * drawn to a PNG. Output goes to standard output, plus the one image file.
 */
package com.prilaria.scanner.smsc.pro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: `mvn -q test -Dtest=Launch [-Dpages=/folder/of/jpegs]`.
 * Seeds a document (the given JPEGs, or one drawn page), starts MainActivity through its launcher
 * intent, prints what the first screen shows and draws it to target/launch.png. It runs on a
 * tablet-sized landscape screen, where the inbox and the preview have room side by side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class Launch {

	@Test
	public void start() throws Exception {
		DocumentStore store = DocumentStore.getInstance(RuntimeEnvironment.getApplication());
		// The name must be set before addPage, because addPage saves into the store's current
		// document.
		store.currentDocName = "My Pages";
		String pages = System.getProperty("pages");
		// listFiles gives null when the folder is missing or is not a directory, and that case
		// falls back to the drawn page. Names are lowercased first, so "P1.JPG" matches as
		// "p1.jpg".
		File[] jpegs = pages == null ? null : new File(pages).listFiles((d, n) -> n.toLowerCase().matches(".*\\.jpe?g"));
		if (jpegs != null && jpegs.length > 0) {
			// Files are sorted by path text, so "10.jpg" comes before "2.jpg". Each page is added
			// in that order and gets a later id than the one before.
			java.util.Arrays.sort(jpegs);
			for (File f : jpegs) {
				Pages.addPage(store, BitmapFactory.decodeFile(f.getPath()));
			}
		} else {
			Pages.addPage(store, Pages.page(600, 800, "A scanned page"));
		}

		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Runs work posted during setup, so the list adapter is filled before it is read.
		ShadowLooper.idleMainLooper();

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		// getView with a null convertView inflates a fresh row for every index, so rows that would
		// be off screen are printed too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.docname)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.date)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.no_of_pages)).getText());
		}
		if (list.getAdapter().getCount() == 0) {
			System.out.println("No documents");
		}

		View root = activity.getWindow().getDecorView();
		// The size comes from the w1280dp-h800dp layout. createBitmap throws if the decor view has
		// a width or height of 0.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// This is a relative path, resolved against the working directory. FileOutputStream does
		// not create the target folder.
		File out = new File("target/launch.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screen drawn to " + out.getAbsolutePath());
	}
}
