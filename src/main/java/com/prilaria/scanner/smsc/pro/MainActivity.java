/*
 * Launch activity. onCreate registers itself as removeAdHandler, makes sure the DocumentStore
 * exists and, on a first start only, runs RateUs and shows the inbox fragment. iapCall is the
 * callback the inbox uses for the remove-ads item; it checks the purchase and updates Global.
 */
package com.prilaria.scanner.smsc.pro;

import android.os.Bundle;
import android.widget.Toast;

import billing.BillingService;

/**
 * Start screen: the document inbox in content_frame1 and, beside it, the preview of the chosen
 * document in content_frame2, which the inbox fills.
 */
public class MainActivity extends BaseActivity implements MainInterface {
	/**
	 * The inbox's "Remove Ad" item goes through this handler; it is the running MainActivity.
	 */
	public static MainInterface removeAdHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Set again on every create, so after a recreation the handler points at the live
		// activity.
		removeAdHandler = this;
		// The inbox reads DocumentStore.instance and rootPath before its own getInstance call.
		DocumentStore.getInstance(this);
		// After a restart the fragment manager brings the inbox back by itself.
		if (savedInstanceState == null) {
			// RateUs is inside the first-start branch, so a recreated activity does not count as a
			// new launch.
			RateUs.app_launched(this);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame1, new DocInboxFragment())
					.commit();
		}
	}

	/**
	 * Asks the billing service for the remove-ads purchase. Paid marks the app ad-free; unpaid is
	 * only reported.
	 */
	@Override
	public void iapCall() {
		if (BillingService.isRemoveAdPurchased()) {
			// Only a confirmed purchase changes Global; there is no path here that turns ads back
			// on.
			Global.getInstance(this).setAdFreeAsTrue();
		} else {
			Toast.makeText(this, "Remove Ad is not purchased", Toast.LENGTH_LONG).show();
		}
	}
}
