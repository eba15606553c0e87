/*
 * Side record; getId is its only accessor, and toString gives the name for display.
 */
package com.weltavel.weltavel.models;

/**
 * A side that comes with an item at no charge.
 */
public class Sides
{
	private String id;
	private String name;

	public String getId()
	{
		return this.id;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
