// Stand-in for the Play Store's side of billing (billing service, not rebuilt): the catalog, the
// features the store supports and this account's purchases. Unpaid: a billing flow is cancelled
// unless a test's own call to setPurchase has the user pay for that product.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayStore {
    static final Set<String> supportedFeatures = new HashSet<>();
    static final Map<String, String> productTypes = new HashMap<>();
    static final Map<String, List<String>> offerTokens = new HashMap<>();
    static final Map<String, Integer> paymentsDue = new HashMap<>();
    static final List<Purchase> purchases = new ArrayList<>();
    static boolean serviceAvailable = true;
    /** The offer token of the last subscription flow launched through the ProductDetails API. */
    public static String lastOfferToken;

    private PlayStore() {
    }

    public static void markFeatureSupported(String feature) {
        supportedFeatures.add(feature);
    }

    /** Adds a product of type "inapp" or "subs"; a subscription sells the offers given. */
    public static void addProduct(String productId, String productType, String... subscriptionOfferTokens) {
        productTypes.put(productId, productType);
        offerTokens.put(productId, Arrays.asList(subscriptionOfferTokens));
    }

    /** Tests only: the next billing flow for the product ends in a purchase in this state. */
    public static void setPurchase(String productId, int purchaseState) {
        paymentsDue.put(productId, purchaseState);
    }

    /** Tests only: while unavailable, every connection attempt fails with BILLING_UNAVAILABLE. */
    public static void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    public static void reset() {
        supportedFeatures.clear();
        productTypes.clear();
        offerTokens.clear();
        paymentsDue.clear();
        purchases.clear();
        serviceAvailable = true;
        lastOfferToken = null;
    }

    static boolean owns(String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }
}
