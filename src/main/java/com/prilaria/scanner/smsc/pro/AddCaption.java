/*
 * Loads an image from the file path passed in the launching intent as a mutable bitmap, then draws
 * the typed caption onto that bitmap wherever the user taps, using one shared Canvas and Paint.
 * Text size and colour come from dialogs and are kept in default shared preferences, along with
 * the last caption, so they carry over between launches. Apply hands the bitmap to DocumentStore
 * and saves it on a background task before finishing with RESULT_OK. Clear reloads the file and
 * discards drawn text, and cancel finishes with RESULT_CANCELED.
 */
package com.prilaria.scanner.smsc.pro;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class AddCaption extends BaseActivity{
	
	/**
	 * Shared by the touch listener and both picker dialogs, so a new size or colour affects only
	 * captions drawn after it is chosen.
	 */
	Paint paint;
	/**
	 * Bound to the current mBitmap, so it must be rebuilt whenever mBitmap is replaced, as the
	 * clear button does.
	 */
	Canvas canvas;
	private ImageButton fsizepk;
	float downx=0, downy=0, upx=0, upy=0, scale=1;
	Matrix matrix;
	ImageView editv=null;
	EditText texted=null;
	Bitmap mBitmap = null;
	LinearLayout effectDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_caption);
	
		effectDialog = (LinearLayout)findViewById(R.id.effectsdialog);
		effectDialog.setVisibility(View.GONE);
		Bundle extras = getIntent().getExtras();
        if (extras != null) {  	
        	mBitmap=getBitmap(extras.getString("image-path"));
        	}
        // Without a readable image there is nothing to caption, so the screen closes.
        if (mBitmap == null) {
        	finish();
        	return;
        }
        // Canvas needs a mutable bitmap, which getBitmap produces on every API level.
        canvas = new Canvas(mBitmap);
        paint = new Paint();
 		paint.setColor(Color.BLUE);
 		float scale = getResources().getDisplayMetrics().density;
 		SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(AddCaption.this);
 
 		// The stored size is in dp and is scaled by screen density and rounded: "22" at density
 		// 2.0 gives 44.5 px.
 		paint.setTextSize(Integer.parseInt(prefs.getString(
				"lasttextsize", "22")) * scale + 0.5f);
 		paint.setAntiAlias(true);
 		paint.setDither(true);
 		// Scales 4 px per 480 px of screen width, so a 1080 px wide screen gives 9.0.
 		paint.setStrokeWidth(getStrokeWidth());
 		matrix = new Matrix();
 		canvas.drawBitmap(mBitmap, matrix, paint);
 		
 		// restore the last selected color
 		int colorint = prefs.getInt("color_3", 0xff449def);
        		
        // Replaces the blue set above, so the saved colour (or the default) is what gets drawn.
        paint.setColor(colorint);
        this.findViewById(R.id.draw_color).setBackgroundColor(colorint);
        
        texted = (EditText)findViewById(R.id.edittxt);
        texted.setText(prefs.getString("lastcaptiontext", "Sample Text"));
        
        ((EditText)findViewById(R.id.edittxt)).setTextColor(colorint);
        
        editv = (ImageView) findViewById(R.id.edit_img);
        // Acts only on ACTION_DOWN, one caption per tap, but returns true for every event so the
        // view keeps receiving the whole gesture.
        editvontl = new View.OnTouchListener() {  		
        	public boolean onTouch(View v, MotionEvent event) {
        		switch (event.getAction()) {   			
        		case MotionEvent.ACTION_DOWN:
        			downx = event.getX();
        			downy = event.getY();
        			// Mapped into bitmap pixels so the text lands under the finger however the
        			// ImageView scales or offsets the image.
        			float[] currentpoints = getPointerCoords(editv,event);
        			// invalidate only schedules a redraw, which runs after this handler returns,
        			// so the text drawn below still shows.
        			editv.invalidate();
        			
        			// remember the caption text and draw it at the touched point
     				SharedPreferences prefs = PreferenceManager
     				.getDefaultSharedPreferences(AddCaption.this);
     		
     				SharedPreferences.Editor editor = prefs.edit();
     				editor.putString("lastcaptiontext", ((EditText)findViewById(R.id.edittxt)).getText().toString());
     				editor.commit();
     				 	// The mapped y is used as the text baseline, so the text sits above the
     				 	// touched point.
     				 	canvas.drawText(((EditText)findViewById(R.id.edittxt)).getText().toString(), currentpoints[0], currentpoints[1], paint);
        			break;
        		}  
        		return true;
        	}

        };
        
        editv.setOnTouchListener(editvontl);
 		
 		editv.setImageBitmap(mBitmap);
        
		fsizepk = (ImageButton) findViewById(R.id.fsize_pck);
		fsizepk.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				// Sizes in dp; the chosen index selects both the value applied and the string
				// saved as lasttextsize.
				final String items[] = {"12", "16", "20", "22", "26",
						"30", "36", "42", "50", "60"};

				AlertDialog.Builder builder = new AlertDialog.Builder(AddCaption.this);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						AddCaption.this, android.R.layout.simple_list_item_1, items);

				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								float scale = getResources()
										.getDisplayMetrics().density;

								paint.setTextSize((Integer
									.parseInt(items[which])) * scale + 0.5f);

								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(AddCaption.this);
								
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("lasttextsize", items[which]);
								editor.commit();

							}
						});

				AlertDialog alert = builder.create();
				alert.show();
				
				
			}
		});
		
		findViewById(R.id.draw_color).setOnClickListener(
				new View.OnClickListener() {

					
					public void onClick(View v) {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(AddCaption.this);
						// Same key and default as onCreate, so the picker opens on the colour
						// currently in use.
						int colorint = prefs.getInt("color_3", 0xff449def);
			        		
						ColorPickerDialogFragment f = ColorPickerDialogFragment
								.newInstance(
										6, //dialog ID
										null, //title
										null, //Optional
										colorint, //initial selected color
										true);
						f.show(getSupportFragmentManager(), "d");

						f.setColorSelectorListener(new ColorPickerDialogFragment.ColorPickerDialogListener() {

							
							public void onColorSelected(int dialogId, int color) {

								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(AddCaption.this);
								
								SharedPreferences.Editor edit = prefs
										.edit();
								edit.putInt("color_3", color);
								edit.commit();
								AddCaption.this.findViewById(R.id.draw_color)
										.setBackgroundColor(color);
								// Keeps the swatch, the edit box text and the drawing paint on one
								// colour.
								texted.setTextColor(color);
								paint.setColor(color);
							}

							
							public void onDialogDismissed(int dialogId) {

							}
						});
					}
				});
		
		findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Must precede the task, because savePage runs in the background and works from
				// the bitmap stored here.
				DocumentStore.instance.setCurrentBitmap(mBitmap);
            	SaveImage si=new SaveImage();
        		si.execute();
				
			}
		});
		
		findViewById(R.id.cancel_draw).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				AddCaption.this.setResult(RESULT_CANCELED);
				AddCaption.this.finish();
				
			}
		});
		
		findViewById(R.id.clear_draw).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				// Reloading from the file discards every caption drawn so far, while size and
				// colour stay as chosen.
				Bundle extras = getIntent().getExtras();
		        if (extras != null)
		        	mBitmap=getBitmap(extras.getString("image-path"));
				
		   		editv.setImageBitmap(mBitmap);
				editv.setImageBitmap(mBitmap);
				// A fresh canvas is needed because the old one still draws into the discarded
				// bitmap.
				canvas = new Canvas(mBitmap);
			}
		});
}

	/**
	 * Shows the progress overlay, saves off the UI thread, then hides it and finishes with
	 * RESULT_OK.
	 */
	public class SaveImage extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{
			effectDialog.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) 
		{
			DocumentStore.instance.savePage("Edited");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			effectDialog.setVisibility(View.GONE);
			setResult(RESULT_OK);
    		finish();
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Rounds dp times the scale field to the nearest pixel: with scale 1, 10 dp gives 10.
	 */
	public int getPixels(int dp) {
		return (int) (dp * scale + 0.5f);
	}
	
	float getStrokeWidth() {
		DisplayMetrics metrics;
		metrics = getResources().getDisplayMetrics();

		return (float) ((4 * metrics.widthPixels) / 480.0);
	}
	 private View.OnTouchListener editvontl;
	 
	 // maps the touch point from view coordinates into bitmap coordinates
	 final float[] getPointerCoords(ImageView view, MotionEvent e)
	    {
	        // Uses the pointer that triggered the event, which is the only pointer on a
	        // single-finger tap.
	        final int index = e.getActionIndex();
	        final float[] coords = new float[] { e.getX(index), e.getY(index) };
	        Matrix matrix = new Matrix();
	        // The inverted image matrix maps view coordinates to drawable pixels: with the image
	        // shown at half size and no offset, a touch at (100, 50) maps to (200, 100).
	        view.getImageMatrix().invert(matrix);
	        // Adds the view's scroll offset so scrolled content still maps correctly.
	        matrix.postTranslate(view.getScrollX(), view.getScrollY());
	        matrix.mapPoints(coords);
	        return coords;
	    }
	 
private Bitmap getBitmap(String path) {

        Uri uri = Uri.fromFile(new File(path));

        Bitmap bitmap = null;

        try {
            // Reads the width and height
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Decodes only the dimensions without allocating pixels; the stream is spent, so it is
            // reopened below.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();


            BitmapFactory.Options options = new BitmapFactory.Options();
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	// Asks the decoder directly for a mutable bitmap where the API supports it.
	options.inMutable = true;
}
in = getContentResolver().openInputStream(uri);
bitmap = BitmapFactory.decodeStream(in, null, options);
in.close();

if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	// Older APIs decode immutable bitmaps, so a mutable ARGB_8888 copy is made for the canvas.
	bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
}
return bitmap;

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; both
            // cases log and fall through.
            Log.e("", "file " + path + " not found");
        }
        catch (java.io.IOException e) {
            Log.e("", "file " + path + " not found");
        }
        // A missing or unreadable file gives null.
        return null;

    }	 
	 
}
