/*
 * Offers four effects as a grid of labelled cells: None, SmartColor, GrayScale and Black&White.
 * The chosen effect is previewed in a zoomable view. The first three run once in EffectTask.
 * Black&White shows a seek bar; its moves are debounced and each becomes a grayscale plus Bradley
 * local threshold pass. Every effect starts from DocumentStore's current bitmap, and every path
 * writes its output to the shared resultBitmap field. SaveImage stores the page in the background
 * and then finishes the activity with RESULT_OK.
 */
package com.prilaria.scanner.smsc.pro;

import Catalano.Imaging.Concurrent.Filters.BradleyLocalThreshold;
import Catalano.Imaging.Concurrent.Filters.Grayscale;
import Catalano.Imaging.FastBitmap;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Applies one effect at a time to the bitmap held by DocumentStore. resultBitmap holds the current
 * result, which is written back and saved on DONE or back.
 */
public class EffectOnImage extends BaseActivity {
	ZoomableImageView imageView = null;
	LinearLayout effectDialog = null;
	TextView effecttextView = null;
	/**
	 * Written by EffectTask on its background thread and by the Black&White preview, and read when
	 * saving. It starts as the store bitmap, matching the initial None selection.
	 */
	Bitmap resultBitmap = null;
	SeekBar seekBar = null;
	SeekBar.OnSeekBarChangeListener seekBarListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.effects);
		seekBar = (SeekBar) findViewById(R.id.seek);
		// A max of 36 maps to a brightness-difference limit from 0 to 0.36, and the initial 9
		// gives 0.09. Progress is set before the listener is attached, so this first value
		// triggers no preview.
		seekBar.setMax(36);
		seekBar.setProgress(9);
		seekBarListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Fires on every step, including steps set by code; previewAtProgress debounces
				// them.
				refreshPreview();
			}
		};
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		imageView = (ZoomableImageView) findViewById(R.id.actualimage);
		Bitmap mBitmap = DocumentStore.getInstance(getApplicationContext()).getCurrentBitmap();
		resultBitmap = mBitmap;
		imageView.setImageBitmap(mBitmap);
		effectDialog = (LinearLayout) findViewById(R.id.effectsdialog);
		effecttextView = (TextView) findViewById(R.id.effecttext);
		effectDialog.setVisibility(View.GONE);
		findViewById(R.id.BottomNavigation).setVisibility(View.GONE);
		View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Assumes every child of crop_apply is a LinearLayout row holding only TextViews;
				// any other view type breaks these casts. All cells are reset before the tapped
				// one is highlighted.
				LinearLayout cropApply = (LinearLayout) findViewById(R.id.crop_apply);
				for (int j = 0; j < cropApply.getChildCount(); j++) {
					LinearLayout row = (LinearLayout) cropApply.getChildAt(j);
					for (int i = 0; i < row.getChildCount(); i++) {
						TextView textView = (TextView) row.getChildAt(i);
						textView.setBackgroundColor(getResources().getColor(R.color.niw_gray));
						textView.setTextColor(getResources().getColor(R.color.blue));
					}
				}
				final String effectName = ((TextView) v).getText().toString().trim();
				v.setBackgroundColor(getResources().getColor(R.color.blue));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				// Hidden for every choice first, so only Black&White leaves it visible. A label
				// matching none of the four names changes only the highlight.
				seekBar.setVisibility(View.INVISIBLE);
				if (effectName.equalsIgnoreCase("None")) {
					EffectTask task = new EffectTask();
					task.execute(new String[] { "None" });
				} else if (effectName.equalsIgnoreCase("SmartColor")) {
					EffectTask task = new EffectTask();
					task.execute(new String[] { "SmartColor" });
				} else if (effectName.equalsIgnoreCase("GrayScale")) {
					EffectTask task = new EffectTask();
					task.execute(new String[] { "GrayScale" });
				} else if (effectName.equalsIgnoreCase("Black&White")) {
					seekBar.setVisibility(View.VISIBLE);
					// Black&White runs no EffectTask; the threshold preview sets resultBitmap
					// instead.
					refreshPreview();
				} 
			}
		};
		LinearLayout cropApply = (LinearLayout) findViewById(R.id.crop_apply);
		for (int j = 0; j < cropApply.getChildCount(); j++) {
			LinearLayout row = (LinearLayout) cropApply.getChildAt(j);
			for (int i = 0; i < row.getChildCount(); i++) {
				TextView child = (TextView) row.getChildAt(i);
				child.setOnClickListener(ocl);
				// None starts highlighted, matching resultBitmap's initial value.
				if (child.getText().toString().trim().equalsIgnoreCase("None")) {
					child.setBackgroundColor(getResources().getColor(R.color.blue));
					child.setTextColor(getResources().getColor(R.color.white));
				} else {
					child.setBackgroundColor(getResources().getColor(R.color.niw_gray));
					child.setTextColor(getResources().getColor(R.color.blue));
				}
			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title "DONE" is also how onOptionsItemSelected recognises this item, so both places
		// must change together.
		menu.add("DONE").setIcon(R.drawable.action_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().toString().equals("DONE")) {
			// The result is published before the save task runs, because the save reads it from
			// DocumentStore. The task then finishes the activity.
			DocumentStore.instance.setCurrentBitmap(resultBitmap);
			SaveImage saveTask = new SaveImage();
			saveTask.execute();
		}

		// Returns true for every item, not only DONE.
		return true;
	}

	/**
	 * Shows the store bitmap without changing resultBitmap, so a later save still writes the
	 * current result.
	 */
	public void updateImageViewforNONE() {
		Bitmap mBitmap = DocumentStore.getInstance(getApplicationContext()).getCurrentBitmap();
		imageView.setImageBitmap(mBitmap);

	}

	public void refreshPreview() {

		previewAtProgress(seekBar.getProgress());
	}

	// Runs the threshold only if the seek bar has not moved again within the delay
	public void previewAtProgress(final int progress) {
		// The Handler is bound to the calling thread, which is the UI thread here, so the delayed
		// check and the AsyncTask start both run there. For example, dragging through 9, 10 and 11
		// within 100 ms posts three checks. The checks for 9 and 10 see progress 11 and skip, so
		// only 11 runs.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (progress == seekBar.getProgress()) {
					new AsyncTask<Void, Bitmap, Bitmap>() {

						@Override
						protected void onPostExecute(Bitmap result) {
							// The seek bar shows only while Black&White is chosen, so a late result
							// does not replace another effect chosen since.
							if (result != null && seekBar.getVisibility() == View.VISIBLE) {
								resultBitmap = result;
								imageView.setImageBitmap(result);
							}

							super.onPostExecute(result);
						}

						@Override
						protected Bitmap doInBackground(Void... params) {
							Bitmap enhancedbitmap = null;
							try {
								// Each run starts from the DocumentStore bitmap rather than the last
								// result. It converts to grayscale before the local threshold is
								// applied.
								Bitmap mBitmap = DocumentStore.getInstance(getApplicationContext()).getCurrentBitmap();
								FastBitmap fastBitmap = new FastBitmap(mBitmap);
								Grayscale grayscale = new Grayscale();
								grayscale.applyInPlace(fastBitmap);
								BradleyLocalThreshold bradley = new BradleyLocalThreshold();
								// The current progress is read again here, not the progress parameter. For
								// example, 12 gives about 0.12, and rounding to 2 places removes
								// float noise.
								float setv = seekBar.getProgress() * 0.01f;
								Log.e("", "on drag setv before" + setv);
								setv = (float) round(setv, 2);
								Log.e("", "on drag setv after" + setv);
								bradley.setPixelBrightnessDifferenceLimit(setv);
								bradley.applyInPlace(fastBitmap);
								enhancedbitmap = fastBitmap.toBitmap();
							} catch (Exception e) {
								Log.e("", "catelona exception");
								e.printStackTrace();
							} catch (OutOfMemoryError e) {
								System.gc();
								Log.e("", "catelona exceptionOOM");
								e.printStackTrace();
							}
							// After any exception or OutOfMemoryError above this returns null, and
							// onPostExecute then leaves the shown image and resultBitmap
							// unchanged.
							return enhancedbitmap;
						}

					}.execute();

				}
			}
		}, 100);
	}

	/**
	 * Scales by 10^places, rounds to the nearest long and divides back: round(0.120000005, 2)
	 * gives 12.0000005, then 12, then 0.12. A negative places value throws
	 * IllegalArgumentException.
	 */
	public double round(double value, int places) {
		if (places < 0)
			throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}


	/**
	 * Builds a new bitmap with the same size and config and leaves the original unchanged. factor
	 * is (100 + contrast) / 100, so a contrast of 50 gives 1.5 and a squared gain of 2.25 around
	 * mid-gray.
	 */
	public Bitmap applyContrast(Bitmap original, float contrast) {
		Bitmap newBitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
		float factor = (100.0f + contrast) / 100.0f;
		float factorSquared = factor * factor;
		try {
			int[] argb = new int[original.getWidth() * original.getHeight()];
			original.getPixels(argb, 0, original.getWidth(), 0, 0, original.getWidth(), original.getHeight());
			for (int i = argb.length - 1; i >= 0; i--) {
				// The signed shift can make alpha negative, but alpha << 24 below keeps only its
				// low 8 bits, so the original alpha byte is restored.
				int alpha = (argb[i] >> 24);
				int red = (argb[i] >> 16) & 0xff;
				int green = (argb[i] >> 8) & 0xff;
				int blue = argb[i] & 0xff;

				float redNorm = (float) red / 255;
				float greenNorm = (float) green / 255;
				float blueNorm = (float) blue / 255;

				// With gain 2.25, red 100 becomes (0.392 - 0.5) * 2.25 + 0.5 = 0.257, and times
				// 255 that is 65.6, truncated to 65. Red 200 gives 290, which is clamped to 255
				// below.
				redNorm = (((redNorm - 0.5f) * factorSquared) + 0.5f) * 255.0f;
				greenNorm = (((greenNorm - 0.5f) * factorSquared) + 0.5f) * 255.0f;
				blueNorm = (((blueNorm - 0.5f) * factorSquared) + 0.5f) * 255.0f;
				
				red = (int) redNorm;
				if (red > 255)
					red = 255;
				if (red < 0)
					red = 0;

				green = (int) greenNorm;
				if (green > 255)
					green = 255;
				if (green < 0)
					green = 0;

				blue = (int) blueNorm;
				if (blue > 255)
					blue = 255;
				if (blue < 0)
					blue = 0;

				int composite = alpha << 24 | red << 16 | green << 8 | blue;
				argb[i] = composite;
			}
			newBitmap.setPixels(argb, 0, original.getWidth(), 0, 0, original.getWidth(), original.getHeight());
		} catch (Exception e) {
		}
		return newBitmap;
	}

	@Override
	public void onBackPressed() {
		// Back does the same as DONE and skips super; the activity finishes from
		// SaveImage.onPostExecute once the save completes.
		DocumentStore.instance.setCurrentBitmap(resultBitmap);
		SaveImage saveTask = new SaveImage();
		saveTask.execute();
	}

	/**
	 * Shows the wait overlay and saves the store's current bitmap as page "Edited" off the UI
	 * thread. It then returns RESULT_OK and finishes. The store must already hold resultBitmap
	 * when execute is called.
	 */
	public class SaveImage extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			effectDialog.setVisibility(View.VISIBLE);
			effecttextView.setText("Please wait..");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DocumentStore.instance.savePage("Edited");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			effectDialog.setVisibility(View.GONE);
			imageView.setImageBitmap(resultBitmap);
			setResult(RESULT_OK);
			finish();

			super.onPostExecute(result);
		}

	}

	/**
	 * Computes the fixed effects off the UI thread, always from the store bitmap, so effects never
	 * stack. The overlay covers the view while the task runs.
	 */
	public class EffectTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			effectDialog.setVisibility(View.VISIBLE);
			effecttextView.setText("Please wait..");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			Bitmap mBitmap = DocumentStore.getInstance(getApplicationContext()).getCurrentBitmap();
			if (params[0].equalsIgnoreCase("None")) {
				resultBitmap = mBitmap;
			} else if (params[0].equalsIgnoreCase("SmartColor")) {
				// SmartColor is a contrast of 50, which is a squared gain of 2.25.
				resultBitmap = applyContrast(mBitmap, 50);
			} else if (params[0].equalsIgnoreCase("GrayScale")) {
				// bitmapToMat gives a four-channel RGBA Mat, and cvtColor reduces it in place to
				// one gray channel. matToBitmap then expands it into an ARGB_8888 bitmap of the
				// same size.
				Mat imageMat = new Mat();
				org.opencv.android.Utils.bitmapToMat(mBitmap, imageMat);
				Imgproc.cvtColor(imageMat, imageMat, Imgproc.COLOR_RGBA2GRAY);
				
				resultBitmap = Bitmap.createBitmap((int) imageMat.size().width, (int) imageMat.size().height, Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(imageMat,resultBitmap);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			effectDialog.setVisibility(View.GONE);
			imageView.setImageBitmap(resultBitmap);
			super.onPostExecute(result);
		}

	}

}
