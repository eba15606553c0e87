// Stand-in for the SlidingMenu library's view, which no registry here serves: it holds the
// content (above) and a settings view (behind) that slides over it, with a drop shadow at its edge.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {

	private FrameLayout mAbove;
	private LinearLayout mBehind;
	private View mShadow;

	public SlidingMenu(Context context) {
		super(context);

		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mBehind = new LinearLayout(context);
		mBehind.setOrientation(LinearLayout.HORIZONTAL);
		mBehind.setVisibility(View.GONE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mShadow = new View(context);
		mBehind.addView(mShadow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		if (mBehind.getChildCount() > 1)
			mBehind.removeViewAt(0);
		mBehind.addView(view, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * The width in pixels of the content left uncovered while the behind view shows.
	 */
	public void setBehindOffset(int offset) {
		((LayoutParams) mBehind.getLayoutParams()).rightMargin = offset;
		mBehind.requestLayout();
	}

	public void setShadowWidth(int width) {
		ViewGroup.LayoutParams params = mShadow.getLayoutParams();
		params.width = width;
		mShadow.setLayoutParams(params);
	}

	public void setShadowDrawable(int resource) {
		mShadow.setBackgroundResource(resource);
	}

	public boolean isBehindShowing() {
		return mBehind.getVisibility() == View.VISIBLE;
	}

	/**
	 * This stub makes the behind view visible at once with no sliding; the library animates the
	 * content aside.
	 */
	public void showBehind() {
		mBehind.setVisibility(View.VISIBLE);
	}

	public void showAbove() {
		mBehind.setVisibility(View.GONE);
	}

	public void toggle() {
		if (isBehindShowing())
			showAbove();
		else
			showBehind();
	}
}
