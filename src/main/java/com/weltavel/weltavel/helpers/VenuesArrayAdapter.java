/*
 * Fills bl_venue_row views for a list of Venues, reusing recycled rows.
 */
package com.weltavel.weltavel.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltavel.weltavel.R;
import com.weltavel.weltavel.models.Venues;

import java.util.List;

/**
 * A row per venue: its name and, when it has one, its team.
 */
public class VenuesArrayAdapter extends ArrayAdapter<Venues> {
	
	public VenuesArrayAdapter(Context context, List<Venues> venues) {
		super(context, R.layout.bl_venue_row, venues);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.bl_venue_row, parent, false);
		
		Venues venue = getItem(position);
		
		((TextView) row.findViewById(R.id.bl_name)).setText(venue.getName());
		
		TextView team = (TextView) row.findViewById(R.id.bl_team);
		team.setText(venue.getTeam());
		// A null or empty team hides the line, and GONE removes its space. The text is set first,
		// so a recycled row never shows the previous venue's team.
		team.setVisibility(venue.getTeam() != null && venue.getTeam().length() > 0 ? View.VISIBLE : View.GONE);
		
		return row;
	}
}
