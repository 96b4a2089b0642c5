// Stand-in for Amazon in-app purchasing v1's PurchaseUpdatesResponse (not available here): all receipts come in one page.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

public final class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final PurchaseUpdatesRequestStatus status;
	private final Set<Receipt> receipts;
	private final Offset offset;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Offset offset) {
		this.status = status;
		this.receipts = receipts;
		this.offset = offset;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	/** The stand-in store never revokes a purchase. */
	public Set<String> getRevokedSkus() {
		return Collections.emptySet();
	}

	public boolean isMore() {
		return false;
	}

	public Offset getOffset() {
		return offset;
	}

	@Override
	public String toString() {
		return "PurchaseUpdatesResponse{" + status + ", " + receipts.size() + " receipts}";
	}
}
