/*
 * Counts launches in the "rateus" preferences and, from the fourth launch on, shows a dialog
 * asking the user to rate the app. promptRateIfDue is the entry point; when it shows the dialog it
 * passes its uncommitted editor to showRateDialog, and whichever button is pressed commits the
 * pending launch count along with its own change.
 */
package com.prilaria.scanner.smsc.pro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;

public class RateUsHelper {
	
	
	/**
	 * Shows a rate dialog to the user
	 */
	
	
	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LinearLayout ll = new LinearLayout(context);
		Button b1 = new Button(context);
		b1.setText("Rate Smart Scan Pro");
		ll.addView(b1);

		Button b2 = new Button(context);
		b2.setText("Remind me later");
		ll.addView(b2);

		Button b3 = new Button(context);
		b3.setText("No,thanks");
		ll.addView(b3);
		builder.setTitle("Rate Us");
		builder.setMessage("If you like Smart Scan Pro, please give us some stars and comment.\nThanks for your support!");
		
		// Opens the store page, ignoring a missing handler, then stops all future prompts.
		builder.setPositiveButton("Rate Us", new DialogInterface.OnClickListener(){
			 public void onClick(DialogInterface dialog, int which) {
		      
			   	try {
			   		context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + "com.example.thisapp")));
			   	} catch (ActivityNotFoundException e) {
			   		e.printStackTrace();
			   	}
			   	// With a null editor the choice is not saved and the dialog can show again.
			   	if (editor != null) {
		      		editor.putBoolean("dontshowagain", true);
		      		editor.commit();
		      	}
		      } 
		});
		
		builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		      if (editor != null) {
		         // Resetting to 0 means the dialog returns on the fourth launch after this one.
		         editor.putLong("launch_count",0);
		         editor.commit();
		      }
		      } 
		});
		
		builder.setNegativeButton("No,thanks", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		      if (editor != null) {
      		editor.putBoolean("dontshowagain", true);
      		editor.commit();
      	}
		      } 
		});
		
		builder.show();
	}
	
	/**
	 * Checks the launch conditions and opens the rate dialog if they are met.
	 */
	
	public static boolean promptRateIfDue(Context context) {
	   
		SharedPreferences prefs = context.getSharedPreferences("rateus",Context.MODE_PRIVATE);
	   
	   // Once the user has rated or declined, launches are no longer counted.
	   if (prefs.getBoolean("dontshowagain", false)) { return false; }
	   
	   // Get shared preference editor to save in values for check.
	   SharedPreferences.Editor editor = prefs.edit();
	   
	   // Increment launch counter
	   long launch_count = prefs.getLong("launch_count", 0) + 1;
	   // This increment is committed only at the end or by a dialog button; a dialog dismissed
	   // without a button leaves the stored count unchanged, so it shows again next launch.
	   editor.putLong("launch_count", launch_count);
	
	   // Get various time
	   Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
	   if (date_firstLaunch == 0) {
	      date_firstLaunch = System.currentTimeMillis();
	      editor.putLong("date_firstlaunch", date_firstLaunch);
	   }
	
	   // Show the dialog from the fourth launch on
	   if (launch_count >= 4) {
	      // The day offset is zero, so this passes whenever the clock is at or after the
	      // first-launch time.
	      if (System.currentTimeMillis() >= date_firstLaunch + 
	         (0 * 24 * 60 * 60 * 1000)) {
	         showRateDialog(context, editor);
	         return true;
	      }
	   }
	   editor.commit();
	   return false; 
	}
	
}
