/*
 * Connects a Unity game to rewarded ads. InitSdk has to finish before LoadAd will do anything.
 * LoadAd fills adList in the background, and ShowAd takes one ad from it and shows it full screen
 * on the UI thread. Two static flags gate these calls: isInit, which the SDK sets when it is
 * ready, and isInShow, which blocks a second ShowAd until that show is dismissed, fails, grants
 * its reward or is cleared by ResetAdIsShow.
 */
package com.elravo.floatingshelter;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Static bridge between AdMob rewarded ads and Unity. Every outcome is reported to Unity as a
 * named event through callUnity instead of a return value.
 */
public class GoogleAdMamager {

    /**
     * Set by InitSdk and used by every later RewardedAd.load; it stays null until InitSdk has run.
     */
    public static Context context;
    static String TAG = "googleAd";
    /**
     * Every load started after SetAdCode uses the new unit id; ads already in adList keep the id
     * they were loaded with.
     */
    public static String adCode = "ca-app-pub-3940256099942544/5224354917";
    /**
     * Ads that are loaded but not yet shown. LoadAd callbacks fill it, and each ShowAd takes one
     * out. Loads add on the UI thread and ShowAd takes on Unity's, so each access is synchronized.
     */
    static List<RewardedAd> adList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Reset to null at the start of each ShowAd, then set to the ad taken from adList, or left
     * null when the cache is empty.
     */
    static RewardedAd curShowAd = null;
    /**
     * Set only in the SDK completion callback, so calling InitSdk is not enough for LoadAd to
     * proceed.
     */
    static boolean isInit = false;
    static boolean isInShow = false;

