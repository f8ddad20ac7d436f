package ru.cylaren.GameEngine.util;

import java.util.HashMap;

/**
 * Stand-in for the store billing helper's inventory: the purchases owned, by SKU.
 */
public class Inventory {
	HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
