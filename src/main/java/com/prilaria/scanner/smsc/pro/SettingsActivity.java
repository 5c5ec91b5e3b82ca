/*
 * Settings screen with one field. onCreate fills the field from the "Settings" preferences, and
 * Save writes the trimmed text back and closes the screen. Empty input is refused with a toast and
 * the screen stays open.
 */
package com.prilaria.scanner.smsc.pro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits the default delivery e-mail ("shareemail" in the "Settings" preferences) that "Email to
 * Myself" sends to.
 */
public class SettingsActivity extends BaseActivity {
	EditText emailText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		setTitle("Settings");
		emailText = (EditText) findViewById(R.id.settings_email);
		SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);
		// Without a saved address the field starts empty.
		String emailId = preferences.getString("shareemail", "");
		emailText.setText(emailId);
		findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming first means input made only of spaces is refused like empty input, and
				// saved addresses have no outer spaces.
				String email = emailText.getText().toString().trim();
				if (email.equals("")) {
					Toast.makeText(SettingsActivity.this, "empty string not allowed", Toast.LENGTH_LONG).show();
				} else {
					SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
					editor.putString("shareemail", email);
					// commit writes synchronously, so the value is stored before finish returns to
					// the caller.
					editor.commit();
					finish();
				}
			}
		});
	}
}
