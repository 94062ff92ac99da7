// Stand-in for the AdMob SDK (ad service, not rebuilt). A well formed ad unit id (ca-app-pub-<digits>/<digits>)
// loads an ad, any other fails; showing reports shown, the reward, then dismissed. Every callback
// comes on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private final String adUnitId;
    private ServerSideVerificationOptions verificationOptions;
    private FullScreenContentCallback contentCallback;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        // Decided by the id's form alone; AdMob fetches the ad over the network.
        if (adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
            main.post(() -> callback.onAdLoaded(new RewardedAd(adUnitId)));
        } else {
            main.post(() -> callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: " + adUnitId)));
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.verificationOptions = options;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.contentCallback = callback;
    }

    /**
     * Ignores the activity and always rewards; AdMob shows the ad in it and rewards only when
     * earned.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (contentCallback != null) contentCallback.onAdShowedFullScreenContent();
        });
        main.post(() -> rewardListener.onUserEarnedReward(new RewardItem() {
        }));
        main.post(() -> {
            if (contentCallback != null) contentCallback.onAdDismissedFullScreenContent();
        });
    }
}
