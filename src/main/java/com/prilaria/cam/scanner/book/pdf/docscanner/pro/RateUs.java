/*
 * Decides on each app launch whether to show a rating prompt, keeping its state in the private
 * "rateus" preferences: a launch counter, the first-launch time and a "dontshowagain" flag.
 * app_launched updates these and, once the thresholds are met, hands its uncommitted editor to
 * showRateDialog, whose buttons commit it. "Rate Us" opens the store page and stops future
 * prompts, "Later" restarts the count, and "No,thanks" stops future prompts.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;

public class RateUs {

    /**
     * At 0 the waiting-period check below passes whenever the clock has not moved back since the
     * first launch, so in practice only the launch count decides when the prompt appears.
     */
    private final static int DAYS_UNTIL_PROMPT = 0;
    private final static int LAUNCHES_UNTIL_PROMPT = 2;
    private final static String TITLE = "Document Scanner +OCR pro";
    private final static String PACKAGE_NAME = "com.prilaria.cam.scanner.book.pdf.docscanner.pro";
    /**
     * Returns true only when the dialog was shown, and false when prompts were turned off or the
     * thresholds are not yet met. With LAUNCHES_UNTIL_PROMPT = 2, the first launch stores a count
     * of 1 and returns false, and the second reaches 2 and shows the dialog.
     */
    public static boolean app_launched(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("rateus", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
        	return false; 
        }
        SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        
        // Prompt once enough launches and the waiting period have passed
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch + 
                    (DAYS_UNTIL_PROMPT)) {
                // There is no commit on this path, so the new count and first-launch time stay
                // pending in the editor until a dialog button commits it.
                showRateDialog(mContext, editor);
                return true;
            }
        }
		
        editor.commit();
        return false;
    }   
	
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

        final AlertDialog.Builder dialog=new AlertDialog.Builder(mContext);
        LinearLayout ll = new LinearLayout(mContext);
        Button b1 = new Button(mContext);
        b1.setText("Rate "+TITLE);
        ll.addView(b1);
        Button b2 = new Button(mContext);
        b2.setText("Remind me later");
        ll.addView(b2);
        Button b3 = new Button(mContext);
        b3.setText("No,thanks");
        ll.addView(b3);

        dialog.setTitle("Rate Us");
        String message="If you like "+TITLE+", please give us some stars and comment.\nIt may seem a small gesture,but to a developer it means the world!\nIt won't take more than a minute.\nThanks for your support!";
        dialog.setMessage(message);
		 
        dialog.setPositiveButton("Rate Us",new DialogInterface.OnClickListener() {
        	@Override
         	public void onClick(DialogInterface di, int which) {
         		// "dontshowagain" is set after startActivity, also when no app store can open the link.
         		try {
         			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+PACKAGE_NAME)));
         		} catch (ActivityNotFoundException e) {
         			e.printStackTrace();
         		}
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
		 			editor.commit();
				}
			}     	
        });
		
	    dialog.setNeutralButton("Later",new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	              if (editor != null) {
		                	// Resetting the count to 0 brings the dialog back after two more
		                	// launches, because the next launch stores 1 and the one after reaches
		                	// 2.
		                	editor.putLong("launch_count", 0);
		                    editor.commit();
		                }
	        }
	    });
	    
	    dialog.setNegativeButton("No,thanks",new DialogInterface.OnClickListener() {
        	@Override
         	public void onClick(DialogInterface di,int which) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
		 			editor.commit();
				}
			}    	
        });
	    	
		dialog.show();
		
    }
}
