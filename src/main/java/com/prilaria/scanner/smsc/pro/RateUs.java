/*
 * On each launch, decides whether to ask the user for a store rating, keeping a launch count, the
 * first-launch time and an opt-out flag in the private rateus preferences. app_launched increments
 * the count. Once the count reaches LAUNCHES_UNTIL_PROMPT and DAYS_UNTIL_PROMPT have passed, it
 * hands its uncommitted editor to showRateDialog, whose buttons commit it together with their own
 * choice.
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

public class RateUs {

	private final static String TITLE = "Smart Scan Pro";
	private final static String PACKAGE_NAME = "com.prilaria.scanner.smsc.pro";
	private final static int LAUNCHES_UNTIL_PROMPT = 2;// launch times will
														// trigger rate dialog
	private final static int DAYS_UNTIL_PROMPT = 0;// days later will trigger
													// rate dialog

	public static boolean app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("rateus", Context.MODE_PRIVATE);
		// After Rate Us or No,thanks, every later call returns here without counting the launch.
		if (prefs.getBoolean("dontshowagain", false)) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// With DAYS_UNTIL_PROMPT at 0 the time check always passes, so the second counted launch
		// shows the dialog.
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			if (System.currentTimeMillis() >= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				// The incremented count and first-launch time are not committed here; they are
				// saved only when a dialog button commits the shared editor.
				showRateDialog(mContext, editor);
				return true;
			}
		}

		editor.commit();
		return false;
	}

	public static void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		LinearLayout ll = new LinearLayout(mContext);

		Button b1 = (new Button(mContext));
		b1.setText("Rate " + TITLE);
		ll.addView(b1);

		Button b2 = (new Button(mContext));
		b2.setText("Remind me later");
		ll.addView(b2);

		Button b3 = (new Button(mContext));
		b3.setText("No,thanks");
		ll.addView(b3);

		dialog.setTitle("Rate Us");
		dialog.setMessage("If you like " + TITLE
				+ ", please give us some stars and comment." + "\nThanks for your support!");

		dialog.setPositiveButton("Rate Us",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						try {
							// The market: scheme opens the store app; if no activity handles it,
							// the exception is printed and the opt-out is still saved.
							mContext.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id="
											+ PACKAGE_NAME)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}
					}
				});
		dialog.setNeutralButton("Later",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (editor != null) {
							// After the reset, the next launch counts 1 and the one after reaches
							// 2, so the prompt returns two launches later.
							editor.putLong("launch_count", 0);
							editor.commit();
						}
					}
				});
		dialog.setNegativeButton("No,thanks",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}
					}
				});

		dialog.show();
	}
}
