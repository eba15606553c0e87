// Stand-in for the SlidingMenu library's activity, which no registry here serves: a
// SherlockFragmentActivity whose content sits in a SlidingMenu with a view behind it.
package com.slidingmenu.lib.app;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	public void setContentView(int layout) {
		setContentView(getLayoutInflater().inflate(layout, null));
	}

	@Override
	public void setContentView(View view) {
		getSlidingMenu().setContent(view);
		super.setContentView(mSlidingMenu);
	}

	/**
	 * This stub accepts an activity that never calls this; the library's activity throws in
	 * onPostCreate when no behind view was set.
	 */
	public void setBehindContentView(int layout) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layout, null));
	}

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null)
			mSlidingMenu = new SlidingMenu(this);
		return mSlidingMenu;
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	public void showAbove() {
		getSlidingMenu().showAbove();
	}

	public void showBehind() {
		getSlidingMenu().showBehind();
	}
}
