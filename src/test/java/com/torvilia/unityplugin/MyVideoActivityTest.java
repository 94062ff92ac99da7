/*
 * Robolectric tests of MyVideoActivity playing clips named by the intent extras video,
 * videoClipCount and goName. Playback is simulated: every clip is 1000 ms long, and advancing the
 * looper clock with play() drives it. surfaceCreated() hands the activity its surface. On destroy
 * the activity sends goName.onPlayVideoActivityDestroyed(video), which the tests read from
 * UnityPlayer.messages.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elravo.floatingshelter.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyVideoActivityTest {
    /**
     * Counts clip sources opened, one for each media info lookup.
     */
    private int clipsOpened;
    private ActivityController<MyVideoActivity> player;

    @Before
    public void setUp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        UnityPlayer.messages.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            clipsOpened++;
            // Each clip reports 1000 ms, so clip ends fall at multiples of 1000 on the looper
            // clock.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // as on a device, a call in a state that does not allow it puts the player in its error state
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /**
     * Runs the lifecycle from create to visible, then fires the surface callbacks, which the
     * framework does not do here on its own.
     */
    private MyVideoActivity start(String video, int clipCount) {
        Intent intent = new Intent().putExtra("video", video).putExtra("videoClipCount", clipCount).putExtra("goName", "GameRoot");
        player = Robolectric.buildActivity(MyVideoActivity.class, intent).setup();
        surfaceCreated();
        return player.get();
    }

    /** The device gives the activity its surface. */
    private void surfaceCreated() {
        SurfaceView surface = player.get().findViewById(SystemUtilsOperation.getResId("wd_surfaceViewForVideo", "id"));
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Calls every registered callback with the view's own holder.
            callback.surfaceCreated(surface.getHolder());
        }
    }

    private void play(long millis) {
        // Advances the main looper's clock, which runs the media player's timed progress and
        // completion within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void clipsPlayInTurnThenUnityHearsTheVideoEnded() {
        // Two 1000 ms clips: at 1500 ms the second is midway, and at 2500 ms both are done and the
        // activity finishes.
        MyVideoActivity activity = start("intro.mp4", 2);
        play(1500);
        assertFalse(activity.isFinishing());
        play(1000);

        assertEquals(2, clipsOpened);
        assertTrue(activity.isFinishing());
        // The message goes out only when the activity is destroyed, so the lifecycle is run to its
        // end first.
        player.pause().stop().destroy();
        assertEquals("GameRoot.onPlayVideoActivityDestroyed(intro.mp4)", UnityPlayer.messages.get(0).toString());
    }

    @Test
    public void theSkipButtonCloses() {
        MyVideoActivity activity = start("intro_1.mp4", 1);

        // Skipping finishes the activity with only its one clip opened.
        activity.findViewById(SystemUtilsOperation.getResId("wd_videoJump", "id")).performClick();

        assertEquals(1, clipsOpened);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPausedClipResumesWhereItWas() {
        MyVideoActivity activity = start("intro_1.mp4", 1);
        play(600);
        player.pause();
        // Pausing keeps the position reached, 600 ms.
        assertEquals(600, activity._lastPosition);

        // No resume is called; the new surface alone restarts playback from 600. So 300 ms later
        // it is at 900 and still playing, and 200 ms more pass the 1000 ms end. Started again from
        // 0, it would not have finished.
        surfaceCreated();
        play(300);
        assertFalse(activity.isFinishing());
        play(200);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyVideoExtraIsError101() {
        Intent intent = new Intent().putExtra("video", "").putExtra("goName", "GameRoot");
        // Only create runs: the empty video extra makes onCreate show the error toast and finish.
        player = Robolectric.buildActivity(MyVideoActivity.class, intent).create();

        assertTrue(player.get().isFinishing());
        assertEquals("Error 101: 视频参数错误", ShadowToast.getTextOfLatestToast());
        player.destroy();
        // The parentheses are empty because the video extra was empty.
        assertEquals("GameRoot.onPlayVideoActivityDestroyed()", UnityPlayer.messages.get(0).toString());
    }
}
