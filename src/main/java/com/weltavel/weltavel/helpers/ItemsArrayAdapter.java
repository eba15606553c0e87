/*
 * Builds menu rows whose count and remove state come from the shared Bypass.cart. The add and
 * remove buttons change that cart and then redraw the whole list. Items with sides or toppings are
 * not added here: add hands them to the cart's listener instead.
 */
package com.weltavel.weltavel.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.weltavel.weltavel.Bypass;
import com.weltavel.weltavel.R;
import com.weltavel.weltavel.models.Items;

import java.util.List;

/**
 * Menu rows: name, price, how many of the item are in the cart whatever its sides and toppings,
 * and add and remove buttons.
 */
public class ItemsArrayAdapter extends ArrayAdapter<Items> {
	
	public ItemsArrayAdapter(Context context, List<Items> items) {
		super(context, R.layout.bl_item_row, items);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.bl_item_row, parent, false);
		
		final Items item = getItem(position);
		// Read once per row; the shown count, its visibility and the remove button's state all
		// follow from it.
		int quantity = Bypass.cart.getQuantity(item, true);
		
		((TextView) row.findViewById(R.id.bl_name)).setText(item.getName());
		((TextView) row.findViewById(R.id.bl_price)).setText(String.format("$%.2f", item.getPrice()));
		
		TextView count = (TextView) row.findViewById(R.id.bl_quantity);
		count.setText(String.valueOf(quantity));
		// INVISIBLE rather than GONE, so the row keeps its layout when the count is hidden.
		count.setVisibility(quantity > 0 ? View.VISIBLE : View.INVISIBLE);
		
		Button add = (Button) row.findViewById(R.id.bl_add);
		// Listeners are set again on every call, so a recycled row acts on its current item, not
		// on the one it last showed.
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sides are chosen first, then toppings; the host adds the item once they are
				// picked. A plain item goes in as a copy so each cart entry is its own object.
				if (item.hasSides()) {
					Bypass.cart.getListener().showSides(item);
				} else if (item.hasToppings()) {
					Bypass.cart.getListener().showToppings(item);
				} else {
					Bypass.cart.add(item.clone());
				}
				
				// Redraws every row so counts and remove buttons match the cart. On the sides and
				// toppings paths the cart has not changed yet at this point.
				notifyDataSetChanged();
			}
		});
		
		Button remove = (Button) row.findViewById(R.id.bl_remove);
		// Disabled at zero, so remove can only be pressed while the cart holds this item.
		remove.setEnabled(quantity > 0);
		remove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bypass.cart.remove(item);
				notifyDataSetChanged();
			}
		});
		
		return row;
	}
}
