/*
 * A read-only order record with its money breakdown and an errors list.
 */
package com.weltavel.weltavel.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a placed order, and one entry of the order history. A refused order
 * carries its errors.
 */
public class Receipts
{
	private String id;
	private String friendly_id;
	private String name;
	/**
	 * May be null; toString guards against that.
	 */
	private Concessions concession;
	private boolean inseat;
	private int wait_time;
	private double subtotal;
	private double surcharge;
	private double tip;
	private double credit_used;
	private double total;
	/**
	 * Starts empty, so getErrors is not null unless the field is overwritten.
	 */
	private List<String> errors = new ArrayList<String>();

	public String getId()
	{
		return this.id;
	}

	public String getFriendlyId()
	{
		return this.friendly_id;
	}

	public String getName()
	{
		return this.name;
	}

	public Concessions getConcession()
	{
		return this.concession;
	}

	public boolean isInseat()
	{
		return this.inseat;
	}

	public int getWaitTime()
	{
		return this.wait_time;
	}

	public double getSubtotal()
	{
		return this.subtotal;
	}

	public double getSurcharge()
	{
		return this.surcharge;
	}

	public double getTip()
	{
		return this.tip;
	}

	public double getCreditUsed()
	{
		return this.credit_used;
	}

	public double getTotal()
	{
		return this.total;
	}

	public List<String> getErrors()
	{
		return this.errors;
	}

	@Override
	public String toString()
	{
		// A null concession leaves the middle empty: "Order A1, , $18.50".
		return String.format("Order %s, %s, $%.2f", this.friendly_id, this.concession == null ? "" : this.concession.getName(), this.total);
	}
}
