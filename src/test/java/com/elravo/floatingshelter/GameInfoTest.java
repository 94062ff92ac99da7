/*
 * Covers MainActivity's small helpers for Unity, each checked in its own test: Adjust event
 * tracking, the cached ad id, channel lookup, SIM detection, the waiting dialog and toast, and
 * bitmap decoding and JPEG encoding. Fakes for Adjust, HumeSDK and WalleChannelReader stand behind
 * these calls and are reset before each launch, so every test sees only the values it sets.
 */
package com.elravo.floatingshelter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.adjust.sdk.Adjust;
import com.bytedance.hume.readapk.HumeSDK;
import com.meituan.android.walle.WalleChannelReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameInfoTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Games.reset();
        activity = Games.launch();
        activity.setUnityGameObjectName(Games.GAME_OBJECT);
    }

    @Test
    public void eventTypesMapToAdjustEvents() {
        // Four type values, an object with no type and text that is not JSON all go through the
        // same call.
        for (String json : Arrays.asList("{\"type\":1}", "{\"type\":2}", "{\"type\":3}", "{\"type\":4}", "{}", "not json")) {
            activity.SetPostUrl(json, 7);
        }
        // The list must hold exactly these three events in this order, so the other inputs add
        // nothing more.
        assertEquals(Arrays.asList("5rk1b3", "5qfmq", "s22r2y"), Adjust.trackedEvents);
    }

    @Test
    public void theAdIdIsFetchedOnceAndAgainOnlyWhileZero() {
        // getVersionCode returns the Adjust ad id and caches it in GameApplication.adId.
        assertEquals(Adjust.getAdid(), activity.getVersionCode());
        assertEquals(Adjust.getAdid(), GameApplication.adId);
        // "0" counts as not yet known, so the id is fetched again.
        GameApplication.adId = "0";
        assertEquals(Adjust.getAdid(), activity.getVersionCode());
        GameApplication.adId = "held";
        // Any other cached value is returned without asking Adjust.
        assertEquals("held", activity.getVersionCode());
    }

    @Test
    public void theChannelIsTheQidUnlessMissingEmptyOrZero() {
        HumeSDK.setChannel("hume-3");
        // With no qid set, the HumeSDK channel is used.
        assertEquals("hume-3", activity.getCSJQID());
        // An empty qid and a qid of "0" both fall back to the HumeSDK channel.
        for (String qid : Arrays.asList("", "0")) {
            WalleChannelReader.put("qid", qid);
            assertEquals("hume-3", MainActivity.GetChanel());
        }
        WalleChannelReader.put("qid", "42");
        assertEquals("42", activity.getCSJQID());
        assertEquals("42", MainActivity.GetChanel());
    }

    @Test
    public void onlyAnAbsentOrUnknownSimCountsAsNone() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        int[] states = {TelephonyManager.SIM_STATE_ABSENT, TelephonyManager.SIM_STATE_UNKNOWN,
                TelephonyManager.SIM_STATE_PIN_REQUIRED, TelephonyManager.SIM_STATE_READY};
        boolean[] hasSim = new boolean[states.length];
        for (int i = 0; i < states.length; i++) {
            shadowOf(telephony).setSimState(states[i]);
            hasSim[i] = activity.hasSimCard();
        }
        // Only an absent or unknown SIM counts as none; a SIM that still needs its PIN counts as
        // present.
        assertEquals("[false, false, true, true]", Arrays.toString(hasSim));
        assertEquals("com.elravo.floatingshelter", activity.GetPackageName());
        assertEquals(Games.GAME_OBJECT, MainActivity.getUnityGameobjectName());
    }

    @Test
    public void waitingDialogAndToast() {
        activity.startWating("Loading");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading", shadowOf(dialog).getMessage().toString());
        // cancelWaiting is static, so it closes the dialog without a reference to the activity.
        MainActivity.cancelWaiting();
        assertFalse(dialog.isShowing());

        activity.requestWXLogin();
        // The WeChat login also shows a waiting dialog, with a fixed message.
        assertEquals("微信登陆中", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        activity.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills each pixel with a varying colour so that the JPEG encoder has detail to compress; each
     * channel stays within 0 to 255 through the modulo.
     */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.rgb(x * 7 % 256, y * 13 % 256, x * y % 256));
            }
        }
        return bitmap;
    }

    @Test
    public void decodeFileSamplesByAPowerOfTwo() throws Exception {
        // Each row gives the source width and height and the decoded size expected. For example,
        // 2400x1800 is sampled by 4 to 600x450, 1300x200 by 2 to 650x100, and 500x400 stays whole.
        int[][] sizes = {{2400, 1800, 600, 450}, {1300, 200, 650, 100}, {500, 400, 500, 400}};
        for (int[] size : sizes) {
            // The same file is overwritten on each pass, so every decode reads only the size just
            // written.
            File file = new File(activity.getFilesDir(), "big.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Bitmap decoded = activity.decodeFile(activity.GetFileFromLocal(file.getPath()).getPath());
            assertEquals(size[2] + "x" + size[3], decoded.getWidth() + "x" + decoded.getHeight());
        }
    }

    @Test
    public void bitmapsBecomeJpegBytes() {
        Bitmap source = picture(400, 300);
        byte[] roomy = MainActivity.bmpToByteArray(source, 1000);
        Bitmap scaled = BitmapFactory.decodeByteArray(roomy, 0, roomy.length);
        // With a roomy limit of 1000, the 400x300 picture is still scaled by 0.6 to 240x180.
        assertEquals("240x180", scaled.getWidth() + "x" + scaled.getHeight());
        // A limit of 4 keeps the output at or below 4 * 1024 bytes.
        assertTrue(MainActivity.bmpToByteArray(source, 4).length <= 4 * 1024);

        byte[] square = MainActivity.bmpToByteArray(source, true, 0);
        Bitmap decoded = BitmapFactory.decodeByteArray(square, 0, square.length);
        // The square variant crops to the shorter side, 300, and recycles the source bitmap.
        assertEquals("300x300", decoded.getWidth() + "x" + decoded.getHeight());
        assertTrue(source.isRecycled());
    }
}
