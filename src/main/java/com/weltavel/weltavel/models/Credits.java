/*
 * Balance record for one venue; balance is the only field that can change, through setBalance.
 */
package com.weltavel.weltavel.models;

/**
 * A user's stored value at one venue.
 */
public class Credits
{
	private String venue_id;
	private double balance;

	public String getVenueId()
	{
		return this.venue_id;
	}

	public double getBalance()
	{
		return this.balance;
	}

	public void setBalance(double balance)
	{
		this.balance = balance;
	}
}
