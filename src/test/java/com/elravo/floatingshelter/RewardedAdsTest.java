/*
 * Robolectric tests of the rewarded-ad bridge. Calls go in as JSON through
 * MainActivity.CallJavaFunc or straight to GoogleAdMamager's static methods, and results come back
 * as OnAdCallBack messages to Unity. events() drains the main looper, turns those messages into
 * "func paramStr" strings and then clears them, so each assertion sees only what happened since
 * the previous one. Static state such as adCode, adList and isInShow carries from call to call
 * within a test.
 */
package com.elravo.floatingshelter;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest {
    /**
     * The unit expected when InitSdk is called without one, as in oneShowAtATimeUntilAReset; the
     * first test passes it explicitly.
     */
    private static final String UNIT = "ca-app-pub-3940256099942544/5224354917";
    private MainActivity activity;

    @Before
    public void setUp() {
        Games.reset();
        activity = Games.launch();
        // Names the game object the callbacks are addressed to.
        activity.setUnityGameObjectName(Games.GAME_OBJECT);
    }

    /** Each OnAdCallBack as "func paramStr", after the main looper ran. */
    private List<String> events() throws Exception {
        Games.idle();
        List<String> events = new ArrayList<>();
        for (String message : Games.received("OnAdCallBack")) {
            JSONObject json = new JSONObject(message);
            // Every callback must be a type 2 message with errCode 0, so a message of any other
            // kind fails the test rather than being dropped.
            assertEquals("2", json.getString("type"));
            assertEquals("0", json.getString("errCode"));
            // trim removes the trailing space when paramStr is empty, so googleInit reads without
            // one.
            events.add((json.getString("func") + " " + json.getString("paramStr")).trim());
        }
        // Cleared so that the next events() call starts from nothing.
        UnityPlayer.messages.clear();
        return events;
    }

    private void call(String json) {
        activity.CallJavaFunc(json);
    }

    @Test
    public void initLoadTwoShowOne() throws Exception {
        call("{\"func\":\"InitSdk\",\"adCode\":\"" + UNIT + "\",\"count\":2,\"uuid\":\"u1\",\"userId\":\"p1\"}");
        // initialisation completes on the main looper, after this call's load was refused
        assertEquals(Arrays.asList("googleNotInit", "ReloadAd", "googleInit"), events());

        call("{\"func\":\"LoadAd\",\"count\":2,\"uuid\":\"u1\",\"userId\":\"p1\"}");
        // A count of 2 gives one ReloadAd and two onLoaded, each with the unit as paramStr.
        assertEquals(Arrays.asList("ReloadAd", "onLoaded " + UNIT, "onLoaded " + UNIT), events());

        call("{\"func\":\"ShowAd\",\"uuid\":\"u1\",\"userId\":\"p1\"}");
        // The paramStr of onRewardVerify is "uuid,unit". Afterwards one of the two loaded ads is
        // left in adList.
        assertEquals(Arrays.asList("onShow " + UNIT, "onRewardVerify u1," + UNIT, "onClose " + UNIT), events());
        assertEquals(1, GoogleAdMamager.adList.size());
    }

    @Test
    public void casesCascadeAndAMissingKeyEndsTheCall() throws Exception {
        call("{\"func\":\"InitSdk\",\"adCode\":\"ca-app-pub-1/2\",\"uuid\":\"u1\",\"userId\":\"p1\"}");
        // With no count key only googleInit comes back, yet adCode is already stored.
        assertEquals(Arrays.asList("googleInit"), events());
        assertEquals("ca-app-pub-1/2", GoogleAdMamager.adCode);

        call("{\"func\":\"SetAdCode\",\"adCode\":\"ca-app-pub-3/4\",\"count\":1,\"uuid\":\"u2\",\"userId\":\"p1\"}");
        // SetAdCode with count 1 also loads one ad under the new code.
        assertEquals(Arrays.asList("ReloadAd", "onLoaded ca-app-pub-3/4"), events());

        // Across these two calls only the show of the ad loaded above is reported: the unknown
        // func adds nothing, and LoadAd with count 0 brings no onLoaded before the show.
        call("{\"func\":\"Unknown\",\"count\":1,\"uuid\":\"u2\",\"userId\":\"p1\"}");
        call("{\"func\":\"LoadAd\",\"count\":0,\"uuid\":\"u2\",\"userId\":\"p1\"}");
        assertEquals(Arrays.asList("onShow ca-app-pub-3/4", "onRewardVerify u2,ca-app-pub-3/4", "onClose ca-app-pub-3/4"), events());
    }

    @Test
    public void oneShowAtATimeUntilAReset() throws Exception {
        GoogleAdMamager.InitSdk(activity);
        Games.idle();
        GoogleAdMamager.LoadAd(1);
        events();

        GoogleAdMamager.ShowAd("u1", "p1");
        // The second show is refused with hasShowAd, which is listed ahead of the first show's
        // callbacks.
        GoogleAdMamager.ShowAd("u2", "p1");
        assertEquals(Arrays.asList("hasShowAd", "onShow " + UNIT, "onRewardVerify u1," + UNIT, "onClose " + UNIT), events());

        // With the flag forced on, ResetAdIsShow must clear it. The next show then gets ReloadAd
        // rather than hasShowAd, because the only loaded ad is already spent.
        GoogleAdMamager.isInShow = true;
        GoogleAdMamager.ResetAdIsShow();
        GoogleAdMamager.ShowAd("u3", "p1");
        assertEquals(Arrays.asList("ReloadAd"), events());
    }

    @Test
    public void loadingNeedsInitAndAWellFormedUnit() throws Exception {
        // Loading before InitSdk is refused at once with googleNotInit.
        GoogleAdMamager.LoadAd(1);
        assertEquals(Arrays.asList("googleNotInit"), events());

        GoogleAdMamager.InitSdk(activity);
        GoogleAdMamager.SetAdCode("bad-unit");
        Games.idle();
        GoogleAdMamager.LoadAd(2);
        GoogleAdMamager.ShowAd("u1", "p1");
        // The list holds googleInit, one ReloadAd and an onLoadError for each of the two ads
        // requested from the malformed unit; no onShow appears.
        assertEquals(Arrays.asList("googleInit", "ReloadAd", "onLoadError", "onLoadError"), events());
    }
}
