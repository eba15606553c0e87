/*
 * A read-only card record: every field has a getter and none has a setter. errors starts as an
 * empty list, so getErrors is not null unless that field is overwritten.
 */
package com.weltavel.weltavel.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored credit card. The server answers with the number masked, so only its last digits show.
 */
public class Cards
{
	private String id;
	private String name;
	private String number;
	private String expiration_month;
	private String expiration_year;
	/**
	 * Starts empty, so a card with no errors still gives a list to iterate.
	 */
	private List<String> errors = new ArrayList<String>();

	public String getId()
	{
		return this.id;
	}

	public String getName()
	{
		return this.name;
	}

	public String getNumber()
	{
		return this.number;
	}

	public String getExpirationMonth()
	{
		return this.expiration_month;
	}

	public String getExpirationYear()
	{
		return this.expiration_year;
	}

	public List<String> getErrors()
	{
		return this.errors;
	}

	@Override
	public String toString()
	{
		// Name, number as stored, then month/year in parentheses; a null field prints as "null".
		return String.format("%s %s (%s/%s)", this.name, this.number, this.expiration_month, this.expiration_year);
	}
}
