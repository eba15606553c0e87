/*
 * Adds a whole-row click to the menu rows that opens DetailActivity for the row's item. The
 * parent's add and remove buttons keep working as before.
 */
package com.weltavel.weltavel.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.weltavel.weltavel.Bypass;
import com.weltavel.weltavel.DetailActivity;
import com.weltavel.weltavel.models.Items;

import java.util.List;

/**
 * The menu rows for merchandise; tapping a row shows the product.
 */
public class MerchandisesArrayAdapter extends ItemsArrayAdapter {
	
	public MerchandisesArrayAdapter(Context context, List<Items> items) {
		super(context, items);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent inflates and binds the row and its buttons; only the row click is added here.
		View row = super.getView(position, convertView, parent);
		
		final Items item = getItem(position);
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// DetailActivity reads the product from Bypass.item; its cart entry comes back to
				// MerchandiseActivity as RESULT_OK.
				Bypass.item = item;
				((Activity) getContext()).startActivityForResult(new Intent(getContext(), DetailActivity.class), 0);
			}
		});
		
		return row;
	}
}
