// Stand-in for Amazon in-app purchasing v1's Receipt (not available here).
package com.amazon.inapp.purchasing;

public final class Receipt {
	private final String sku, purchaseToken;
	private final Item.ItemType itemType;

	Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
		this.sku = sku;
		this.itemType = itemType;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
