/*
 * A row record with a Gson round trip: toJson writes the fields and fromJson reads them back, so a
 * row can be passed as a string.
 */
package com.weltavel.weltavel.models;

import com.google.gson.Gson;

import java.util.List;

/**
 * One row of a section, with the names of its seats.
 */
public class Rows
{
	private String name;
	/**
	 * Null when the JSON has no seats key.
	 */
	private List<String> seats;

	public static Rows fromJson(String json)
	{
		return new Gson().fromJson(json, Rows.class);
	}

	public String getName()
	{
		return this.name;
	}

	public List<String> getSeats()
	{
		return this.seats;
	}

	public String toJson()
	{
		return new Gson().toJson(this);
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
