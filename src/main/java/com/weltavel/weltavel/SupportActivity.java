package com.weltavel.weltavel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens an email to support in the user's mail app, then closes.
 */
public class SupportActivity extends BypassActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@company.example"))
												.putExtra(Intent.EXTRA_SUBJECT, "Support request"), "Contact Support"));
		finish();
	}
}
