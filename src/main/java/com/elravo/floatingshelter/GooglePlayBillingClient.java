/*
 * Drives Play Billing for one Activity and reports every result to an
 * IGooglePlayBillingClientEvents delegate instead of returning it. The constructor builds the
 * client and starts connecting at once. Each successful setup clears all caches and queries
 * purchase history for both product types. Product details must first be fetched and cached by
 * queryProductDetails before launchBillingFlow can use them, and the purchase outcome arrives
 * later through the purchases-updated listener into handlePurchase. Product queries and billing
 * launches call isCompatibilityMode on every call to pick either the ProductDetails path or the
 * SkuDetails path, and each path keeps its own cache.
 */
package com.elravo.floatingshelter;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is fixed at construction and is used both to build the client and to launch every
 * billing flow.
 */
public class GooglePlayBillingClient {
    private final String LOG_TAG = "GooglePlayBillingClient";

    /**
     * Null only until initGooglePay runs. startConnection returns -99 while it is null.
     */
    private BillingClient billingClient = null;
    /**
     * Created once by the first startConnection and reused for every retry, so all connection
     * attempts share the same handling and retry counter.
     */
    private BillingClientStateListener billingClientStateListener = null;
    private Activity activity;
    /**
     * Called without null checks on every event, so it must be non-null.
     */
    private IGooglePlayBillingClientEvents delegate;

    // 自动重连次数
    private final int reConnectionTimesLimit = 1; // 自动重连次数上限
    /**
     * With a limit of one, a failed setup or a disconnect triggers one automatic retry. If that
     * retry also fails, the counter goes back to 0 and the delegate is told it is disconnected. A
     * successful setup also resets the counter to 0.
     */
    private int reConnectionTimes = 0; // 当前自动重连次数

    // 缓存商品2.0的数据
    private Map<String, ProductDetails> fullProductDetailsMap = new HashMap<String, ProductDetails>();
    // 缓存商品1.0的数据
    private Map<String, SkuDetails> fullProductDetailsMapCompatibility = new HashMap<String, SkuDetails>();

    // 缓存历史订单行为的数据
    private Map<String, PurchaseHistoryRecord> purchaseHistoryRecordMap = new HashMap<String, PurchaseHistoryRecord>();

    // 缓存只订单行为的数据
    private Map<String, Purchase> purchaseRecordMap = new HashMap<String, Purchase>();


    /**
     * activity and delegate are assigned before initGooglePay, because the client builder needs
     * the activity and connection callbacks use the delegate.
     */
    public GooglePlayBillingClient(Activity activity, IGooglePlayBillingClientEvents delegate){
        this.activity = activity;
        this.delegate = delegate;
        this.initGooglePay();
    }

    // 是否为兼容版本
    private boolean isCompatibilityMode(){

        final String featureType = "fff"; // 脏字符串 用来辨别1.0还是2.0
        // Any response other than OK selects the SkuDetails path. The result is not stored, so the
        // check runs again on every product query and launch. billingClient must already be
        // non-null.
        if(billingClient.isFeatureSupported(featureType).getResponseCode() != BillingClient.BillingResponseCode.OK)
            return true;
        return false;
    }

