/*
 * Checks the device id that MainActivity and UUIDHelper share. The id is made once, kept in the
 * default shared preferences and mirrored as an empty file in the public Downloads folder. After
 * the stored copy is cleared, the id is read back from that file.
 */
package com.elravo.floatingshelter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.torvilia.unityplugin.UUIDHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    private MainActivity activity;
    private File downloads;

    @Before
    public void setUp() {
        Games.reset();
        activity = Games.launch();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void theDeviceIdIsMadeOnceKeptAndMirroredInDownloads() {
        String id = activity.GetDeviceUUID();

        // A 36-character UUID plus the 8-character suffix "_uuid_wd" gives 44.
        assertEquals(44, id.length());
        assertTrue(id.endsWith("_uuid_wd"));
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(activity).getString("UUID-com.elravo.floatingshelter", null));
        File marker = new File(downloads, id + ".jpg");
        assertTrue(marker.exists());
        // The file carries the id only in its name and has no content.
        assertEquals(0, marker.length());

        assertTrue(marker.delete());
        // Reading the id again writes the marker file back when it is missing.
        assertEquals(id, UUIDHelper.GetUUID());
        assertTrue(marker.exists());
    }

    @Test
    public void afterClearingTheIdIsRecoveredFromDownloads() {
        String id = UUIDHelper.GetUUID();

        UUIDHelper.ClearUUID();

        assertEquals(id, UUIDHelper.GetUUID());
        // A freshly generated id is new each time and differs from the recovered one.
        assertNotEquals(id, UUIDHelper.GenerateUUID());
    }
}
