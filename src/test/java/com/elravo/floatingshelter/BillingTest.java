/*
 * Drives the game's Play Billing wrapper against a fake Play Store in Robolectric, and checks both
 * what the wrapper returns and the messages it sends to Unity. Each test starts from a fresh
 * launch that has three products registered. Asynchronous answers arrive only when a test calls
 * Games.idle, so the assertions after an idle see the callbacks and those before it do not.
 * Setting a test purchase in the fake decides whether a launched flow ends as a purchase, a cancel
 * or nothing.
 */
package com.elravo.floatingshelter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String INAPP = BillingClient.ProductType.INAPP;
    private static final String SUBS = BillingClient.ProductType.SUBS;
    private MainActivity activity;
    private GooglePlayBillingClient billing;

    @Before
    public void setUp() {
        // Static fakes keep state across tests in one process, so they must be cleared before
        // products are registered and the activity is launched.
        Games.reset();
        PlayStore.addProduct("gems", INAPP);
        // The two offer tokens let the test on the other path check which offer is launched;
        // "bare" has no offers at all.
        PlayStore.addProduct("vip", SUBS, "offer-a", "offer-b");
        PlayStore.addProduct("bare", SUBS);
        activity = Games.launch();
        // Without a game object name, callbacks are only logged, so Games.received would find
        // nothing.
        activity.setUnityGameObjectName(Games.GAME_OBJECT);
        billing = activity.getGooglePlayBilling();
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        assertTrue(billing.queryInAppProductDetails("gems"));
        Games.idle();
        assertEquals(BillingClient.BillingResponseCode.OK, billing.launchBillingFlow("gems", "player-1"));
        Games.idle();

        // No purchase is set in the fake, so the flow closes as a cancel with an empty message.
        assertEquals(Collections.singletonList("gems"), Games.received("OnBillingProductDetailsReady"));
        assertEquals(Collections.singletonList(""), Games.received("OnBillingCancel"));
    }

    @Test
    public void skuDetailsPathAnswersKnownProductsAndCachesThem() {
        billing.querySubSProductDetails("vip");
        billing.queryInAppProductDetails("nothing");
        Games.idle();
        // This second query comes after the last idle, yet its answer is already in the list, so a
        // product that has been answered before is served at once.
        billing.querySubSProductDetails("vip");

        assertEquals(Arrays.asList("vip", "vip"), Games.received("OnBillingProductDetailsReady"));
        assertEquals(Collections.singletonList("nothing"), Games.received("OnBillingProductDetailsFailed"));
        assertEquals(BillingClient.BillingResponseCode.OK, billing.launchBillingFlow("vip", "player-1", "profile-1"));
    }

    @Test
    public void productDetailsPathLaunchesTheFirstSubscriptionOffer() {
        // With this feature marked supported, the queries below take the other details path.
        PlayStore.markFeatureSupported("fff");
        billing.querySubSProductDetails("vip");
        billing.querySubSProductDetails("bare");
        billing.queryInAppProductDetails("gems");
        // "gems" is an in-app product, so asking for it as a subscription fails, while the in-app
        // query above succeeds.
        billing.querySubSProductDetails("gems");
        Games.idle();

        assertEquals(Arrays.asList("vip", "bare", "gems"), Games.received("OnBillingProductDetailsReady"));
        assertEquals(Collections.singletonList("gems"), Games.received("OnBillingProductDetailsFailed"));
        assertEquals(BillingClient.BillingResponseCode.OK, billing.launchBillingFlow("vip", "player-1"));
        assertEquals("offer-a", PlayStore.lastOfferToken);
        // A subscription that has no offer gives no token to launch with, so the launch is
        // refused.
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, billing.launchBillingFlow("bare", "player-1"));
    }

    @Test
    public void aProductNeverQueriedCannotBeLaunched() {
        // The product was never queried, so its details are unknown; the same holds with the
        // feature marked and a null profile.
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, billing.launchBillingFlow("gems", "player-1"));
        PlayStore.markFeatureSupported("fff");
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, billing.launchBillingFlow("gems", "player-1", null));
    }

    @Test
    public void aTestSetPurchaseReachesUnityAndIsRecorded() throws Exception {
        PlayStore.setPurchase("gems", Purchase.PurchaseState.PURCHASED);
        billing.queryInAppProductDetails("gems");
        Games.idle();
        billing.launchBillingFlow("gems", "player-1");
        Games.idle();

        JSONObject bought = new JSONObject(Games.received("OnBillingPurchased").get(0));
        assertEquals("gems", bought.getString("productId"));
        assertFalse(bought.getString("token").isEmpty());
        assertTrue(billing.isHavePurchaseRecord("gems"));

        billing.clearPurchaseRecord();
        assertFalse(billing.isHavePurchaseRecord("gems"));
        // The argument 0 asks for the in-app history, which restores the record that was just
        // cleared.
        assertTrue(billing.queryPurchaseHistoryAsync(0));
        Games.idle();
        assertTrue(billing.isHavePurchaseRecord("gems"));

        billing.launchBillingFlow("gems", "player-1");
        Games.idle();
        // In Play Billing, 7 is ITEM_ALREADY_OWNED: the earlier purchase was kept and never
        // consumed.
        assertEquals(Collections.singletonList("7"), Games.received("OnBillingFailed"));
    }

    @Test
    public void pendingPurchasesAreSkipped() {
        PlayStore.addProduct("coins", INAPP);
        PlayStore.setPurchase("coins", Purchase.PurchaseState.PENDING);
        billing.queryInAppProductDetails("coins");
        Games.idle();
        billing.launchBillingFlow("coins", "player-1");
        assertTrue(billing.queryInAppPurchasesAsync());
        Games.idle();

        // A pending purchase sends neither a purchase nor a cancel to Unity, and it leaves no
        // record.
        assertTrue(Games.received("OnBillingPurchased").isEmpty());
        assertTrue(Games.received("OnBillingCancel").isEmpty());
        assertFalse(billing.isHavePurchaseRecord("coins"));
    }

    @Test
    public void aFailedConnectionIsRetriedOnceThenReported() {
        // The client from setUp is already connected, and a repeat start answers -98.
        assertEquals(-98, billing.startConnection());
        PlayStore.setServiceAvailable(false);
        activity = Games.launch();
        activity.setUnityGameObjectName(Games.GAME_OBJECT);
        billing = activity.getGooglePlayBilling();

        assertFalse(billing.isConnected());
        assertFalse(billing.queryInAppProductDetails("gems"));
        assertFalse(billing.queryInAppPurchasesAsync());
        // In Play Billing, 12 is NETWORK_ERROR, the answer given when no connection exists.
        assertEquals(12, billing.launchBillingFlow("gems", "player-1"));

        assertEquals(0, billing.startConnection());
        Games.idle();
        // Exactly one disconnect is reported after the failed attempt and its retry.
        assertEquals(Collections.singletonList(""), Games.received("OnBillingClientDisconnected"));

        billing.startConnection();
        // Running one task lets the first attempt fail while the service is still down; the
        // service comes back before the retry runs.
        shadowOf(Looper.getMainLooper()).runOneTask();
        PlayStore.setServiceAvailable(true);
        Games.idle();
        assertEquals(Collections.singletonList(""), Games.received("OnBillingClientConnected"));
        assertEquals(BillingClient.ConnectionState.CONNECTED, billing.getConnectionState());
        // The retry succeeded, so no second disconnect was reported.
        assertEquals(1, Games.received("OnBillingClientDisconnected").size());
    }
}