    void initGooglePay(){
        // Every purchase-result delivery goes to onPurchasesUpdatedHandle. Pending purchases are
        // enabled, but handlePurchase skips anything not in the PURCHASED state, so pending
        // purchases raise no delegate event.
        billingClient = BillingClient.newBuilder(this.activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                onPurchasesUpdatedHandle(billingResult, list);
            }
        }).enablePendingPurchases().build();

        startConnection();
    }

    public boolean isConnected(){
        if(billingClient!=null && billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED)
            return true;
        return false;
    }

    /**
     * Reports CLOSED while no client exists.
     */
    public int getConnectionState(){
        if(billingClient == null)
            return BillingClient.ConnectionState.CLOSED;
        return billingClient.getConnectionState();
    }

    /**
     * Returns true when a retry was started. Example: on the first failure the counter goes from 0
     * to 1 and the client reconnects. On the second failure 1 is not below 1, so the counter
     * resets to 0 and the method returns false.
     */
    private boolean autoReConnection(){
        if(reConnectionTimes < reConnectionTimesLimit){
            ++reConnectionTimes;
            startConnection();
            return true;
        }
        reConnectionTimes = 0;
        return false;
    }

    /**
     * Returns -99 when there is no client, -98 when already connected, and 0 when a connection is
     * already in progress or has just been started. The real outcome arrives later through the
     * listener.
     */
    public int startConnection(){
        Log.d(LOG_TAG, "startConnection start");
        if(billingClient == null)
            return -99;
        int state = billingClient.getConnectionState();
        // 如果已经连接 直接返回
        if(state == BillingClient.ConnectionState.CONNECTED)
            return -98;
        // 如果正在连接 直接返回
        if(state == BillingClient.ConnectionState.CONNECTING)
            return 0;

        if(billingClientStateListener==null)
        {
            billingClientStateListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // On success the caches are cleared before the two history queries, so the
                    // responses refill empty maps rather than mixing with data from an earlier
                    // connection.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        reConnectionTimes = 0;
                        clearProductDetails();
                        clearPurchaseRecord();
                        queryPurchaseHistoryAsync(0);
                        queryPurchaseHistoryAsync(1);
                        // 向程序服务端通知连接成功
                        delegate.onBillingClientConnected();
                    }else{
                        // A setup failure first uses up the retry. Only when no retry is left does
                        // the delegate hear of it.
                        if(!autoReConnection()){// 不再自动重连
                            // 向程序服务端通知连接失败
                            delegate.onBillingClientDisconnected();
                        }
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(LOG_TAG, "onBillingServiceDisconnected");
                    // A dropped service connection follows the same single-retry rule as a failed
                    // setup.
                    if(!autoReConnection()){ // 不再自动重连
                        // 向程序服务端通知连接失败
                        delegate.onBillingClientDisconnected();
                    }
                }
            };
        }
        // Asynchronous. The caller only learns the outcome through onBillingSetupFinished or
        // onBillingServiceDisconnected.
        billingClient.startConnection(billingClientStateListener);
        return 0;
    }


    // 查询商品信息 productType - 0 为 INAPP，其它为 SUBS
    public boolean queryProductDetails(String productId, int productType){
        // In compatibility mode the whole request goes through the SkuDetails path and its
        // separate cache.
        if(isCompatibilityMode())
            return queryProductDetailsCompatibility(productId, productType);

        Log.d(LOG_TAG, "queryProductDetails start -- productId : " + productId + ", productType : " + productType);
        // On a cache hit, onBillingProductDetailsReady is called synchronously, before this method
        // returns true, without contacting the store.
        ProductDetails productDetails = getProductDetailsById(productId);
        if(productDetails!=null){
            delegate.onBillingProductDetailsReady(productId);
            return true;
        }
        // When the id is not cached and there is no connection, the method returns false and the
        // delegate gets no event.
        if(!isConnected())
            return false;
        // productType 0 selects INAPP, and any other value, such as 1 or 2, selects SUBS.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(productType == 0 ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS)
                                                .build()))
                        .build();

        ProductDetailsResponseListener listener =
                new ProductDetailsResponseListener(){
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        Log.d(LOG_TAG, "queryProductDetails billingResult : " + billingResult.getResponseCode());
                        // Only an OK response with a non-empty list counts as ready. An OK
                        // response with an empty list, as for an unknown id, is reported as
                        // failed.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty()){
                            Log.d(LOG_TAG, "queryProductDetails result productDetailsList : " + productDetailsList);
                            // Every returned entry is cached under its own id, so the next query
                            // for that id is answered from the cache.
                            refreshProductDetailsList(productDetailsList);
                            // 向程序服务端通知商品信息就绪
                            delegate.onBillingProductDetailsReady(productId);
                        }else{
                            Log.d(LOG_TAG, "queryProductDetails result failed!");
                            // 向程序服务端通知商品信息查询失败
                            delegate.onBillingProductDetailsFailed(productId);
                        }
                    }
                };

        // Returning true means only that the query was sent. Success or failure reaches the
        // delegate later.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);

        return true;
    }

    boolean queryProductDetailsCompatibility(String productId, int productType){
        Log.d(LOG_TAG, "queryProductDetails[CompatibilityMode] start -- productId : " + productId + ", productType : " + productType);
        // Uses the same cache-then-query flow as queryProductDetails, but with SkuDetails and the
        // fullProductDetailsMapCompatibility cache.
        SkuDetails productDetails = getProductDetailsByIdCompatibility(productId);
        if(productDetails!=null){
            delegate.onBillingProductDetailsReady(productId);
            return true;
        }
        if(!isConnected())
            return false;

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        // A single-id list with the same 0-means-INAPP rule as the newer path.
        builder.setSkusList(ImmutableList.of(productId)).setType(productType == 0 ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS);

        SkuDetailsResponseListener listener = new SkuDetailsResponseListener(){
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> productDetailsList) {
                Log.d(LOG_TAG, "queryProductDetails[CompatibilityMode] billingResult : " + billingResult.getResponseCode());
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty()){
                    Log.d(LOG_TAG, "queryProductDetails[CompatibilityMode] result productDetailsList : " + productDetailsList);
                    refreshProductDetailsListCompatibility(productDetailsList);
                    // 向程序服务端通知商品信息就绪
                    delegate.onBillingProductDetailsReady(productId);
                }else{
                    Log.d(LOG_TAG, "queryProductDetails[CompatibilityMode] result failed!");
                    // 向程序服务端通知商品信息查询失败
                    delegate.onBillingProductDetailsFailed(productId);
                }
            }
        };

        billingClient.querySkuDetailsAsync(builder.build(), listener);
        return true;
    }

    public boolean queryInAppProductDetails(String productId){
        return queryProductDetails(productId, 0);
    }
    public boolean querySubSProductDetails(String productId){
        return queryProductDetails(productId, 1);
    }

    /**
     * Entries are keyed by product id. A repeated id replaces the earlier details.
     */
    private void refreshProductDetailsList(List<ProductDetails> productDetailsList){
        if(productDetailsList == null)
            return;
        final int LEN = productDetailsList.size();
        for(int i = 0; i<LEN; i++){
            ProductDetails tmpProductDetails = productDetailsList.get(i);
            String tmpProductId = tmpProductDetails.getProductId();
            fullProductDetailsMap.put(tmpProductId, tmpProductDetails);
        }
    }
    private void refreshProductDetailsListCompatibility(List<SkuDetails> productDetailsList){
        if(productDetailsList == null)
            return;
        final int LEN = productDetailsList.size();
        for(int i = 0; i<LEN; i++){
            SkuDetails tmpProductDetails = productDetailsList.get(i);
            String tmpProductId = tmpProductDetails.getSku();
            fullProductDetailsMapCompatibility.put(tmpProductId, tmpProductDetails);
        }
    }

    /**
     * Empties both caches. After this, launchBillingFlow returns DEVELOPER_ERROR for every id
     * until the details are queried again.
     */
    public void clearProductDetails(){
        fullProductDetailsMap.clear();
        fullProductDetailsMapCompatibility.clear();
    }

    /**
     * Returns null for any id not yet cached, which both the query and launch paths treat as not
     * available.
     */
    private ProductDetails getProductDetailsById(String productId){
        if(fullProductDetailsMap == null)
            return null;
        return fullProductDetailsMap.containsKey(productId) ? fullProductDetailsMap.get(productId) : null;
    }

    private SkuDetails getProductDetailsByIdCompatibility(String productId){
        if(fullProductDetailsMapCompatibility == null)
            return null;
        return fullProductDetailsMapCompatibility.containsKey(productId) ? fullProductDetailsMapCompatibility.get(productId) : null;
    }

    /**
     * Returns a response code. It is NETWORK_ERROR when not connected, and DEVELOPER_ERROR when details were
     * not cached by an earlier query or a subscription has no offers. Otherwise it is the launch
     * result. The purchase outcome arrives through onPurchasesUpdatedHandle.
     */
    public int launchBillingFlow(String productId, String obfuscatedAccountId, @Nullable String obfuscatedProfileId){

        // The compatibility check is made before the connection check, so both paths report
        // NETWORK_ERROR in the same way.
        if(isCompatibilityMode())
            return launchBillingFlowCompatibility(productId, obfuscatedAccountId, obfuscatedProfileId);

        Log.d(LOG_TAG, "launchBillingFlow start -- productId : " + productId + ", obfuscatedString : " + obfuscatedAccountId + ", obfuscatedString2 : " + obfuscatedProfileId);
        if(!isConnected()){
            return BillingClient.BillingResponseCode.NETWORK_ERROR;
        }
        ProductDetails productDetails = getProductDetailsById(productId);
        if(productDetails == null)// 不存在订阅目标商品的信息
            return BillingClient.BillingResponseCode.DEVELOPER_ERROR;

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);

        // Subscriptions need an offer token. The first offer in the list returned for the product
        // is always used.
        if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS)){
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsArray = productDetails.getSubscriptionOfferDetails();
            if(subscriptionOfferDetailsArray == null || subscriptionOfferDetailsArray.isEmpty()){
                Log.d(LOG_TAG, "launchBillingFlow subscriptionOfferDetails is null!");
                return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
            }
            productDetailsParamsBuilder.setOfferToken(subscriptionOfferDetailsArray.get(0).getOfferToken());
        }

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        productDetailsParamsBuilder.build()
                );

        // The account id is always set. The profile id is added only when it is non-null, as in
        // the two-argument overload.
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(obfuscatedAccountId);

        if(obfuscatedProfileId != null)
            billingFlowParamsBuilder.setObfuscatedProfileId(obfuscatedProfileId);

        BillingFlowParams billingFlowParams = billingFlowParamsBuilder
                .build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(this.activity, billingFlowParams);

        Log.d(LOG_TAG, "launchBillingFlow billingResult : " + billingResult.getResponseCode());
        return billingResult.getResponseCode();
    }


    /**
     * The older path passes the cached SkuDetails straight into the flow and has no offer-token
     * step.
     */
    int launchBillingFlowCompatibility(String productId, String obfuscatedAccountId, String obfuscatedProfileId){

        Log.d(LOG_TAG, "launchBillingFlow[CompatibilityMode] start -- productId : " + productId + ", obfuscatedString : " + obfuscatedAccountId + ", obfuscatedString2 : " + obfuscatedProfileId);
        if(!isConnected()){
            return BillingClient.BillingResponseCode.NETWORK_ERROR;
        }
        SkuDetails productDetails = getProductDetailsByIdCompatibility(productId);
        if(productDetails == null)// 不存在订阅目标商品的信息
            return BillingClient.BillingResponseCode.DEVELOPER_ERROR;

        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setSkuDetails(productDetails)
                .setObfuscatedAccountId(obfuscatedAccountId);

        if(obfuscatedProfileId != null)
            billingFlowParamsBuilder.setObfuscatedProfileId(obfuscatedProfileId);

        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(this.activity, billingFlowParams);

        Log.d(LOG_TAG, "launchBillingFlow[CompatibilityMode] billingResult : " + billingResult.getResponseCode());
        return billingResult.getResponseCode();
    }

    public int launchBillingFlow(String productId, String obfuscatedAccountId){
        return launchBillingFlow(productId, obfuscatedAccountId, null);
    }

    /**
     * OK goes to handlePurchase. USER_CANCELED goes to onBillingCancel. Any other code, such as
     * ITEM_ALREADY_OWNED, is passed as it is to onBillingFailed.
     */
    private void onPurchasesUpdatedHandle(BillingResult billingResult, List<Purchase> list){
        int ret = billingResult.getResponseCode();
        Log.d(LOG_TAG, "onPurchasesUpdatedHandle billingResult : " + ret);
        if(ret == BillingClient.BillingResponseCode.OK)
            handlePurchase(list);
        else if(ret == BillingClient.BillingResponseCode.USER_CANCELED)
            delegate.onBillingCancel();
        else
            delegate.onBillingFailed(ret);
    }


    /**
     * Owned purchases found here go through the same handlePurchase, so onBillingPurchased fires
     * again for each of them. A non-OK response sends no event. The return value only says whether
     * the query was sent.
     */
    public boolean queryPurchasesAsync(int productType){
        Log.d(LOG_TAG, "queryPurchasesAsync start -- productType : " + productType);
        if(!isConnected())
            return false;
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType == 0 ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                int ret = billingResult.getResponseCode();
                if(ret == BillingClient.BillingResponseCode.OK){
                    Log.d(LOG_TAG, "queryPurchasesAsync result -- list : " + list);
                    handlePurchase(list);
                }
            }
        });
        return true;
    }

    public boolean queryInAppPurchasesAsync(){
        return queryPurchasesAsync(0);
    }
    public boolean querySubSPurchasesAsync(){
        return queryPurchasesAsync(1);
    }


    /**
     * Only PURCHASED entries are recorded and reported. Each is keyed and reported under its first
     * product id only, so the other ids of a purchase with several products are not recorded.
     */
    private void handlePurchase(List<Purchase> list){
        if(list == null) return;
        for(Purchase purchase : list){
            if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            String productId = purchase.getProducts().get(0);
            refreshPurchaseRecordMap(productId, purchase);
            delegate.onBillingPurchased(productId, purchase.getPurchaseToken());
            Log.d(LOG_TAG, "handlePurchase result -- productId : " + productId + ", token : " + purchase.getPurchaseToken());
        }
    }

    /**
     * Keyed by each record's first product id. A later record for the same id overwrites the
     * earlier one.
     */
    private void refreshPurchaseHistoryRecordMap(List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        if (purchaseHistoryRecordList == null)
            return;
        final int LEN = purchaseHistoryRecordList.size();
        for(int i = 0; i<LEN; i++)
        {
            PurchaseHistoryRecord purchaseHistoryRecord = purchaseHistoryRecordList.get(i);
            String productId = purchaseHistoryRecord.getProducts().get(0);
            purchaseHistoryRecordMap.put(productId, purchaseHistoryRecord);
        }

    }

    private void refreshPurchaseRecordMap(String productId, Purchase purchase) {
        purchaseRecordMap.put(productId, purchase);
    }


    /**
     * Called on every successful setup. Until the new history responses arrive,
     * isHavePurchaseRecord returns false for every id.
     */
    public void clearPurchaseRecord(){
        purchaseHistoryRecordMap.clear();
        purchaseRecordMap.clear();
    }

    /**
     * True when either the history map or the current-purchase map knows the id. Because history
     * fills in asynchronously after connecting, a call made before those responses arrive can
     * return false for an owned product.
     */
    public boolean isHavePurchaseRecord(String productId){
        boolean isHave = purchaseHistoryRecordMap.containsKey(productId) || purchaseRecordMap.containsKey(productId);
        Log.d(LOG_TAG, "isHavePurchaseRecord for productId : "+ productId +" --> result : " + isHave);
        return isHave;
    }

    /**
     * The response code is not checked, and a null list leaves the map unchanged. No delegate
     * event is sent for history.
     */
    public boolean queryPurchaseHistoryAsync(int productType){
        Log.d(LOG_TAG, "queryPurchaseHistoryAsync start -- productType : " + productType);
        if(!isConnected())
            return false;
        billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(productType == 0 ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS).build(), new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
                Log.d(LOG_TAG, "queryPurchaseHistoryAsync result -- list : " + list);
                refreshPurchaseHistoryRecordMap(list);
            }
        });
        return true;
    }

}
