package com.weltavel.weltavel.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps each cart id to the list of identical items added under it. Total and counts are kept
 * alongside and must change with every add and remove.
 */
public class Carts extends HashMap<String, List<Items>>
{
	private static final long serialVersionUID = 1L;

	private double mTotal;
	private int mCount;
	private int mAlcoholCount;
	private int mDealCount;
	private OnCartsListener mListener;
	private OnCartsListener mMerchandiseListener;

	@Override
	public void clear()
	{
		// super.clear only empties the map, so the running totals are zeroed here as well.
		super.clear();
		mTotal = 0;
		mCount = 0;
		mAlcoholCount = 0;
		mDealCount = 0;
		if (mListener != null)
			mListener.cleared();
		if (mMerchandiseListener != null)
			mMerchandiseListener.cleared();
	}

	public int getAlcoholCount()
	{
		return mAlcoholCount;
	}

	public int getCount()
	{
		return mCount;
	}
	
	public int getDealCount()
	{
		return mDealCount;
	}

	public double getTotal()
	{
		return mTotal;
	}

	/**
	 * Returns one item per cart id. This relies on no list being empty, which holds because
	 * removeItem drops a key when its list empties.
	 */
	public List<Items> getItems()
	{
		List<Items> items = new ArrayList<Items>();
		for (String id : this.keySet())
			items.add(this.get(id).get(0));
		return items;
	}

	public OnCartsListener getListener()
	{
		return mListener;
	}

	public void add(Deals deal)
	{
		addDeal(deal);
	}

	public void add(Items item)
	{
		addItem(item);
	}

	public void remove(Deals deal)
	{
		removeDeal(deal);
	}

	public void remove(Items item)
	{
		removeItem(item);
	}
	
	public void incrementDealCount()
	{
		mDealCount++;
	}
	
	public void decrementDealCount()
	{
		mDealCount--;
	}

	// Set the listener for cart events
	public void setOnCartsListener(OnCartsListener listener)
	{
		mListener = listener;
	}

	// Set the listener for cart events
	public void setOnCartsMerchandiseListener(OnCartsListener listener)
	{
		mMerchandiseListener = listener;
	}

	private void addDeal(Deals deal)
	{
		// The item takes the deal's price and id before it is added, so the total counts the deal
		// price.
		mDealCount++;
		Items item = deal.getItem();
		item.setPrice(deal.getPrice());
		item.setDealId(deal.getId());
		addItem(item);
	}

	private void addItem(Items item)
	{
		List<Items> items = new ArrayList<Items>();
		if (containsKey(cartId(item)))
			items = get(cartId(item));
		items.add(item);
		put(cartId(item), items);

		incrementTotal(item);
		incrementCount(item);

		// Listeners are told only after total and counts change, so they see the updated values.
		if (mListener != null)
			mListener.itemAdded(item);
		if (mMerchandiseListener != null)
			mMerchandiseListener.itemAdded(item);
	}

	// Determines the unique hash id for the cart based on the item id and modifiers
	public static String cartId(Items item)
	{
		StringBuilder id = new StringBuilder();
		id.append(item.getId() + ",");
		for (Toppings t : item.getToppings())
			id.append("t" + t.getId() + ",");
		for (Sides s : item.getSides())
			id.append("s" + s.getId() + ",");
		return id.toString();
	}

	// Grab the number of items of either a certain cart id or when like is true, all of item id
	public int getQuantity(Items item, boolean like)
	{
		int quantity = 0;

		// Get the quantity of all, disregarding toppings and sides
		if (like)
		{
			for (String id : this.keySet())
			{
				// The part before the first comma is the item id.
				String item_id = id.split(",")[0];
				if (item_id.equalsIgnoreCase(item.getId()))
					quantity += this.get(id).size();
			}

		}
		// Get the quantity of the item only with the same toppings and sides
		else
			quantity = getQuantity(item);

		return quantity;
	}

	public int getQuantity(Items item)
	{
		int quantity = 0;

		String identifier = cartId(item);
		if (get(identifier) != null)
			quantity = get(identifier).size();

		return quantity;
	}

	private void decrementCount(Items item)
	{
		mCount--;
		if (item.isAlcohol())
			mAlcoholCount -= item.getWeight();
	}

	private void decrementTotal(Items item)
	{
		mTotal -= item.getPrice();
		for (Toppings topping : item.getToppings())
			mTotal -= topping.getPrice();
	}

	/**
	 * mAlcoholCount sums weight, not items. Two alcohol items of weight 2 raise it by 4.
	 */
	private void incrementCount(Items item)
	{
		mCount++;
		if (item.isAlcohol())
			mAlcoholCount += item.getWeight();
	}

	/**
	 * Sides add nothing to the total. Price 5.00 with toppings 0.50 and 0.75 adds 6.25.
	 */
	private void incrementTotal(Items item)
	{
		mTotal += item.getPrice();
		for (Toppings topping : item.getToppings())
			mTotal += topping.getPrice();
	}

	private void removeDeal(Deals deal)
	{
		mDealCount--;
		Items item = deal.getItem();
		item.setPrice(deal.getPrice());
		item.setDealId(deal.getId());
		removeItem(item);
	}

	private void removeItem(Items item)
	{
		List<Items> items = new ArrayList<Items>();

		for (String id : this.keySet())
		{
			// Matches on item id alone, so the first cart id found for that item loses its last
			// entry, whatever its toppings and sides.
			if (id.startsWith(item.getId() + ","))
			{
				items = get(id);
				// A menu row passes the menu item with every topping, so the entry taken out is deducted.
				Items removed = items.remove(items.size() - 1);
				// Removing a key while iterating keySet only works because the loop breaks right
				// after. Continuing would throw ConcurrentModificationException.
				if (items.size() == 0)
					remove(id);

				decrementTotal(removed);
				decrementCount(item);

				if (mListener != null)
					mListener.itemRemoved(item);
				if (mMerchandiseListener != null)
					mMerchandiseListener.itemRemoved(item);
				
				// We only want to remove one at a time
				break;
			}
		}
	}

	// Listener method for events within the cart
	public interface OnCartsListener
	{
		void cleared();

		void itemAdded(Items item);

		void itemRemoved(Items item);
		
		void showSides(Items item);
		
		void showToppings(Items item);
	};
}
