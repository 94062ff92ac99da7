// Stand-in for the Play Billing library's client (billing service, not rebuilt). It answers from
// PlayStore, on the main looper: connecting succeeds while the service is available, queries give
// the matching catalog products and this account's purchases, and a billing flow reports its
// outcome to the PurchasesUpdatedListener.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // The context argument is ignored here.
        return new Builder();
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Never calls onBillingServiceDisconnected, which the library calls when an established
     * connection drops.
     */
    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        main.post(() -> {
            if (PlayStore.serviceAvailable) {
                connectionState = ConnectionState.CONNECTED;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            } else {
                connectionState = ConnectionState.DISCONNECTED;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE));
            }
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        // Answers from the feature set even when not connected, where the library gives
        // SERVICE_DISCONNECTED.
        return new BillingResult(PlayStore.supportedFeatures.contains(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /**
     * Like the other queries here, this answers OK even when not connected, where the library
     * answers SERVICE_DISCONNECTED.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (inCatalog(product.productId, product.productType)) {
                found.add(new ProductDetails(product.productId, product.productType, PlayStore.offerTokens.get(product.productId)));
            }
        }
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (inCatalog(sku, params.type)) {
                found.add(new SkuDetails(sku, params.type));
            }
        }
        main.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /**
     * OK once the flow is shown; the user's answer goes to the PurchasesUpdatedListener: a
     * purchase where one is due, ITEM_ALREADY_OWNED for an in-app product bought before, else
     * USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (connectionState != ConnectionState.CONNECTED) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String productId;
        String productType;
        if (params.skuDetails != null) {
            productId = params.skuDetails.getSku();
            productType = params.skuDetails.type;
        } else {
            BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
            productId = item.productDetails.getProductId();
            productType = item.productDetails.getProductType();
            if (ProductType.SUBS.equals(productType)) {
                PlayStore.lastOfferToken = item.offerToken;
                if (!PlayStore.offerTokens.get(productId).contains(item.offerToken)) {
                    return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
                }
            }
        }
        if (!inCatalog(productId, productType)) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        final int outcome;
        final List<Purchase> bought;
        Integer dueState = PlayStore.paymentsDue.remove(productId);
        if (dueState != null) {
            Purchase purchase = new Purchase(productId, productType, dueState, UUID.randomUUID().toString());
            PlayStore.purchases.add(purchase);
            outcome = BillingResponseCode.OK;
            bought = Collections.singletonList(purchase);
        } else if (ProductType.INAPP.equals(productType) && PlayStore.owns(productId)) {
            outcome = BillingResponseCode.ITEM_ALREADY_OWNED;
            bought = null;
        } else {
            outcome = BillingResponseCode.USER_CANCELED;
            bought = null;
        }
        main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(outcome), bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : PlayStore.purchases) {
            if (purchase.productType.equals(params.productType)) {
                found.add(purchase);
            }
        }
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> found = new ArrayList<>();
        for (Purchase purchase : PlayStore.purchases) {
            if (purchase.productType.equals(params.productType) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                found.add(new PurchaseHistoryRecord(purchase.getProducts().get(0), purchase.getPurchaseToken()));
            }
        }
        main.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    private static boolean inCatalog(String productId, String productType) {
        return productType != null && productType.equals(PlayStore.productTypes.get(productId));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; in the library, build throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks, while the library's build throws when no purchases listener was
         * set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
