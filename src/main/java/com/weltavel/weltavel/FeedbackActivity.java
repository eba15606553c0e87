package com.weltavel.weltavel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens an email for feedback in the user's mail app, then closes.
 */
public class FeedbackActivity extends BypassActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@company.example"))
												.putExtra(Intent.EXTRA_SUBJECT, "Feedback"), "Send Feedback"));
		finish();
	}
}
