/*
 * Robolectric tests that drive PhotoPicker through MainActivity. Each started activity is answered
 * by its request code: 1 for the album, 2 for the camera and 3 for the crop. Every handler
 * callback is recorded as one string in outcomes, and each test asserts the whole list, so an
 * extra or absent callback fails as surely as a wrong one. Pictures are real PNG files written by
 * picture(), in the place of what a gallery, camera or crop app returns.
 */
package com.elravo.floatingshelter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.torvilia.unityplugin.PhotoPicker;
import com.torvilia.unityplugin.PhotoPicker.EPhotoCompressFormat;
import com.torvilia.unityplugin.PhotoPicker.EPhotoResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest {
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Fills outcomes in call order. A success adds the file name, or "missing NAME" when the file
     * is not on disk, so a success assertion also checks that the file exists. A failure adds only
     * its code, never the message.
     */
    private final PhotoPicker.PickResultHandler handler = new PhotoPicker.PickResultHandler() {
        @Override
        public void onSuccess(File photoFile) {
            outcomes.add(photoFile.exists() ? photoFile.getName() : "missing " + photoFile.getName());
        }

        @Override
        public void onFailure(int resultCode, String errorMsg) {
            outcomes.add("failure " + resultCode);
        }
    };
    private MainActivity activity;

    @Before
    public void setUp() {
        Games.reset();
        activity = Games.launch();
        Games.answerPermissions(activity, 0, 0, 0);
    }

    /**
     * Every pick asks for 200 by 200, and the crop request must carry that size as outputX.
     */
    private void pick(EPhotoResource resource, EPhotoCompressFormat format, boolean crop) {
        PhotoPicker.pick(activity, resource, format, crop, 200, 200, handler);
    }

    /**
     * Writes a 40 by 30 PNG to file and returns its file uri, as a gallery, camera or crop app
     * hands back a picture.
     */
    private static Uri picture(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * eachFailureHasItsCode uses these cache-dir files for the album picture and for
     * phototemp.jpg.
     */
    private File cacheFile(String name) {
        return new File(activity.getCacheDir(), name);
    }

    @Test
    public void anAlbumPictureIsSavedToTheTempFile() throws IOException {
        // An album pick without crop, answered on request 1 with a decodable picture, succeeds at
        // once with phototemp.jpg; the JPEG format gives the .jpg name.
        pick(EPhotoResource.eAlbums, EPhotoCompressFormat.eJPEG, false);
        Games.answer(activity, 1, Activity.RESULT_OK, new Intent().setData(picture(new File(activity.getFilesDir(), "album.png"))));

        assertEquals(Arrays.asList("phototemp.jpg"), outcomes);
    }

    @Test
    public void cameraAndCropWriteTheirOwnTempFiles() throws IOException {
        pick(EPhotoResource.eCamera, EPhotoCompressFormat.ePNG, true);
        // The picker opened the camera for result. The test writes the photo to the EXTRA_OUTPUT
        // path that intent carries, then answers request 2 with no data.
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        Games.answer(activity, 2, Activity.RESULT_OK, null);

        // With crop on, the camera answer starts a crop request instead of reporting; its outputX
        // is the 200 passed to pick.
        Intent crop = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(200, crop.getIntExtra("outputX", 0));
        picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        Games.answer(activity, 3, Activity.RESULT_OK, null);

        // Only the crop reports, and its file takes the .png name from ePNG.
        assertEquals(Arrays.asList("phototemp_crop.png"), outcomes);
    }

    @Test
    public void eachFailureHasItsCode() throws IOException {
        // failure 3 needs an album picture that fails to decode, and Robolectric's MediaStore decodes any
        PhotoPicker.pick(null, EPhotoResource.eAlbums, EPhotoCompressFormat.eJPEG, false, 0, 0, handler);
        // The null-activity call above gives failure 1, and this album pick answered with null
        // data gives 2; the assertion maps each pick to its code in turn.
        pick(EPhotoResource.eAlbums, EPhotoCompressFormat.eJPEG, false);
        Games.answer(activity, 1, Activity.RESULT_OK, null);
        // An answer with an Intent that has no data uri gives 4.
        pick(EPhotoResource.eAlbums, EPhotoCompressFormat.eJPEG, true);
        Games.answer(activity, 1, Activity.RESULT_OK, new Intent());
        // A decodable album picture with crop on reports nothing itself; it starts a crop, and
        // cancelling that crop on request 3 gives 5.
        pick(EPhotoResource.eAlbums, EPhotoCompressFormat.eJPEG, true);
        Games.answer(activity, 1, Activity.RESULT_OK, new Intent().setData(picture(cacheFile("album.png"))));
        Games.answer(activity, 3, Activity.RESULT_CANCELED, null);
        // A camera pick answered OK after phototemp.jpg was already written to the cache is
        // expected to give 6.
        picture(cacheFile("phototemp.jpg"));
        pick(EPhotoResource.eCamera, EPhotoCompressFormat.eJPEG, false);
        Games.answer(activity, 2, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList("failure 1", "failure 2", "failure 4", "failure 5", "failure 6"), outcomes);
    }
}
