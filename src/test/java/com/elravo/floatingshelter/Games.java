/*
 * Helps the tests by launching MainActivity through Robolectric, answering what it starts, and
 * reading what it sent to Unity. reset must come first in every setUp, because UnityPlayer,
 * Adjust, the fake Play Store and MainActivity's statics keep their state across tests in one
 * process. The answer helpers take the next started intent, hand back a result and then idle the
 * main looper, so any callbacks queued by that result run before the test asserts.
 */
package com.elravo.floatingshelter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.PlayStore;
import com.bytedance.hume.readapk.HumeSDK;
import com.fm.openinstall.OpenInstall;
import com.meituan.android.walle.WalleChannelReader;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Test helper: launches the game's activity as Android does and reads what Unity got. */
final class Games {
    /**
     * Name of the Unity object the tests register, which makes callbacks reach the UnityPlayer
     * fake.
     */
    static final String GAME_OBJECT = "GameRoot";

    /** Clears the state that outlives one test in this process. */
    static void reset() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = null;
        Adjust.trackedEvents.clear();
        PlayStore.reset();
        WalleChannelReader.clear();
        HumeSDK.setChannel("");
        OpenInstall.setInstallData("", "");
        GameApplication.json = null;
        GameApplication.adId = null;
        MainActivity.goName = null;
        MainActivity.aliMsg = null;
        GoogleAdMamager.isInit = false;
        GoogleAdMamager.isInShow = false;
        GoogleAdMamager.adList.clear();
        // Sets the ad unit back to the value tests expect, since other code may change this
        // static.
        GoogleAdMamager.adCode = "ca-app-pub-3940256099942544/5224354917";
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static MainActivity launch(String link) {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    static MainActivity launch(Intent intent) {
        // setup() runs the activity through create, start and resume, as a real launch does.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The user answers the latest permission dialog; Android hands the answer back. */
    static void answerPermissions(MainActivity activity, int... results) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Other intents started before the permission request, such as logins, are skipped until
        // that request is found.
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
            request = shadowOf(activity).getNextStartedActivity();
        }
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // results is read by the position of each name, so a call must pass at least as many
        // results as names were asked for.
        for (int i = 0; i < names.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
            }
        }
        // The answer carries the names and results back, so onRequestPermissionsResult sees what
        // the user chose.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
    }

    /** The activity started for a result answers; Android hands its result back. */
    static void answer(MainActivity activity, int requestCode, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Fails fast when the activity started something other than the expected request.
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages Unity got for that method, oldest first. */
    static List<String> received(String method) {
        List<String> found = new ArrayList<>();
        for (UnityPlayer.Message message : UnityPlayer.messages) {
            if (message.method.equals(method)) {
                found.add(message.message);
            }
        }
        return found;
    }
}
