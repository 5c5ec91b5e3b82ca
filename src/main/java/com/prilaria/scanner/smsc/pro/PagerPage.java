/*
 * Fragment that shows one image file, decoded at full size, in the activity_image_preview layout.
 */
package com.prilaria.scanner.smsc.pro;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PagerPage extends Fragment {
	ViewGroup rootView = null;
	Context mContext = null;
	String filepath = "";

	/**
	 * Path of the image shown; the arguments keep it for a page that the framework recreates.
	 */
	public PagerPage() {
	}

	PagerPage(String filepath) {
		this.filepath = filepath;
		Bundle args = new Bundle();
		args.putString("filepath", filepath);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = (ViewGroup) inflater.inflate(
				R.layout.activity_image_preview, null);
		mContext = this.rootView.getContext();
		// The path comes from the arguments rather than the field, so a page rebuilt through the
		// no-argument constructor still finds it.
		filepath = getArguments().getString("filepath");
		showImage();
		return this.rootView;
	}

	/**
	 * Decodes without sampling, so a large image takes its full pixel memory.
	 */
	private void showImage() {
		((ImageView) rootView.findViewById(R.id.actualimage))
				.setImageBitmap(BitmapFactory.decodeFile(filepath));
	}

}
