/*
 * Holds an id and a text, with no accessors or other members.
 */
package com.weltavel.weltavel.models;

/**
 * A hint a venue shows its visitors.
 */
public class Tooltips
{
	private String id;
	private String text;
}
