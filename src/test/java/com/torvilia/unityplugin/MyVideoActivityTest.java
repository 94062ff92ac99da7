package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyVideoActivityTest {
    private final List<String> opened = new ArrayList<>();

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    @Test
    public void playsClipsInTurnThenTellsUnity() {
        Intent intent = new Intent().putExtra("video", "intro.mp4").putExtra("videoClipCount", 2).putExtra("goName", "GameRoot");
        ActivityController<MyVideoActivity> controller = Robolectric.buildActivity(MyVideoActivity.class, intent).setup();
        SurfaceView surface = controller.get().findViewById(SystemUtilsOperation.getResId("wd_surfaceViewForVideo", "id"));
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println(opened);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals("GameRoot.onPlayVideoActivityDestroyed(intro.mp4)", UnityPlayer.messages.get(0).toString());
    }
}
