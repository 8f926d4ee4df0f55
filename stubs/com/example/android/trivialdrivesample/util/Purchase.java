/*
 * Stand-in for the in-app billing helper, which no registry serves; the store's billing service
 * can't be had here. Only the members that the Activity calls are written.
 */
package com.example.android.trivialdrivesample.util;

/** A purchase that the store holds; state 0 is purchased. */
public class Purchase
{
	private final String sku;
	private final String developerPayload;
	private final int purchaseState;

	public Purchase(String sku, String developerPayload, int purchaseState)
	{
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.purchaseState = purchaseState;
	}

	public String getSku()
	{
		return sku;
	}

	public String getDeveloperPayload()
	{
		return developerPayload;
	}

	public int getPurchaseState()
	{
		return purchaseState;
	}
}