    //初始化sdk
    public static void InitSdk(Context c){
        // Returns early only after initialization has completed. A second call made before
        // completion runs MobileAds.initialize again and replaces context.
        if(isInit)return;
        context = c;
        MobileAds.initialize(c, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                isInit = true;
                callUnity("googleInit");
            }
        });
    }

    /**
     * Clears the in-show flag without waiting for any ad callback, so that the next ShowAd is
     * accepted.
     */
    public static void ResetAdIsShow(){
        isInShow = false;
    }

    public static void SetAdCode(String code){
        adCode = code;
    }

    //加载广告,count 指提前多少缓存几个广告
    public static void LoadAd(int count){
        // Calling before the SDK is ready sends googleNotInit and starts no load.
        if(!isInit){
            callUnity("googleNotInit");
            return;
        }
        // One AdRequest is reused for all count loads. A count of zero or less starts no load and
        // sends no event.
        MainActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                for(int i = 0; i < count;i++){
                    // Each load completes on its own. For a count of 3, up to three onLoaded or
                    // onLoadError events arrive in any order, and each success appends one ad to
                    // adList.
                    RewardedAd.load(context, adCode, adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // 加载广告失败
                            Log.d(TAG, loadAdError.getCode() + "/"+ loadAdError.getMessage());
                            callUnity("onLoadError");
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                            adList.add(rewardedAd);
                            Log.d(TAG, "Ad was loaded.");
                            callUnity("onLoaded",rewardedAd.getAdUnitId());
                        }

                    });
                }
            }
        });
    }

    //展示广告，显示成功后回调onRewardVerify
    public static void ShowAd(String uuid,String userId){
        // A ShowAd made while another show is active is refused with hasShowAd and leaves adList
        // untouched.
        if(isInShow){
            callUnity("hasShowAd");
            return;
        }
        curShowAd = null;
        // Takes the first non-null cached ad and removes it from adList, so each ShowAd uses up
        // one loaded ad.
        for(int i = 0; i< adList.size();i++){
            if(adList.get(i)!=null){
                curShowAd = adList.get(i);
                adList.remove(i);
                break;
            }
        }
        // An empty cache sends ReloadAd and returns without setting isInShow.
        if(curShowAd == null){
            callUnity("ReloadAd");
            return;
        }
        // The callbacks below report this ad, even after a later ShowAd replaces curShowAd.
        final RewardedAd ad = curShowAd;
        // The flag is set on this thread, before the work is posted to the UI thread, so a ShowAd
        // that arrives in between is already refused.
        isInShow = true;
        MainActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This tests the shared field, which a later ShowAd can reset, while the body
                // shows the captured ad. When the field is null, the flag is cleared and notLoaded
                // is sent instead.
                if (curShowAd != null) {
                    try {
                        // uuid is sent as the custom data and userId as the user id in server-side
                        // verification, so the server's reward callback carries both values.
                        ServerSideVerificationOptions ssvOptions = new ServerSideVerificationOptions.Builder().setCustomData(uuid).setUserId(userId).build();
                        ad.setServerSideVerificationOptions(ssvOptions);
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            // A copy for each callback that dismissal or show failure sets to
                            // null, so onClose or onShowFailed is sent at most once for this ad.
                            RewardedAd shownAd = ad;

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // 当广告成功显示
                                Log.d(TAG, "Ad was shown.");
                                if(shownAd!=null)callUnity("onShow",shownAd.getAdUnitId());
                            }
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                //当广告被关闭
                                Log.d(TAG, "Ad was dismissed.");
                                // Dismissal clears the flag whether or not the reward was earned.
                                isInShow = false;
                                if(shownAd!=null) {
                                    callUnity("onClose",shownAd.getAdUnitId());
                                    shownAd = null;
                                }
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // 当广告显示失败时调用,跟onShow互斥
                                Log.d(TAG, "Ad failed to show.");
                                isInShow = false;
                                if(shownAd!=null) {
                                    callUnity("onShowFailed", shownAd.getAdUnitId());
                                    shownAd = null;
                                }
                            }

                            @Override
                            public void onAdClicked() {
                                // Uses ad rather than shownAd, so clicks are still reported after
                                // shownAd has been cleared.
                                callUnity("onClick",ad.getAdUnitId());
                            }
                        });
                        // The reward listener is separate from the content callbacks. It also
                        // clears isInShow, so a new ShowAd can be accepted as soon as the reward
                        // is granted, before the ad is dismissed.
                        ad.show(MainActivity.app, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                // 当用户完成观看广告获得奖励时调用。
                                isInShow = false;
                                //调用服务端回调的礼物校验
                                callUnity("onRewardVerify",uuid,ad.getAdUnitId());
                            }
                        });

                    }catch (Exception ex){
                        // Any exception while setting options or callbacks, or during show, clears
                        // the flag and sends onShowFailed with no parameters, so its paramStr is
                        // empty.
                        Log.d(TAG, "show Ad fail.");
                        ex.printStackTrace();
                        isInShow = false;
                        callUnity("onShowFailed");
                    }
                }else{
                    isInShow = false;
                    callUnity("notLoaded");
                }
            }
        });


    }


    /**
     * Sends one JSON message to method OnAdCallBack on MainActivity.goName, with type "2", errCode
     * "0", func and paramStr. For example, callUnity("onRewardVerify","u1","ad") gives paramStr
     * "u1,ad", and no params gives "". Exceptions are swallowed.
     */
    private static void callUnity(String func,String ...params){
        final int LEN = params.length;
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("type","2");
            jsonObject.put("func",func);
            jsonObject.put("errCode","0");
            String paramstr = "";
            // A comma is appended after each parameter and the last one is trimmed off. The LEN
            // check keeps substring from running on an empty string, where length minus one would
            // be -1.
            if(LEN != 0){
                for(int i = 0;i < LEN; i++){
                    paramstr += params[i]+",";
                }
                paramstr = paramstr.substring(0,paramstr.length()-1);
            }
            jsonObject.put("paramStr",paramstr);
            Log.d("calljs ","bindData : bindData = " + paramstr);
            // Sent through UnitySendMessage to the OnAdCallBack method of the object named by
            // MainActivity.goName.
            UnityPlayer.UnitySendMessage(MainActivity.goName,"OnAdCallBack",jsonObject.toString());
        } catch (Exception ignored) {
        }
    }

}
