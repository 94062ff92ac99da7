/*
 * Checks the permission calls Unity can make on MainActivity: plain requests, with the list split
 * or taken whole, and requests that go through a dialog. setUp denies all three launch
 * permissions, so each test starts with none of them granted. Answers come back through
 * Games.answerPermissions and are sent to Unity as OnRequestPermissiontResponse, while the dialogs
 * either ask again or open the app's system settings.
 */
package com.elravo.floatingshelter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private MainActivity activity;

    @Before
    public void setUp() {
        Games.reset();
        activity = Games.launch();
        activity.setUnityGameObjectName(Games.GAME_OBJECT);
        // Denying all three launch permissions leaves none granted before each test.
        Games.answerPermissions(activity, -1, -1, -1);
    }

    @Test
    public void unityAsksAndHearsTheAnswer() {
        assertFalse(activity.hasPermission(CAMERA));
        // The list is split on commas, and the request goes out with request code 1.
        activity.requestPermissionListWithouAsk(CAMERA + "," + WRITE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{CAMERA, WRITE}, request.requestedPermissions);

        // CAMERA is granted and WRITE denied; this answer reaches Unity as "0".
        Games.answerPermissions(activity, 0, -1);
        activity.requestPermissionListWithouAsk(WRITE);
        // WRITE alone is denied again; this answer reaches Unity as "1".
        Games.answerPermissions(activity, -1);

        assertTrue(activity.hasPermission(CAMERA));
        assertEquals(Arrays.asList("0", "1"), Games.received("OnRequestPermissiontResponse"));
    }

    @Test
    public void theUnsplitRequestSendsTheWholeString() {
        activity.requestPermissionWithouAsk(CAMERA + "," + WRITE);

        // Without splitting, the whole comma-joined text goes out as one permission name.
        assertArrayEquals(new String[]{CAMERA + "," + WRITE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.hasPermission(""));
        // A single denial makes the result false, while an empty array counts as all granted.
        assertFalse(MainActivity.hasAllPermissionsGranted(new int[]{0, -1}));
        assertTrue(MainActivity.hasAllPermissionsGranted(new int[0]));
    }

    @Test
    public void withNoRationaleDueTheDialogOpensTheAppSettings() {
        activity.requestPermission(CAMERA, "", "Camera", "Settings", "Later");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no rationale due, the dialog shows a fixed message and ignores the empty text it
        // was given.
        assertEquals("没有该权限，无法使用需要此权限的功功能", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Games.idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The positive button opens this app's details page in the system settings.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.elravo.floatingshelter", settings.getDataString());
    }

    @Test
    public void withARationaleDueTheDialogAsksAgain() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(activity.shouldShowRequestPermission(CAMERA));

        activity.requestPermission(CAMERA, "We need the camera", "Camera", "Allow", "Later");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With a rationale due, the dialog shows the caller's text instead.
        assertEquals("We need the camera", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Games.idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Here the positive button asks for the permission again, with request code 1.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
    }

    @Test
    public void noDialogForAHeldOrEmptyPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);

        activity.requestPermission(CAMERA, "", "Camera", "Settings", "Later");
        activity.requestPermission("", "", "Camera", "Settings", "Later");

        // A permission already held and an empty name both return without any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void showApplicationSettingWinOpensThisAppsSettings() {
        activity.showApplicationSettingWin();

        // Opens the same app details page that the dialog's settings button opens.
        assertEquals("package:com.elravo.floatingshelter", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
