// Stand-in for Amazon in-app purchasing v1 (not available here): there is no store, so item data and purchases fail; past purchases are only those a test adds with entitleForTest.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import android.os.Handler;
import android.os.Looper;

public final class PurchasingManager {
	private static PurchasingObserver observer;
	private static final Set<Receipt> RECEIPTS = Collections.synchronizedSet(new LinkedHashSet<Receipt>());

	/** For tests only: records an entitlement as if the user had bought sku. */
	public static void entitleForTest(String sku, String purchaseToken) {
		RECEIPTS.add(new Receipt(sku, Item.ItemType.ENTITLED, purchaseToken));
	}

	public static void registerObserver(PurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static void initiateItemDataRequest(Set<String> skus) {
		post(new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.FAILED, new HashMap<String, Item>()));
			}
		});
	}

	public static void initiatePurchaseRequest(final String sku) {
		post(new Runnable() {
			public void run() {
				boolean owned = false;
				for (Receipt receipt : getReceipts()) {
					owned |= receipt.getSku().equals(sku);
				}
				observer.onPurchaseResponse(new PurchaseResponse(owned ? PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED : PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
	}

	public static void initiatePurchaseUpdatesRequest(final Offset offset) {
		post(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, getReceipts(), offset));
			}
		});
	}

	private static Set<Receipt> getReceipts() {
		synchronized (RECEIPTS) {
			return new LinkedHashSet<Receipt>(RECEIPTS);
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
