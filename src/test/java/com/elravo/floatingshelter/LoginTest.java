/*
 * Runs the Facebook and Google logins through the activity results that MainActivity receives, and
 * checks the JSON each one sends to Unity. setUp names the Unity object and grants every launch
 * permission, so the only activities started afterward are the ones a test asks for. Each login
 * starts an activity for a result, and Games.answer returns a result to it under the expected
 * request code.
 */
package com.elravo.floatingshelter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Games.reset();
        activity = Games.launch();
        activity.setUnityGameObjectName(Games.GAME_OBJECT);
        // Granting all three launch permissions answers the launch request, so it does not get in
        // the way of the login intents.
        Games.answerPermissions(activity, 0, 0, 0);
    }

    /**
     * Starts the Facebook login, then answers it with the given result under Facebook's request
     * code.
     */
    private void facebookAnswers(int resultCode, Intent data) {
        activity.loginFb();
        Games.answer(activity, LoginManager.LOGIN_REQUEST_CODE, resultCode, data);
    }

    @Test
    public void facebookLoginGivesTheUsersIdAndName() {
        facebookAnswers(Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "1001").putExtra(LoginManager.EXTRA_USER_NAME, "Ann"));

        // On success, code 0 comes with the user id as msg and the user name.
        assertEquals(Collections.singletonList("{\"code\":0,\"msg\":\"1001\",\"name\":\"Ann\"}"), Games.received("OnFbLoginCallback"));
    }

    @Test
    public void facebookCancelErrorAndUnreadableName() throws Exception {
        facebookAnswers(Activity.RESULT_CANCELED, null);
        facebookAnswers(Activity.RESULT_FIRST_USER, null);
        facebookAnswers(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "1002"));
        // the profile request fails with the device offline
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        facebookAnswers(Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "1004").putExtra(LoginManager.EXTRA_USER_NAME, "Di"));

        // A cancel gives code 1 and an error gives code 2. A missing name gives code 3, and so
        // does a failed profile request while offline, even though a name came with the answer.
        String[] expected = {"1 cancle login ", "2 login error ", "3 1002 get name failed", "3 1004 get name failed"};
        for (int i = 0; i < expected.length; i++) {
            JSONObject json = new JSONObject(Games.received("OnFbLoginCallback").get(i));
            assertEquals(expected[i], json.getInt("code") + " " + json.getString("msg") + " " + json.getString("name"));
        }
    }

    @Test
    public void googleLoginGivesTheAccount() {
        activity.loginGoogle();
        // The Google login starts its activity only after the looper runs.
        Games.idle();
        Games.answer(activity, 9001, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-77").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Bo"));

        assertEquals(Collections.singletonList(
                "{\"code\":0,\"msg\":\"Login Successful!\",\"googleId\":\"g-77\",\"googleDisplayName\":\"Bo\"}"),
                Games.received("OnGoogleLoginCallback"));
    }

    @Test
    public void googleFailureGivesTheStatusAsJson() throws Exception {
        activity.loginGoogle();
        Games.idle();
        // A failure is reported with the status code taken from the answer's extras.
        Games.answer(activity, 9001, Activity.RESULT_CANCELED, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, "12500"));

        JSONObject json = new JSONObject(Games.received("OnGoogleLoginCallback").get(0));
        assertEquals(1, json.getInt("code"));
        assertEquals("", json.getString("googleId") + json.getString("googleDisplayName"));
        // On failure, msg is itself a JSON string that holds the status code and a message
        // starting with it.
        assertEquals(12500, new JSONObject(json.getString("msg")).getInt("eStatusCode"));
        assertTrue(new JSONObject(json.getString("msg")).getString("eMessage").startsWith("12500"));
    }

    @Test
    public void otherRequestCodesReachNoLogin() {
        activity.loginFb();
        // Takes the Facebook login's started intent off the queue, so that the answer below
        // reaches request 77.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.startActivityForResult(new Intent("other.ACTION"), 77);
        Games.answer(activity, 77, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "1003"));

        // A result under any other request code reaches neither login.
        assertTrue(Games.received("OnFbLoginCallback").isEmpty());
        assertTrue(Games.received("OnGoogleLoginCallback").isEmpty());
    }
}
