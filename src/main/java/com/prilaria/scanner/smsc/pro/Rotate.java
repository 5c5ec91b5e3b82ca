/*
 * Lets the user turn the current document page in quarter turns and then save it. Each rotation
 * runs in a RotateImage task that replaces the bitmap in the shared DocumentStore, and the view
 * reloads the bitmap from there afterwards. Saving runs in a SaveImage task that writes the page
 * and finishes with RESULT_OK. Both tasks show the effectsdialog overlay while they run.
 */
package com.prilaria.scanner.smsc.pro;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rotates the bitmap held by DocumentStore in quarter turns, showing a wait overlay while each background
 * task runs.
 */
public class Rotate extends BaseActivity {

	ImageView im = null;

	LinearLayout effectDialog = null;
	TextView effecttextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rotate);

		im = (ImageView) findViewById(R.id.actualimage);
		Bitmap mBitmap = DocumentStore.getInstance(getApplicationContext()).getCurrentBitmap();
		im.setImageBitmap(mBitmap);

		effectDialog = (LinearLayout) findViewById(R.id.effectsdialog);
		effecttextView = (TextView) findViewById(R.id.effecttext);
		// The overlay starts hidden and is shown only while a background task runs.
		effectDialog.setVisibility(View.GONE);

		findViewById(R.id.rotate_left).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						RotateImage ri = new RotateImage();
						ri.execute("left");
					}
				});

		findViewById(R.id.rotate_right).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						RotateImage ri = new RotateImage();
						ri.execute("right");
					}
				});

		findViewById(R.id.rotate_next).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// saveOnFinish is cleared before the save starts, so a second tap finishes
						// without saving again.
						if (!DocumentStore.instance.saveOnFinish) {
							setResult(RESULT_OK);
							finish();
						} else {
							DocumentStore.instance.saveOnFinish = false;
							SaveImage si = new SaveImage();
							si.execute();
						}
					}
				});
	}

	public class SaveImage extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			effectDialog.setVisibility(View.VISIBLE);
			effecttextView.setText("Please wait..");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// This runs on a background thread. onPostExecute then hides the overlay and finishes
			// the activity with RESULT_OK.
			DocumentStore.instance.savePage("Edited");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			effectDialog.setVisibility(View.GONE);
			setResult(RESULT_OK);
			finish();
			super.onPostExecute(result);
		}
	}

	public class RotateImage extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			effectDialog.setVisibility(View.VISIBLE);
			effecttextView.setText("Please wait..");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			Bitmap b = DocumentStore.getInstance(getApplicationContext()).getCurrentBitmap();

			Matrix matrix = new Matrix();
			// Any argument other than "right" turns 270 degrees, one quarter turn the other way.
			// Both turns swap width and height, so an 800x600 bitmap becomes 600x800.
			if (params[0].equals("right")) {
				matrix.postRotate(90);
			} else {
				matrix.postRotate(270);
			}
			// The rotated copy replaces the stored bitmap, so taps add up: two "right" taps give
			// 180 degrees.
			DocumentStore.getInstance(getApplicationContext()).setCurrentBitmap(
					Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
							matrix, true));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			effectDialog.setVisibility(View.GONE);
			// The view reads the result back from DocumentStore because the task returns nothing.
			Bitmap mBitmap = DocumentStore.getInstance(getApplicationContext()).getCurrentBitmap();
			im.setImageBitmap(mBitmap);
			super.onPostExecute(result);
		}
	}

	@Override
	public void onBackPressed() {
		// Back always saves before finishing, whatever saveOnFinish holds, so leaving by Back
		// writes the page even when the next button would finish without saving.
		SaveImage si = new SaveImage();
		si.execute();
	}
}
