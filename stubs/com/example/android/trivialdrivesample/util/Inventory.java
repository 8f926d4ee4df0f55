/*
 * Stand-in for the in-app billing helper, which no registry serves; the store's billing service
 * can't be had here. Only the members that the Activity calls are written.
 */
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

/** The store's answer to a query: product details and purchases, by SKU. */
public class Inventory
{
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	void addSkuDetails(String sku, SkuDetails details)
	{
		skuMap.put(sku, details);
	}

	void addPurchase(Purchase purchase)
	{
		purchaseMap.put(purchase.getSku(), purchase);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return purchaseMap.get(sku);
	}
}
