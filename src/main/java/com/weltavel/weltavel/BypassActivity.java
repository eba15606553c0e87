package com.weltavel.weltavel;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the settings screens: gives them the settings action bar, without the home icon.
 */
public class BypassActivity extends SherlockFragmentActivity {

	private ActionBar mActionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bl_actionbar_settings_background));
		mActionBar.setDisplayShowHomeEnabled(false);
	}
}
