package com.xalopex.util;

import java.util.HashMap;
import java.util.Map;

/** The items the user owns, by SKU, each with a signature that verified. */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
