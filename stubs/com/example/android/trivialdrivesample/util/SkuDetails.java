/*
 * Stand-in for the in-app billing helper, which no registry serves; the store's billing service
 * can't be had here. Only the members that the Activity calls are written.
 */
package com.example.android.trivialdrivesample.util;

/** What the store tells of a product it sells. */
public class SkuDetails
{
	private final String price;

	public SkuDetails(String price)
	{
		this.price = price;
	}

	public String getPrice()
	{
		return price;
	}
}
