/*
 * Screen that restores a page's original image. It shows the bitmap DocumentStore currently holds,
 * and OK asks the store to save that bitmap as the page's edited image. Both buttons finish the
 * screen; only OK reports RESULT_OK.
 */
package com.prilaria.scanner.smsc.pro;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the page's original image, which the caller put in DocumentStore with pageId set, and on
 * confirmation saves it as the page's edited image and thumbnail. Returns RESULT_OK after saving,
 * RESULT_CANCELED otherwise.
 */
public class Revert extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.revert);
		setTitle("Revert");
		((ImageView) findViewById(R.id.revert_image)).setImageBitmap(DocumentStore.getInstance(this).getCurrentBitmap());

		findViewById(R.id.revert_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// savePage writes the store's current bitmap under the page's pageId, so the
				// caller must not change pageId or the bitmap while this screen is open.
				DocumentStore.getInstance(Revert.this).savePage("Edited");
				// The caller uses RESULT_OK as the sign to reload the page's images.
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.revert_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
