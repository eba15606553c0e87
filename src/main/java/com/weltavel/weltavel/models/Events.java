/*
 * Holds an id, a name and a start time, all as strings, with no accessors.
 */
package com.weltavel.weltavel.models;

/**
 * An event at a venue.
 */
public class Events
{
	private String id;
	private String name;
	private String starts_at;
}
