/*
 * Stand-in for the in-app billing helper, which no registry serves; the store's billing service
 * can't be had here. Only the members that the Activity calls are written.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the store. The store here sells nothing, holds no purchase and takes no payment
 * until a test's own call to sell, hold or takePayment says so; resetStore empties it again.
 */
public class IabHelper
{
	private static final Map<String, String> prices = new HashMap<String, String>();
	private static final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private static boolean paying = false;

	public static void sell(String sku, String price)
	{
		prices.put(sku, price);
	}

	public static void hold(String sku, int purchaseState)
	{
		purchases.put(sku, new Purchase(sku, null, purchaseState));
	}

	public static void takePayment(boolean take)
	{
		paying = take;
	}

	public static void resetStore()
	{
		prices.clear();
		purchases.clear();
		paying = false;
	}

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Context context;
	/** Kept as given: never decoded, printed or checked. */
	private final String base64PublicKey;

	private int requestCode = -1;
	private String sku;
	private String extraData;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey)
	{
		this.context = context;
		this.base64PublicKey = base64PublicKey;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(false));
	}

	/** Opens the store's purchase screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
	{
		this.requestCode = requestCode;
		this.sku = sku;
		this.extraData = extraData;
		this.purchaseListener = listener;
		act.startActivityForResult(new Intent(IabHelper.class.getName() + ".PURCHASE").putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (purchaseListener == null || requestCode != this.requestCode)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode == Activity.RESULT_OK && paying)
		{
			Purchase purchase = new Purchase(sku, extraData, 0);
			purchases.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(false), purchase);
		}
		else
		{
			listener.onIabPurchaseFinished(new IabResult(true), null);
		}
		return true;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null)
		{
			for (String moreSku : moreSkus)
			{
				if (prices.containsKey(moreSku))
					inventory.addSkuDetails(moreSku, new SkuDetails(prices.get(moreSku)));
			}
		}
		for (Purchase purchase : purchases.values())
			inventory.addPurchase(purchase);
		return inventory;
	}

	/** Ends the helper: a purchase still pending is dropped. */
	public void dispose()
	{
		purchaseListener = null;
	}
}
