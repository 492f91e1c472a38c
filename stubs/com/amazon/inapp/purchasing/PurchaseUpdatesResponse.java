/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service, not rebuilt here): see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import java.util.List;

public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String requestId;
	private final PurchaseUpdatesRequestStatus status;
	private final List<Receipt> receipts;
	private final Offset offset;
	private final boolean more;

	PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, List<Receipt> receipts, Offset offset, boolean more) {
		this.requestId = requestId;
		this.status = status;
		this.receipts = receipts;
		this.offset = offset;
		this.more = more;
	}

	public String getRequestId() {
		return requestId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public List<Receipt> getReceipts() {
		return receipts;
	}

	public Offset getOffset() {
		return offset;
	}

	public boolean isMore() {
		return more;
	}
}
