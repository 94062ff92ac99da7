/*
 * Callbacks through which GooglePlayBillingClient reports connection state, product lookups,
 * cancellations, failures with response codes, and completed purchases with their tokens.
 */
package com.elravo.floatingshelter;

public interface IGooglePlayBillingClientEvents {
    void onBillingClientConnected();
    void onBillingClientDisconnected();
    void onBillingProductDetailsReady(String productId);
    void onBillingProductDetailsFailed(String productId);
    void onBillingCancel();
    void onBillingFailed(int responseCode);
    void onBillingPurchased(String productId, String purchaseToken);
}
