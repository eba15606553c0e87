package com.weltavel.weltavel;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTitleStrip;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.weltavel.weltavel.fragments.AlcoholFragment;
import com.weltavel.weltavel.fragments.DrinkFragment;
import com.weltavel.weltavel.fragments.EatFragment;
import com.weltavel.weltavel.models.Cards;
import com.weltavel.weltavel.models.Carts;
import com.weltavel.weltavel.models.Category;
import com.weltavel.weltavel.models.Concessions;
import com.weltavel.weltavel.models.Items;
import com.weltavel.weltavel.models.Receipts;
import com.weltavel.weltavel.models.Rows;
import com.weltavel.weltavel.models.Sections;
import com.weltavel.weltavel.models.Users;
import com.weltavel.weltavel.models.Venues;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state shared by every screen, and the partner build's styling.
 */
public class Bypass {

	/**
	 * The venue of a partner build, which skips the venue search; null in this build.
	 */
	public static String VENUE_ID = null;

	public static Items item;
	public static Carts cart;
	public static List<Fragment> mainFragments;
	public static Venues venue;
	public static List<Venues> venues;
	public static Concessions concession;
	public static List<Concessions> concessions;
	public static Sections section;
	public static Rows row;
	public static String seat;
	public static Users user;
	public static Cards card;
	public static Receipts receipt;
	public static Category category;
	public static boolean isInseat;

	public static void initialize() {
		cart = new Carts();
		mainFragments = new ArrayList<Fragment>();
	}

	/**
	 * Drops the venue and everything chosen in it.
	 */
	public static void clearVenue() {
		venue = null;
		concession = null;
		concessions = null;
		section = null;
		row = null;
		seat = null;
		category = null;
		isInseat = false;
	}

	public static void populateMenus(Category category) {
		populate(EatFragment.getArrayAdapter(), category.getEatItems());
		populate(DrinkFragment.getArrayAdapter(), category.getDrinkItems());
		populate(AlcoholFragment.getArrayAdapter(), category.getAlcoholItems());
	}

	private static void populate(ArrayAdapter<Items> adapter, List<Items> items) {
		if (adapter == null)
			return;

		// A copy first: the adapter may hold this very list, which clear() would empty.
		List<Items> copy = new ArrayList<Items>(items);
		adapter.clear();
		for (Items item : copy)
			adapter.add(item);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Joins the elements' text with the separator; an element that is itself a list is joined the
	 * same way. A null or empty list gives "".
	 */
	public static String stringify(List<?> list, String separator) {
		StringBuilder text = new StringBuilder();
		if (list == null)
			return "";

		for (Object element : list) {
			if (text.length() > 0)
				text.append(separator);
			text.append(element instanceof List ? stringify((List<?>) element, separator) : String.valueOf(element));
		}
		return text.toString();
	}

	public static boolean isGPSAvailable(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static void applyActionBarCustomizations(Activity activity, ActionBar actionBar) {
		if (VENUE_ID != null)
			actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.bl_partner_actionbar)));
	}

	public static void applyFooterCustomizations(TextView footer) {
		if (VENUE_ID != null)
			footer.setTextColor(footer.getResources().getColor(R.color.bl_partner_footer_text));
	}

	public static void applyMainBackgroundCustomizations(Context context, RelativeLayout background) {
		if (VENUE_ID != null)
			background.setBackgroundColor(context.getResources().getColor(R.color.bl_partner_main_background));
	}

	public static void applyPagerStripCustomizations(Context context, PagerTitleStrip strip, ImageView indicator) {
		if (VENUE_ID != null) {
			strip.setBackgroundColor(context.getResources().getColor(R.color.bl_partner_strip));
			indicator.setBackgroundColor(context.getResources().getColor(R.color.bl_partner_indicator));
		}
	}

	public static void applySettingsBackgroundCustomizations(Context context, LinearLayout background) {
		if (VENUE_ID != null)
			background.setBackgroundColor(context.getResources().getColor(R.color.bl_partner_settings_background));
	}

	public static void applySettingsHeadersCustomizations(TextView... headers) {
		if (VENUE_ID != null)
			for (TextView header : headers)
				header.setTextColor(header.getResources().getColor(R.color.bl_partner_header_text));
	}

	public static void applySettingsSubHeadersCustomizations(TextView... subHeaders) {
		if (VENUE_ID != null)
			for (TextView subHeader : subHeaders)
				subHeader.setTextColor(subHeader.getResources().getColor(R.color.bl_partner_sub_header_text));
	}

	/**
	 * Called for every seat table row; does nothing outside a partner build.
	 */
	public static void applyTableCustomizations(TextView header, Button button) {
		if (VENUE_ID != null) {
			header.setTextColor(header.getResources().getColor(R.color.bl_partner_table_header));
			button.setBackgroundColor(button.getResources().getColor(R.color.bl_partner_table_button));
		}
	}
}
