/*
 * Team record; toString returns its name, and nothing else reads its fields.
 */
package com.weltavel.weltavel.models;

/**
 * A team playing at a venue.
 */
public class Teams
{
	private String id;
	private String name;

	@Override
	public String toString()
	{
		return this.name;
	}
}
