/*
 * Carries one menu item as read from the menu JSON, with prices, identifiers, flags and optional
 * sides and toppings. Carts reads the id, price, toppings, alcohol flag and weight to key its
 * entries and keep totals, and it overwrites the price and deal id when a deal is added.
 * getPriceIncludingToppings and getModifiersString derive the shown price and modifier text. clone
 * gives a shallow copy, and LineItems holds a line with its item, count, unit price and status
 * flags.
 */
package com.weltavel.weltavel.models;

import com.weltavel.weltavel.Bypass;

import java.util.List;

public class Items implements Cloneable
{
	/**
	 * Exact strings compared by Category.getItemsByCatalogId to sort items into its four lists.
	 */
	public static final String CATALOG_ALCOHOL = "Alcohol";
	public static final String CATALOG_DRINK = "Drink";
	public static final String CATALOG_EAT = "Eat";
	public static final String CATALOG_MERCHANDISE = "Merchandise";

	private double price;
	private double unit_price;
	private String description;
	private String id;
	private String image_url;
	private String name;
	private String menu_name;
	private String state;
	private String uuid;
	private String plu;
	private String sku;
	private String upc;
	private String deal_id;
	private boolean alcohol;
	private boolean archived;
	private boolean cancelled;
	private boolean disabled;
	private boolean ignoreTax;
	private int position;
	private int quantity;
	/**
	 * Carts adds or subtracts this per unit when alcohol is true, so a weight of 2 moves the
	 * alcohol count by two.
	 */
	private int weight;
	private double tax_rate;
	private List<Sides> sides;
	private List<Toppings> toppings;
	private String catalog;

	public double getPrice()
	{
		return price;
	}

	/**
	 * Adds each topping's price to the base price; sides add nothing. For example, 5.00 with
	 * toppings at 0.50 and 0.75 gives 6.25. Toppings must be non-null here.
	 */
	public double getPriceIncludingToppings()
	{
		double toppingsPrice = 0.0;
		for (Toppings topping : toppings)
			toppingsPrice += topping.getPrice();

		return price + toppingsPrice;
	}

	public double getTaxRate()
	{
		return tax_rate;
	}

	public double getUnitPrice()
	{
		return unit_price;
	}

	public boolean isAlcohol()
	{
		return alcohol;
	}

	public boolean isArchived()
	{
		return archived;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public boolean isDisabled()
	{
		return disabled;
	}

	public boolean isIgnoreTax()
	{
		return ignoreTax;
	}

	public int getPosition()
	{
		return position;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public int getWeight()
	{
		return weight;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getDealId()
	{
		return deal_id;
	}

	public String getDescription()
	{
		return description;
	}

	public String getId()
	{
		return id;
	}

	public String getImageUrl()
	{
		return image_url;
	}

	public String getName()
	{
		return name;
	}

	public String getMenuName()
	{
		return menu_name;
	}

	public String getState()
	{
		return state;
	}

	public String getUuid()
	{
		return uuid;
	}

	public String getPlu()
	{
		return plu;
	}

	public String getSku()
	{
		return sku;
	}

	public String getUpc()
	{
		return upc;
	}

	public List<Sides> getSides()
	{
		return sides;
	}

	public List<Toppings> getToppings()
	{
		return toppings;
	}
	
	public void setDealId(String dealId)
	{
		deal_id = dealId;
	}

	/**
	 * Carts passes the deal price here, replacing the menu price on the item object it was given.
	 */
	public void setPrice(double dealPrice)
	{
		this.price = dealPrice;
	}
	
	public void setSides(List<Sides> sides)
	{
		this.sides = sides;
	}

	public void setToppings(List<Toppings> toppings)
	{
		this.toppings = toppings;
	}

	public boolean hasSides()
	{
		return sides != null && !sides.isEmpty();
	}

	public boolean hasToppings()
	{
		return toppings != null && !toppings.isEmpty();
	}

	public String getModifiersString()
	{
		String sideList = Bypass.stringify(getSides(), ", ");
		String toppingList = Bypass.stringify(getToppings(), ", ");

		// The ", " joiner is added only when both parts are non-empty: "Fries" and "Cheese" give
		// "Fries, Cheese", while "" and "Cheese" give "Cheese".
		return sideList + (!sideList.isEmpty() && !toppingList.isEmpty() ? ", " : "") + toppingList;
	}

	public String toString()
	{
		return name;
	}

	@Override
	public Items clone()
	{
		Items item;
		try
		{
			// Object.clone copies fields shallowly, so the clone shares the sides and toppings
			// lists with the original. The catch cannot run because the class implements
			// Cloneable.
			item =  (Items) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			item = null;
		}

		return item;
	}

	/**
	 * As a non-static inner class, each instance is tied to an enclosing Items instance.
	 */
	public class LineItems
	{
		private double unit_price;
		private int count;
		private String id;
		private Items item;
		private boolean cancelled;
		private boolean refunded;
		private boolean hold;

		public boolean isRefunded()
		{
			return refunded;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean onHold()
		{
			return hold;
		}

		public int getCount()
		{
			return count;
		}

		public double getUnitPrice()
		{
			return unit_price;
		}

		public String getId()
		{
			return id;
		}

		public Items getItem()
		{
			return item;
		}
	}
}
