// Stand-in for Amazon in-app purchasing v1 (not available here): there is no store, so item data and purchases fail and there are no past purchases.
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import android.os.Handler;
import android.os.Looper;

public final class PurchasingManager {
	private static PurchasingObserver observer;

	public static void registerObserver(PurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			public void run() {
				// This stub always reports sandbox mode, whereas the real SDK passes whether it is
				// running against the sandbox tester.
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
				observer.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
	}

	public static void initiatePurchaseUpdatesRequest(final Offset offset) {
		post(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, new LinkedHashSet<Receipt>(), offset));
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
