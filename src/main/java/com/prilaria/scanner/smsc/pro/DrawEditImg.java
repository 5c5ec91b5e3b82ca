/*
 * Shows an image decoded from a file path passed in the launching intent and puts an editing
 * toolbar around it. The highlight, draw and add-text buttons act as one exclusive toggle group.
 * Each button's view tag holds its selected state, and a blue background shows it. A font-size
 * button opens a list dialog of sizes. A colour button opens a colour picker whose pick is stored
 * in the default SharedPreferences under "color_3" and painted on the draw_color view. onCreate
 * must decode the bitmap before initialise, which binds the views and listeners and displays it.
 */
package com.prilaria.scanner.smsc.pro;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DrawEditImg extends BaseActivity implements ColorPickerDialogFragment.ColorPickerDialogListener {
	
	/**
	 * Tool toggles: each button's tag is "clk" when selected and "noclk" otherwise, and the click
	 * handlers below keep at most one of the three at "clk".
	 */
	ImageButton hlight,drawButton,addtxt;
	private String option;
	/**
	 * Decoded in onCreate from the "image-path" extra; it stays null when the intent carries no
	 * extras.
	 */
	Bitmap mBitmap;        //original 
	ImageView editv;
	ImageButton fsizepk;
	/**
	 * Turns the path into a file Uri, decodes it through the ContentResolver, and returns null
	 * after logging if opening or reading fails.
	 */
	private Bitmap getBitmap(String path) {

	    Uri uri = Uri.fromFile(new File(path));
	    
	    ContentResolver mContentResolver = getContentResolver();
	    try {
	      InputStream in = mContentResolver.openInputStream(uri);
	
	      // Decode image size
	      BitmapFactory.Options options = new BitmapFactory.Options();
	      // With inJustDecodeBounds set, decodeStream only fills options with the image size and
	      // returns no pixels.
	      options.inJustDecodeBounds = true;
	      BitmapFactory.decodeStream(in, null, options);
	      in.close();
	      
	      in = mContentResolver.openInputStream(uri);
	      Bitmap bitmap = BitmapFactory.decodeStream(in);
	      
	      
	      in.close();
	
	      return bitmap;
	    } catch (FileNotFoundException e) {
	      Log.e("", "file " + path + " not found");
	    } catch (IOException e) {
	      Log.e("", "file " + path + " not found");
	    }
	    return null;
	
	  }
	
  @Override
	  public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      setContentView(R.layout.draweditimg);
      
      // Without extras, option and mBitmap stay null and the view below gets no image.
      final Bundle extras = getIntent().getExtras();
      if (extras != null) {
       
      	option=extras.getString("option");
      	mBitmap=getBitmap(extras.getString("image-path"));
      }
      initialise();
      
	  }
  private void initialise() {
		hlight=(ImageButton) findViewById(R.id.highlight);
		drawButton=(ImageButton) findViewById(R.id.draw);
		addtxt=(ImageButton) findViewById(R.id.add_text);
		editv=(ImageView) findViewById(R.id.edit_img);
		// Tags must be set before any click can arrive, since each handler calls equals on the
		// clicked button's tag.
		hlight.setTag("noclk");
		drawButton.setTag("noclk");
		addtxt.setTag("noclk");
		editv.setVisibility(View.VISIBLE);
		editv.setImageBitmap(mBitmap);
		
		fsizepk=(ImageButton) findViewById(R.id.fsize_pck);
		
		fsizepk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ten sizes, from 12 to 30 in steps of 2, shown as a plain list; picking one
				// dismisses the dialog.
				final String[] items = {"12","14", "16","18","20","22","24","26","28","30"};

				AlertDialog.Builder builder = new AlertDialog.Builder(DrawEditImg.this);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(DrawEditImg.this,
				                android.R.layout.simple_list_item_1,items);
				

				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
				        final float scale = getResources().getDisplayMetrics().density;
				    }
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
		hlight.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				// Tapping an unselected tool turns it blue and resets the other two to abclr.
				// Tapping the selected one resets all three, leaving no tool selected.
				if(v.getTag().equals("noclk"))
				   {
					hlight.setBackgroundColor(getResources().getColor(R.color.blue));
					drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					addtxt.setBackgroundColor(getResources().getColor(R.color.abclr));
					hlight.setTag("clk");
					drawButton.setTag("noclk");
					addtxt.setTag("noclk");
					   }
				   else
				   {
					   hlight.setBackgroundColor(getResources().getColor(R.color.abclr));
						drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
						addtxt.setBackgroundColor(getResources().getColor(R.color.abclr));
						hlight.setTag("noclk");
						drawButton.setTag("noclk");
						addtxt.setTag("noclk");
					  
				   }
			     }
		     });
		
		drawButton.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
						// Same exclusive-toggle scheme, with draw as the tool being selected.
						if(v.getTag().equals("noclk"))
						   {
							hlight.setBackgroundColor(getResources().getColor(R.color.abclr));
							drawButton.setBackgroundColor(getResources().getColor(R.color.blue));
							addtxt.setBackgroundColor(getResources().getColor(R.color.abclr));
							hlight.setTag("noclk");
							drawButton.setTag("clk");
							addtxt.setTag("noclk");
							   }
						   else
						   {
							   hlight.setBackgroundColor(getResources().getColor(R.color.abclr));
								drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
								addtxt.setBackgroundColor(getResources().getColor(R.color.abclr));
								hlight.setTag("noclk");
								drawButton.setTag("noclk");
								addtxt.setTag("noclk");
							  
						   }
			     }
		     });
		
		addtxt.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				// Same scheme again, with add-text as the tool being selected.
				if(v.getTag().equals("noclk"))
				   {
					hlight.setBackgroundColor(getResources().getColor(R.color.abclr));
					drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
					addtxt.setBackgroundColor(getResources().getColor(R.color.blue));
					hlight.setTag("noclk");
					drawButton.setTag("noclk");
					addtxt.setTag("clk");
					   }
				   else
				   {
					   hlight.setBackgroundColor(getResources().getColor(R.color.abclr));
						drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
						addtxt.setBackgroundColor(getResources().getColor(R.color.abclr));
						hlight.setTag("noclk");
						drawButton.setTag("noclk");
						addtxt.setTag("noclk");
					  
				   }
			     }
		     });
		
		
		
		findViewById(R.id.color_pk).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Used as the picker's starting colour until a colour has been saved under
				// "color_3", the key that the listener below writes.
				int defcolor = android.graphics.Color.rgb(68,157,239);
				int colorint= PreferenceManager.getDefaultSharedPreferences(DrawEditImg.this).getInt("color_3", defcolor);
				ColorPickerDialogFragment f = ColorPickerDialogFragment.newInstance(
		                6,	null, null, colorint,
		                true);
				FragmentManager fm = getSupportFragmentManager();
		        f.show(fm, "Select Color");
			
			
             // Each picker gets its own listener, so the pick is handled here rather than in the
             // activity's interface methods.
             f.setColorSelectorListener(new ColorPickerDialogFragment.ColorPickerDialogListener() {
				
				@Override
				public void onDialogDismissed(int dialogId) {
					
				}
				
				@Override
				public void onColorSelected(int dialogId, int color) {
					
        	  // commit writes synchronously, so the next picker opened starts from this colour.
        	  SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(DrawEditImg.this).edit();
			   editor.putInt("color_3", color);
			   editor.commit();
			   // The draw_color view shows the chosen colour as its background.
			   findViewById(R.id.draw_color).setBackgroundColor(color);
			}
			

             });
				
				
				
				
			}
		});

	   }

	/**
	 * Colour picks arrive through the listener set on each picker in initialise, so these
	 * interface callbacks do nothing.
	 */
	@Override
	public void onColorSelected(int dialogId, int color) {
		
	}

	@Override
	public void onDialogDismissed(int dialogId) {
		
	}

}
