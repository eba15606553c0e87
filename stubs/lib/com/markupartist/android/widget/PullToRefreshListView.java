// Stand-in for the pull-to-refresh ListView library, which no registry here serves: a ListView
// with a header; pulling the list down at its top, or tapping the header, asks for a refresh.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	/**
	 * How far, in pixels, the list must be pulled down to refresh.
	 */
	private static final int PULL = 60;

	private TextView mHeader;
	private OnRefreshListener mListener;
	private float mDownY;
	private boolean mRefreshing;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mHeader = new TextView(context);
		mHeader.setPadding(16, 16, 16, 16);
		mHeader.setText("Tap or pull down to refresh...");
		mHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { refresh(); }
		});
		addHeaderView(mHeader, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setText("Tap or pull down to refresh...");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			mDownY = event.getY();
		else if (event.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0 && event.getY() - mDownY > PULL)
			refresh();

		return super.onTouchEvent(event);
	}

	private void refresh() {
		if (mRefreshing || mListener == null)
			return;

		mRefreshing = true;
		mHeader.setText("Loading...");
		mListener.onRefresh();
	}
}
