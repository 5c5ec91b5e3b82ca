/*
 * Pages through a document's edited page files, one PagerPage fragment per file. fetchPageToEdit
 * lists the files in the current document's Edited folder under DocumentStore.rootPath and sorts
 * them by the number after the last underscore in each name. The adapter then maps each pager
 * position to the file at that index.
 */
package com.prilaria.scanner.smsc.pro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ViewPagerActivity extends BaseActivity {

	ArrayList<SortedPage> filelist_edit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);
		ViewPager viewpager = (ViewPager) findViewById(R.id.viwpager);
		// This must run before setAdapter, because getCount and getItem read filelist_edit and
		// would fail while it is still null.
		fetchPageToEdit();
		viewpager.setAdapter(new FragmentPagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return filelist_edit.size();
			}

			@Override
			public Fragment getItem(int position) {
				return new PagerPage(
						filelist_edit.get(position).file.getAbsolutePath());
			}

		});

	}

	public void fetchPageToEdit() {
		DocumentStore documentStore = DocumentStore.getInstance(this);
		File docfile = new File(DocumentStore.rootPath + "/" + documentStore.currentDocName
				+ "/Edited/");
		Log.e("", "docfile docfile.getAbsolutePath()" + docfile.getAbsolutePath());
		File[] files = docfile.listFiles();
		filelist_edit = new ArrayList<SortedPage>();
		// listFiles returns null when the folder is missing or cannot be read. The list then stays
		// empty and the pager shows no pages.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				SortedPage sf = new SortedPage(files[i]);
				filelist_edit.add(sf);
			}
			// Sorting by pageId instead of by name puts "p_9.jpg" before "p_10.jpg", an order that
			// a string sort would reverse.
			Collections.sort(filelist_edit);
		}
	}

	class SortedPage implements Comparable {

		public File file;
		public boolean isExpanded = false;
		public long pageId;

		public SortedPage(File file) {
			this.file = file;
			String filename = file.getName();
			int lastdot = filename.lastIndexOf('.');
			int lastus = filename.lastIndexOf('_');
			// Names must end in _<number>.<ext>, for example "page_1700.jpg" gives pageId = 1700;
			// otherwise substring or parseLong throws.
			pageId = Long.parseLong(filename.substring(lastus + 1, lastdot));

		}

		@Override
		public int compareTo(Object o) {
			long u = ((SortedPage) o).pageId;
			// Sorts ascending by pageId. It compares instead of subtracting, so large long values
			// cannot overflow an int result.
			return pageId < u ? -1 : pageId == u ? 0 : 1;
		}
	}
}
