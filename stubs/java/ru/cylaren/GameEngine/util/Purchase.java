package ru.cylaren.GameEngine.util;

/**
 * Stand-in for the store billing helper's purchase record.
 */
public class Purchase {
	String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
