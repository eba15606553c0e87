/*
 * A plain Dialog that stores a listener and a private copy of the start date. Subclasses change
 * mTime and call setDate when the user confirms.
 */
package com.weltavel.weltavel.widgets;

import android.app.Dialog;
import android.content.Context;

import java.util.Calendar;

/**
 * Base of the date dialogs: holds the date being picked and the listener that gets it.
 */
public class DateSlider extends Dialog {
	
	/**
	 * May be null, in which case setDate only dismisses the dialog.
	 */
	protected OnDateSetListener mListener;
	protected Calendar mTime;
	
	public DateSlider(Context context, OnDateSetListener listener, Calendar time) {
		super(context);
		
		mListener = listener;
		// A copy, so stepping through dates leaves the caller's Calendar alone.
		mTime = (Calendar) time.clone();
	}
	
	/**
	 * Hands the date shown to the listener and closes the dialog.
	 */
	protected void setDate() {
		if (mListener != null) {
			// Hands over mTime itself, not a copy.
			mListener.onDateSet(this, mTime);
		}
		
		dismiss();
	}
	
	public interface OnDateSetListener {
		public void onDateSet(DateSlider view, Calendar selectedDate);
	}
}
