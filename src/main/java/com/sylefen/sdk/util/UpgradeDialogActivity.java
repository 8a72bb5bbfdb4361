package com.sylefen.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenreno.opdivo.R;

/**
 * Asks the user to upgrade: the message, a button that opens the download URL and, only when
 * NO_BUTTON_OPTION is true, a "No Thanks" button. Without it the prompt cannot be dismissed.
 */
public class UpgradeDialogActivity extends Activity {

	private boolean noButtonOption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_dialog);
		final Intent intent = getIntent();
		noButtonOption = intent.getBooleanExtra("NO_BUTTON_OPTION", false);
		// Touching outside closes the prompt only when it may be dismissed.
		setFinishOnTouchOutside(noButtonOption);
		((TextView) findViewById(R.id.upgrade_message)).setText(intent.getStringExtra("CUSTOM_MESSAGE"));
		findViewById(R.id.upgrade_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DOWNLOAD_URL must be present; Uri.parse throws on null. The prompt stays open
				// after the viewer starts.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("DOWNLOAD_URL"))));
			}
		});
		View noThanks = findViewById(R.id.upgrade_no_thanks);
		// The listener is set either way, but a GONE button cannot be clicked.
		noThanks.setVisibility(noButtonOption ? View.VISIBLE : View.GONE);
		noThanks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed unless dismissing is allowed, so the prompt cannot be closed that way.
		if (noButtonOption) {
			super.onBackPressed();
		}
	}
}
