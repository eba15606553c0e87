/*
 * Shows a MonthYearDateSlider as this fragment's dialog and passes the picked year and month to
 * the activity the fragment is attached to. The callback reads the listener stored in onAttach, so
 * it only works once the fragment has been attached.
 */
package com.weltavel.weltavel.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weltavel.weltavel.widgets.DateSlider;
import com.weltavel.weltavel.widgets.MonthYearDateSlider;

import java.util.Calendar;

/**
 * Month and year picker for a card's expiration, starting at the current month. The host
 * activity gets the choice.
 */
public class DatePickerFragment extends DialogFragment {
	
	/**
	 * Set in onAttach; read only inside the slider's callback.
	 */
	private OnDateSelectedListener mListener;
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement OnDateSelectedListener, or this cast throws.
		mListener = (OnDateSelectedListener) activity;
		super.onAttach(activity);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Calendar.getInstance() supplies today; the slider copies it and moves its copy to the
		// first of the month.
		return new MonthYearDateSlider(getActivity(), new DateSlider.OnDateSetListener() {
			
			@Override
			public void onDateSet(DateSlider view, Calendar selectedDate) {
				// Calendar.MONTH is zero-based; the listener takes 1-12.
				mListener.onDateSelected(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH) + 1);
			}
		}, Calendar.getInstance());
	}
	
	public interface OnDateSelectedListener {
		public void onDateSelected(int year, int month);
	}
}
