/*
 * A read-only pairing of an item with a deal price kept apart from the item's own price.
 */
package com.weltavel.weltavel.models;

/**
 * An item offered at a deal price.
 */
public class Deals
{
	private String id;
	private double price;
	private Items item;

	public String getId()
	{
		return this.id;
	}

	public double getPrice()
	{
		return this.price;
	}

	public Items getItem()
	{
		return this.item;
	}
}
