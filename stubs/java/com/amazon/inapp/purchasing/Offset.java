package com.amazon.inapp.purchasing;

/**
 * Stand-in for Offset of Amazon's In-App Purchasing API v1: where a purchase updates request
 * starts; BEGINNING asks for every receipt.
 */
public class Offset {

	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
