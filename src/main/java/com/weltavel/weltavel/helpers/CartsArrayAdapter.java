/*
 * Fills bl_cart_row views for each cart line. The count comes from the shared Bypass.cart, not
 * from the item, so every redraw shows the cart as it is at that moment.
 */
package com.weltavel.weltavel.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltavel.weltavel.Bypass;
import com.weltavel.weltavel.R;
import com.weltavel.weltavel.models.Items;

import java.util.List;

/**
 * A row per cart line (an item with its sides and toppings): quantity, name, modifiers, unit
 * price with toppings. Removing is done on the menu rows.
 */
public class CartsArrayAdapter extends ArrayAdapter<Items> {
	
	public CartsArrayAdapter(Context context, List<Items> items) {
		super(context, R.layout.bl_cart_row, items);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list's context inflates the row, so the adapter may outlive the activity it was
		// made for.
		View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.bl_cart_row, parent, false);
		
		final Items item = getItem(position);
		
		((TextView) row.findViewById(R.id.bl_quantity)).setText(String.valueOf(Bypass.cart.getQuantity(item)));
		((TextView) row.findViewById(R.id.bl_name)).setText(item.getName());
		((TextView) row.findViewById(R.id.bl_price)).setText(String.format("$%.2f", item.getPriceIncludingToppings()));
		
		TextView modifiers = (TextView) row.findViewById(R.id.bl_modifiers);
		modifiers.setText(item.getModifiersString());
		// GONE rather than INVISIBLE, so a line without modifiers takes no space. The text is set
		// in both cases, so a recycled row never keeps the previous line's modifiers.
		modifiers.setVisibility(item.getModifiersString().length() > 0 ? View.VISIBLE : View.GONE);
		
		return row;
	}
}
