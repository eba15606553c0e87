/*
 * Ties a pager's pages to a fragment list the caller owns. getItem and getCount read the list, and
 * getItemPosition reports fragments that have been removed from it. instantiateItem and
 * destroyItem reconcile the pager's restored fragments and per-position saved state with the list.
 * The one-argument constructor shares the static Bypass.mainFragments, so changes to it appear
 * after notifyDataSetChanged.
 */
package com.weltavel.weltavel.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.weltavel.weltavel.Bypass;

import java.util.List;

/**
 * Pages are the fragments of a list the caller keeps. After removing or adding fragments the
 * caller calls notifyDataSetChanged: pages no longer in the list are removed from the
 * FragmentManager and new ones are created.
 */
public class SimpleViewPagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Titles for the main pager's five positions, in order.
	 */
	private static final String[] TITLES = new String[] { "Seat", "Eat", "Drink", "Alcohol", "Cart" };
	
	/**
	 * Not copied: the adapter and the caller share one list, and instantiateItem writes into it.
	 */
	private final List<Fragment> mFragments;
	private final String[] mTitles;
	
	/**
	 * The fragment last destroyed at each position. FragmentStatePagerAdapter keeps its saved
	 * state by position and would hand it to the next fragment put there.
	 */
	private final SparseArray<Fragment> mDestroyed = new SparseArray<Fragment>();
	
	/**
	 * The main pager: Bypass.mainFragments.
	 */
	public SimpleViewPagerAdapter(FragmentManager fragmentManager) {
		this(fragmentManager, Bypass.mainFragments, TITLES);
	}
	
	public SimpleViewPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, String[] titles) {
		super(fragmentManager);
		
		mFragments = fragments;
		mTitles = titles;
	}
	
	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}
	
	@Override
	public int getCount() {
		return mFragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Positions beyond the titles array get an empty title.
		return position < mTitles.length ? mTitles[position] : "";
	}
	
	/**
	 * A fragment no longer in the list gets POSITION_NONE, so the pager destroys its page.
	 */
	@Override
	public int getItemPosition(Object object) {
		int position = mFragments.indexOf(object);
		
		return position >= 0 ? position : POSITION_NONE;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super may return a fragment other than the listed one, such as one the FragmentManager
		// restored.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		
		// After recreation the FragmentManager hands back its restored copy of a page; the list
		// takes it in place of the old instance, so the page is kept and not replaced.
		Fragment listed = mFragments.get(position);
		// The class check keeps a fragment of a different page type from replacing the listed one
		// at this position.
		if (fragment != listed && fragment.getClass() == listed.getClass()) {
			mFragments.set(position, fragment);
		}
		
		// A new fragment in place of a removed one starts fresh, without the removed one's state.
		Fragment destroyed = mDestroyed.get(position);
		// Cleared on every instantiate, so a mark only affects the first page created after a
		// destroy.
		mDestroyed.remove(position);
		// The same instance coming back keeps its state; only a different instance is treated as a
		// new page.
		if (destroyed != null && destroyed != fragment) {
			fragment.setInitialSavedState(null);
		}
		
		return fragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		
		// Recorded after super, which has already saved the fragment's state under this position.
		mDestroyed.put(position, (Fragment) object);
	}
}
