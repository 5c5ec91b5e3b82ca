/*
 * An activity that loads the image file named in its intent extras, copies it onto a mutable
 * bitmap and lets the user draw finger strokes on that copy. Touch points on the ImageView are
 * mapped back through the inverse image matrix into bitmap coordinates, and each move draws a line
 * segment from the previous point. The "option" extra selects opaque thin strokes for "draw" or
 * translucent wide strokes otherwise. The stroke color is kept in default shared preferences under
 * "color_3" and changed through a color picker dialog. Apply hands the bitmap to DocumentStore and
 * saves it on a background task before finishing with RESULT_OK.
 */
package com.prilaria.scanner.smsc.pro;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FingerPaint extends BaseActivity implements View.OnTouchListener{

	private static final String TAG="FingerPaint";
	Matrix matrix;
	Canvas canvas;
	Paint paint;
	Bitmap alteredBitmap;
	Bitmap bmp;
	ImageView choosenImageView;

	int[] colorlist = {Color.BLACK, Color.BLUE, Color.GREEN, Color.GRAY, Color.MAGENTA, Color.RED, Color.WHITE, Color.YELLOW};
	String[] tagAlist = {"BLACK", "BLUE", "GREEN", "GRAY", "MAGENTA", "RED", "WHITE", "YELLOW"};
	LinearLayout effectDialog = null;
	TextView effecttextView = null;
	/**
	 * Base stroke width, scaled against a 480-pixel-wide bitmap by getStrokeWidth; getBitmap
	 * overwrites it with 4 or 18.
	 */
	int strokeWidth=6;

	/**
	 * upx/upy hold the previous move position of the current stroke; zero means no previous point
	 * yet. downx/downy are only recorded.
	 */
	float downx = 0, downy = 0, upx = 0,upy = 0;
	float scale = 1f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finger_paint);
        effectDialog = (LinearLayout) findViewById(R.id.effectsdialog);
        effectDialog.setVisibility(View.GONE);
        effecttextView = (TextView)findViewById(R.id.effecttext);
        // Density must be set before getBitmap runs, because getPixels multiplies by it.
        scale = getResources().getDisplayMetrics().density;

        choosenImageView=(ImageView)findViewById(R.id.drawimg);
		Bundle extras=getIntent().getExtras();
		if(extras !=null){
			option = extras.getString("option");
			// option is assigned first because getBitmap reads it to choose the stroke width.
			bmp = getBitmap(extras.getString("image-path"));

		}

        // Strokes go onto this same-size copy, so bmp stays unmodified and Clear can redraw from
        // it.
        alteredBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
		                                    bmp.getConfig());
		canvas = new Canvas(alteredBitmap);

		paint = new Paint();
		paint.setColor(Color.BLUE);
		
		// The fallback is used when no color has been stored yet; the color button reads the same
		// key and fallback.
		int colorint = PreferenceManager.getDefaultSharedPreferences(this).getInt("color_3", -12280337);
		

		
		paint.setColor(colorint);
		paint.setAntiAlias(true);
		paint.setDither(true);

		// Must run after alteredBitmap exists, because getStrokeWidth reads its width. strokeWidth
		// was already set inside getBitmap.
		paint.setStrokeWidth(getStrokeWidth(strokeWidth));
		matrix = new Matrix();
		// The identity matrix copies bmp onto the drawing bitmap at the origin.
		canvas.drawBitmap(bmp, matrix, paint);
		
        choosenImageView.setImageBitmap(alteredBitmap);
        choosenImageView.setOnTouchListener (this);
        ((View)(findViewById(R.id.apply))).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(alteredBitmap != null){
		         	 // The edited bitmap is handed to DocumentStore before the save task starts.
		         	 DocumentStore.instance.setCurrentBitmap(alteredBitmap);
		        	// SaveImage shows the wait panel, saves off the UI thread, then finishes the
		        	// activity.
		        	SaveImage si = new SaveImage();
		        	si.execute();

		   		}
			}
			
		});
        ((View)(findViewById(R.id.clear_draw))).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Clear swaps in a fresh bitmap and canvas, discarding all strokes; onTouch draws
				// on the new canvas because it reads the fields on each event.
				alteredBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
						bmp.getConfig());
				canvas = new Canvas(alteredBitmap);
				matrix = new Matrix();
				canvas.drawBitmap(bmp, matrix, paint);
				choosenImageView.setImageBitmap(alteredBitmap);
			}
	    });

        ((View)(findViewById(R.id.cancel_draw))).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
			
		});




        findViewById(R.id.draw_color).setBackgroundColor(colorint);
        findViewById(R.id.draw_color).setOnClickListener(new View.OnClickListener() {
			
			
		
	        @Override
			public void onClick(final View colorButton) {
	        	
	        	// Read again on each click so the picker opens on the most recently saved color.
	        	int colorint = PreferenceManager.getDefaultSharedPreferences(FingerPaint.this).getInt("color_3", -12280337);
	        	
		        
	        	ColorPickerDialogFragment f = ColorPickerDialogFragment
	                    .newInstance(6, null, null, colorint, true);

	            f.show(getSupportFragmentManager(), "Select Color");
	          
	            f.setColorSelectorListener(new ColorPickerDialogFragment.ColorPickerDialogListener() {

	                @Override
	                public void onDialogDismissed(int dialogId) {
	                }

	                @Override
	                public void onColorSelected(int dialogId, int color) {
	                
	                           SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(FingerPaint.this).edit();
	           				edit.putInt("color_3", color);
	           				// commit writes synchronously, so the next launch of this screen
	           				// starts with the chosen color.
	           				edit.commit();
	           				colorButton.setBackgroundColor(color);
	           				// Only strokes drawn after this point use the new color.
	           				paint.setColor(color);
	                }

	            });
	          
			}
		});
        
        

	}
	
	/**
	 * Opens a system chooser for an image with request code 1; the pick comes back through
	 * onActivityResult.
	 */
	void setCustomBackground() {
		Intent intent;
		intent = new Intent();
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent, "Select Picture"),
				1);

}
	
	String option = "draw";
	
	/**
	 * Opens the file twice: the first pass with inJustDecodeBounds reads only the dimensions, the
	 * second decodes the full bitmap. Errors are logged and give null.
	 */
	private Bitmap getBitmap(String path) {

        Uri uri = Uri.fromFile(new File(path));
		InputStream in = null;
		ContentResolver mContentResolver = getContentResolver();
	    try {
	        in = mContentResolver.openInputStream(uri);

			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;


			BitmapFactory.decodeStream(in, null, o);
			in.close();

			DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            int i = displaymetrics.heightPixels - getPixels(50);
            int widthPixels = displaymetrics.widthPixels;


            // For example, option "draw" gives 4, which getStrokeWidth turns into 9 on a
            // 1080-pixel-wide bitmap.
            if(option.equals("draw")){

            	strokeWidth=4;
            }else{
            	strokeWidth=18;
            }




	        in = mContentResolver.openInputStream(uri);
	        Bitmap roughBitmap = BitmapFactory.decodeStream(in);
	        in.close();

	        return roughBitmap;
	    } catch (FileNotFoundException e) {
	        Log.e(TAG, "file " + path + " not found");
	    } catch (IOException e) {
	        Log.e(TAG, "file " + path + " not found");
	    }
	    return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String drawString;
		if (resultCode == RESULT_OK) {
			// The path comes from MediaStore when available; otherwise the raw URI path is used,
			// cut at its last "//", so "/a//b/c.jpg" becomes "//b/c.jpg".
			Uri selectedImageUri = data.getData();
			drawString = selectedImageUri.getPath();
			String galleryString = getGalleryPath(selectedImageUri);
			if (galleryString != null) {
                Log.d(TAG, galleryString);
				drawString = galleryString;
            } else {
                Log.d(TAG, drawString);
				if (drawString.contains("//")) {
					drawString = drawString
							.substring(drawString.lastIndexOf("//"));
				}
            }
			if (drawString.length() > 0) {
			}

		}
	}
	
	/**
	 * Queries the MediaStore DATA column and reads the first row; gives null when the query
	 * returns no cursor.
	 */
	public String getGalleryPath(Uri selectedImage){
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		String path = null;
		Cursor cursor = managedQuery(selectedImage,
			filePathColumn, null, null, null);
		if (cursor!=null ) {
			int columnIndex = cursor
			.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(columnIndex);
		}
		return path;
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

            // Runs on a worker thread and saves whatever bitmap was set as current before execute.
            DocumentStore.instance.savePage("Edited");
        	return null;
    			
    	}
    	@Override
    	protected void onPostExecute(Void result) {
    		
    		effectDialog.setVisibility(View.GONE);
            // The result is set and the activity closed only after the save has finished.
            setResult(RESULT_OK);
            finish();

			super.onPostExecute(result);
    	}

    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		
		
		switch(event.getAction()){
		
		case MotionEvent.ACTION_DOWN :
			downx = event.getX();
			downy = event.getY();
			choosenImageView.invalidate();
		
		break;
		
		case MotionEvent.ACTION_MOVE:
			// No segment is drawn on the first move after a down, since there is no previous
			// point; a previous x of exactly 0 also draws nothing.
			if(upx != 0){
				float lastx = upx;
				float lasty = upy; 
				
				if(!(option.equals("draw"))){
					// Alpha 80 of 255 makes non-"draw" strokes translucent; it is restored to 255
					// afterward so the paint stays opaque.
					paint.setAlpha(80);
				}

				float[] currentpoints = getPointerCoords(choosenImageView, event);
				
				// The previous point is stored in view coordinates, so it is mapped the same way;
				// the int cast drops its fraction.
				float[] lastpoints = getPointerCoords(choosenImageView, (int)lastx, (int)lasty);
				
				canvas.drawLine(currentpoints[0], currentpoints[1], lastpoints[0], lastpoints[1], paint);
				
				if(!(option.equals("draw"))){
					paint.setAlpha(255);
				}
			}
			upx = event.getX();
			upy = event.getY();
			choosenImageView.invalidate();
		
		break;
		
		case MotionEvent.ACTION_UP:
			upx = event.getX();
			upy = event.getY();
			choosenImageView.invalidate();
			
			// Resetting ends the stroke so the next touch-down does not join the old one.
			upx = 0; upy = 0;
		break;
		
		default:
		break;
		}
		// Returning true consumes the gesture, so move and up events keep arriving.
		return true;
	}
	
	public int getPixels(int dp){
		// Rounds to the nearest pixel, e.g. 50 dp at density 2.0 gives 100.5, truncated to 100.
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Inverting the image matrix undoes the ImageView's scaling and offset, e.g. with the image
	 * shown at half size and no offset, view x 100 maps to bitmap x 200; scroll is then added.
	 */
	final float[] getPointerCoords(ImageView view, MotionEvent e)
    {
    final int index = e.getActionIndex();
    final float[] coords = new float[] { e.getX(index), e.getY(index) };
    Matrix matrix = new Matrix();
    view.getImageMatrix().invert(matrix);
    matrix.postTranslate(view.getScrollX(), view.getScrollY());
    matrix.mapPoints(coords);
    return coords;
    }
	
	/**
	 * Same mapping as above, for a stored integer point rather than a live event.
	 */
	final float[] getPointerCoords(ImageView view, int x, int y )
    {
    final float[] coords = new float[] { x, y };
    Matrix matrix = new Matrix();
    view.getImageMatrix().invert(matrix);
    matrix.postTranslate(view.getScrollX(), view.getScrollY());
    matrix.mapPoints(coords);
    return coords;
    }

	float getStrokeWidth(int px){
		// Integer math runs before the float conversion, e.g. width 1000 and px 4 give 4000/480 =
		// 8, not 8.33.
		return alteredBitmap.getWidth()*px/480;
	}



}
