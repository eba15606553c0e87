/*
 * A list fragment that only turns on options-menu callbacks, so pages built on it receive menu
 * item presses.
 */
package com.weltavel.weltavel.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Base of the Eat, Drink and Alcohol pages. It inflates no menu of its own: the items, such as
 * menu_refresh, come from the host activity's menu and reach the page through
 * onOptionsItemSelected.
 */
public class MenuFragment extends SherlockListFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this call, the fragment's onOptionsItemSelected is not invoked.
		setHasOptionsMenu(true);
	}
}
