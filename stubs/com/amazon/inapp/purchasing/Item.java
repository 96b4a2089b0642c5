// Stand-in for Amazon in-app purchasing v1's Item (not available here).
package com.amazon.inapp.purchasing;

public final class Item {
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String sku, price, title;

	Item(String sku, String price, String title) {
		this.sku = sku;
		this.price = price;
		this.title = title;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}
}
