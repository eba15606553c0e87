/*
 * Topping record with an id, a price read through getPrice, and toString giving the name.
 */
package com.weltavel.weltavel.models;

/**
 * A topping whose price is added to the item's.
 */
public class Toppings
{
	private String id;
	private String name;
	private double price;

	public String getId()
	{
		return this.id;
	}

	public double getPrice()
	{
		return this.price;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
