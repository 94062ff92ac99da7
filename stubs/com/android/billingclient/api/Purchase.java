// Stand-in for the Play Billing library (billing service, not rebuilt): a purchase in the store's records.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;
    final String productType;
    private final int purchaseState;
    private final String purchaseToken;

    Purchase(String productId, String productType, int purchaseState, String purchaseToken) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        // Returns whatever state setPurchase gave, unchecked; the library reports only the three
        // PurchaseState values.
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase{" + productId + ", state " + purchaseState + ", " + purchaseToken + "}";
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
