/*
 * A DateSlider whose layout shows a month and a year with four step buttons and a Set button. Each
 * Step adds to the shared mTime and redraws both fields, and Set sends the date to the listener
 * through setDate. The day is pinned to 1 in the constructor, before any step can run.
 */
package com.weltavel.weltavel.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltavel.weltavel.R;

import java.util.Calendar;

/**
 * Picks a month and year with +/- buttons; Set hands the date to the listener.
 */
public class MonthYearDateSlider extends DateSlider {
	
	/**
	 * Found in onCreate; until then it is null, so showDate only runs from onCreate onward.
	 */
	private TextView mMonth;
	private TextView mYear;
	
	public MonthYearDateSlider(Context context, OnDateSetListener listener, Calendar time) {
		super(context, listener, time);
		
		// The first of the month, so stepping through months never skips a short one.
		mTime.set(Calendar.DAY_OF_MONTH, 1);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bl_date_slider);
		setTitle("Expiration");
		
		mMonth = (TextView) findViewById(R.id.bl_month);
		mYear = (TextView) findViewById(R.id.bl_year);
		
		// Months roll over into the year: + on December shows January of the next year.
		findViewById(R.id.bl_month_up).setOnClickListener(new Step(Calendar.MONTH, 1));
		findViewById(R.id.bl_month_down).setOnClickListener(new Step(Calendar.MONTH, -1));
		findViewById(R.id.bl_year_up).setOnClickListener(new Step(Calendar.YEAR, 1));
		findViewById(R.id.bl_year_down).setOnClickListener(new Step(Calendar.YEAR, -1));
		
		findViewById(R.id.bl_set).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setDate();
			}
		});
		
		showDate();
	}
	
	private void showDate() {
		// %tm gives a two-digit month, so March shows 03; %tY gives the four-digit year.
		mMonth.setText(String.format("%tm", mTime));
		mYear.setText(String.format("%tY", mTime));
	}
	
	/**
	 * One class serves all four buttons: the field says which part moves and the amount says which
	 * way.
	 */
	private class Step implements View.OnClickListener {
		private final int mField;
		private final int mAmount;
		
		Step(int field, int amount) {
			mField = field;
			mAmount = amount;
		}
		
		@Override
		public void onClick(View v) {
			mTime.add(mField, mAmount);
			showDate();
		}
	}
}
