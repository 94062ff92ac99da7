/*
 * Covers what MainActivity does on launch: registering itself with Unity, asking for the manifest
 * permissions, connecting billing, reading the room id from the link and collecting OpenInstall
 * share data. Share data and any held Ali message are not sent until Unity names its game object
 * through setUnityGameObjectName, and after that they go out at once. A qid of "-1" from the
 * channel reader skips both the permission request and OpenInstall.
 */
package com.elravo.floatingshelter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fm.openinstall.OpenInstall;
import com.meituan.android.walle.WalleChannelReader;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String CAMERA = Manifest.permission.CAMERA;

    @Before
    public void setUp() {
        Games.reset();
    }

    @Test
    public void launchRequestsManifestPermissionsAndConnectsBilling() {
        MainActivity activity = Games.launch();

        assertSame(activity, UnityPlayer.currentActivity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The launch asks with request code 2 and with these three permissions, in this order.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{READ, WRITE, CAMERA}, request.requestedPermissions);
        assertTrue(activity.getGooglePlayBilling().isConnected());
        // no game object is named yet, so the connection is only logged
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void launchLeavesOutGrantedPermissionsAndThoseDueARationale() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);

        MainActivity activity = Games.launch();

        // READ is already granted and CAMERA is due a rationale, so only WRITE is asked for.
        assertArrayEquals(new String[]{WRITE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void theLaunchAnswerRunsTheSplashStep() {
        MainActivity.IsShowSplash = true;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ttcsj_isshowsplash", false).commit();
        MainActivity activity = Games.launch();

        // The first result grants READ and the other two are denied; the splash step runs in reply
        // to this answer.
        Games.answerPermissions(activity, 0, -1, -1);

        // The splash flag is cleared and nothing is sent to Unity.
        assertFalse(MainActivity.IsShowSplash);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void qidMinusOneSkipsPermissionsAndOpenInstall() {
        WalleChannelReader.put("qid", "-1");
        OpenInstall.setInstallData("summer", "inviter=42");

        MainActivity activity = Games.launch();

        // Nothing was asked and no share data was kept, yet billing still connects.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(GameApplication.json);
        assertTrue(activity.getGooglePlayBilling().isConnected());
    }

    @Test
    public void broughtToFrontFinishesTheNewInstanceAfterTheRestRan() {
        MainActivity running = Games.launch();
        MainActivity activity = Games.launch(new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));

        // A new instance that was only brought to front finishes itself.
        assertTrue(activity.isFinishing());
        // The rest of the launch still ran, so the permission request was made anyway.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // the Facebook login and the ads keep running on the instance that stays
        assertSame(running, MainActivity.app);
    }

    @Test
    public void roomIdComesFromTheLinkAndClears() {
        MainActivity activity = Games.launch("floatingshelter://open?roomid=1234");
        // The number after roomid= in the query is taken as the room id.
        assertEquals(1234, activity.getRoomID());
        activity.clearRoomID();
        assertEquals(0, activity.getRoomID());
    }

    @Test
    public void roomIdIgnoresOtherQueries() {
        // Any of these queries gives 0: one with a second parameter, another key, a value that is
        // not a number, or another name.
        for (String query : Arrays.asList("roomid=12&x=1", "roomno=1234", "roomid=abcd", "r=1")) {
            assertEquals(query, 0, Games.launch("floatingshelter://open?" + query).getRoomID());
        }
    }

    @Test
    public void installDataIsHeldUntilUnityNamesItsObject() {
        OpenInstall.setInstallData("summer", "inviter=42");
        MainActivity activity = Games.launch();
        // No object name is set yet, so the share data stays held.
        assertTrue(UnityPlayer.messages.isEmpty());

        activity.setUnityGameObjectName(Games.GAME_OBJECT);

        // The held data is sent as JSON with errCode "0", the bind data and the channel code.
        assertEquals("GameRoot.OnGetShareParam({\"errCode\":\"0\",\"bindData\":\"inviter=42\",\"channelCode\":\"summer\"})",
                UnityPlayer.messages.get(0).toString());
    }

    @Test
    public void emptyInstallDataLeavesNoShareParameters() {
        Games.launch().setUnityGameObjectName(Games.GAME_OBJECT);

        // Empty install data keeps no JSON, so there is nothing to send later.
        assertNull(GameApplication.json);
        assertTrue(Games.received("OnGetShareParam").isEmpty());
    }

    @Test
    public void aWakeUpLinkSendsTheShareParametersAtOnce() throws Exception {
        MainActivity activity = Games.launch();
        activity.setUnityGameObjectName(Games.GAME_OBJECT);
        OpenInstall.setInstallData("autumn", "inviter=7");

        // A wake-up link after Unity is named sends the share parameters once the looper runs.
        OpenInstall.getWakeUp(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("floatingshelter://open")), activity.wakeUpAdapter);
        Games.idle();

        assertEquals(Collections.singletonList("{\"errCode\":\"0\",\"bindData\":\"inviter=7\",\"channelCode\":\"autumn\"}"),
                Games.received("OnGetShareParam"));
    }

    @Test
    public void aHeldAliMessageIsReplayedWhenTheObjectIsNamed() {
        MainActivity.aliMsg = "session-1";

        Games.launch().setUnityGameObjectName(Games.GAME_OBJECT);

        // The held session is sent as a JSON answer with errorCode 0.
        assertEquals(Collections.singletonList("{\"errorCode\":0,\"session\":\"session-1\"}"), Games.received("OnAliCallBack"));
    }
}
