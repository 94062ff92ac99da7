// Stand-in for the Play Billing library (billing service, not rebuilt): a completed purchase in the store's history.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class PurchaseHistoryRecord {
    private final String productId;
    private final String purchaseToken;

    PurchaseHistoryRecord(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord{" + productId + ", " + purchaseToken + "}";
    }
}
