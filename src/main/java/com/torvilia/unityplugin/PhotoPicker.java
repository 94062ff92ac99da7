/*
 * Gets a photo from the camera or the album, optionally passes it through a square crop activity,
 * and hands the resulting file in the cache directory to a PickResultHandler. All state lives in
 * static fields set by pick, so only one pick can be in flight, and the caller's activity must
 * pass its activity results on to onPickedResult. pick clears earlier temp files and starts the
 * camera or gallery; the request code then routes the result to albumRequestBack,
 * cameraRequestBack or cropRequestBack. The album path decodes the chosen image and saves it with
 * saveBitmap, the camera writes straight to the temp path, and the crop activity writes to a
 * separate "_crop" file. Each path reports success only if its file exists.
 */
package com.torvilia.unityplugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoPicker {
    //相册
    public static final int ACTIVITY_REQUEST_CODE_ALBUM = 0x01;
    //相机
    public static final int ACTIVITY_REQUEST_CODE_CAMERA = 0x02;
    //裁减
    public static final int ACTIVITY_REQUEST_CODE_CROP = 0x03;

    /**
     * Set by each pick call and read by every later step, including path building; null until the
     * first pick.
     */
    private static Activity START_ACTIVITY;
    private static PickResultHandler s_Handler;
    private static Uri s_PhotoUri;
    private static EPhotoCompressFormat s_CompressFormat;
    /**
     * Base name of both temp files, giving "phototemp.jpg" or "phototemp.png", and
     * "phototemp_crop" with the same extension.
     */
    private static String s_TempFileNameWithoutExt = "phototemp";
    private static boolean s_Crop;
    private static int s_OutputX;
    private static int s_OutputY;

    /**
     * Failure codes are 1 for a null activity, 2 for null album data, 3 for an album image that was
     * not decoded or saved, 4 for a null crop URI, 5 for a missing crop file (a cancelled crop) and
     * 6 for a missing camera file.
     */
    public static void pick(Activity activity, EPhotoResource resource, EPhotoCompressFormat compressFormat, boolean crop, int outputX, int outputY, PickResultHandler handler){
        if (activity == null){
            if (handler != null){
                handler.onFailure(1, "Start activity is not initialized.");
            }
            return;
        }

        // Stored before any intent starts, because results arrive later through onPickedResult,
        // which reads only these statics.
        START_ACTIVITY = activity;
        s_CompressFormat = compressFormat;
        s_Crop = crop;
        s_OutputX = outputX;
        s_OutputY = outputY;
        s_Handler = handler;

        // Removes files left by an earlier pick, so the existence checks in the result handlers
        // see only output of this pick.
        deleteTempFile();
        // Any resource other than eCamera takes the album path.
        switch(resource){
            case eCamera:
                cameraPickImpl(s_CompressFormat);
                break;
            case eAlbums:
            default:
                albumsPickImpl(s_CompressFormat);
                break;
        }
    }

    /**
     * Routing uses only requestCode, and resultCode is ignored. A cancelled camera or crop still
     * ends in failure 6 or 5, since the temp files were deleted before the pick.
     */
    public static void onPickedResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case PhotoPicker.ACTIVITY_REQUEST_CODE_ALBUM:
                albumRequestBack(data);
                break;
            case PhotoPicker.ACTIVITY_REQUEST_CODE_CAMERA:
                cameraRequestBack();
                break;
            case PhotoPicker.ACTIVITY_REQUEST_CODE_CROP:
                cropRequestBack(data);
                break;
        }
    }

    private static void cameraPickImpl(EPhotoCompressFormat compressFormat){
        // The camera app writes its image to this file URI rather than returning it in the result
        // intent.
        s_PhotoUri = Uri.fromFile(new File(getPhotoTempPath(compressFormat)));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,s_PhotoUri);
        START_ACTIVITY.startActivityForResult(intent, PhotoPicker.ACTIVITY_REQUEST_CODE_CAMERA);
    }

    private static void albumsPickImpl(EPhotoCompressFormat compressFormat){
        // Asks for any image type; the chosen URI comes back as the data of the result intent.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT,null);
        intent.setType("image/*");
        START_ACTIVITY.startActivityForResult(intent, PhotoPicker.ACTIVITY_REQUEST_CODE_ALBUM);
    }

    private static void crop(Uri photoUri){
        if (photoUri == null){
            if (s_Handler != null){
                s_Handler.onFailure(4, "Data ready for crop picked from uri is null");
            }
            return;
        }
        // Aspect 1:1 with outputX and outputY as target size; return-data false makes the crop
        // activity write to the "_crop" file instead of returning a bitmap, and outputFormat
        // carries the enum name "JPEG" or "PNG".
        String strCompressFmt = s_CompressFormat == EPhotoCompressFormat.eJPEG ? CompressFormat.JPEG.toString() : CompressFormat.PNG.toString();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", s_OutputX);
        intent.putExtra("outputY", s_OutputY);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCropPhotoTempPath(s_CompressFormat))));
        intent.putExtra("outputFormat", strCompressFmt);
        START_ACTIVITY.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CROP);
    }

    /**
     * Writes the album bitmap to the non-crop temp path at quality 100, which PNG ignores. A
     * failed compress or write deletes the file, so albumRequestBack then reports failure 3; a
     * null bitmap writes nothing.
     */
    private static void saveBitmap(Bitmap bm){
        if (bm == null){return;}
        FileOutputStream fos = null;
        String filePath = getPhotoTempPath(s_CompressFormat);
        File file = new File(filePath);
        try {
            fos = new FileOutputStream(file);
            if (bm.compress(s_CompressFormat == EPhotoCompressFormat.eJPEG ? CompressFormat.JPEG : CompressFormat.PNG, 100, fos)) {
                fos.flush();
            } else {
                file.delete();
            }
            fos.close();
        } catch (FileNotFoundException e) {
            file.delete();
            e.printStackTrace();
        } catch (IOException e) {
            file.delete();
            e.printStackTrace();
        }
    }

    private static String getPhotoTempPath(EPhotoCompressFormat compressFormat){
        if (START_ACTIVITY == null){
            return null;
        }
        String lastExt = (compressFormat == EPhotoCompressFormat.eJPEG ? "jpg" : "png");
        // The external cache is used whenever external storage is mounted, otherwise the internal
        // cache.
        String cacheDicPath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                START_ACTIVITY.getApplicationContext().getExternalCacheDir().getAbsolutePath() : START_ACTIVITY.getApplicationContext().getCacheDir().getAbsolutePath();
        return cacheDicPath + File.separator + s_TempFileNameWithoutExt + "." + lastExt;
    }

    private static String getCropPhotoTempPath(EPhotoCompressFormat compressFormat){
        if (START_ACTIVITY == null){
            return null;
        }
        String lastExt = (compressFormat == EPhotoCompressFormat.eJPEG ? "jpg" : "png");
        String cacheDicPath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                START_ACTIVITY.getApplicationContext().getExternalCacheDir().getAbsolutePath() : START_ACTIVITY.getApplicationContext().getCacheDir().getAbsolutePath();
        // Differs from getPhotoTempPath only in the "_crop" suffix, so a crop never overwrites the
        // camera image it reads.
        return cacheDicPath + File.separator + s_TempFileNameWithoutExt + "_crop." + lastExt;
    }

    private static void albumRequestBack(Intent data){
        if(data == null){
            if (s_Handler != null){
                s_Handler.onFailure(2, "Data picked from album is null");
            }
            return;
        }
        Uri selectImage = data.getData();
        // With crop on, the album URI goes straight to the crop activity and nothing is saved
        // here.
        if (s_Crop) {
            crop(selectImage);
        } else {
            ContentResolver cr = START_ACTIVITY.getContentResolver();
            try {
                // Decode and save errors are only logged; the existence check below turns them
                // into failure 3.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, selectImage);
                if (bitmap == null){
                    if (s_Handler != null){
                        s_Handler.onFailure(3, "Data picked from camera is null");
                    }
                    return;
                }
                saveBitmap(bitmap);
                bitmap.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            File photoFile = new File(getPhotoTempPath(s_CompressFormat));
            if (!photoFile.exists()){
                if (s_Handler != null){
                    s_Handler.onFailure(3, "Data picked from album is not saved");
                }
                return;
            }
            if (s_Handler != null){
                s_Handler.onSuccess(photoFile);
            }
        }
    }

    private static void cameraRequestBack(){
        // Uses the format stored by pick, so this is the same path cameraPickImpl passed as
        // EXTRA_OUTPUT.
        File photoFile = new File(getPhotoTempPath(s_CompressFormat));
        if(!photoFile.exists()){
            if (s_Handler != null){
                s_Handler.onFailure(6, "Data picked from camera is null");
            }
            return;
        }
        if (s_Crop) {
            // The camera file is cropped from its own file URI, and the crop output goes to the
            // separate "_crop" path.
            crop(Uri.fromFile(photoFile));
        } else {
            if (s_Handler != null){
                s_Handler.onSuccess(photoFile);
            }
        }
    }

    private static void cropRequestBack(Intent data){
        // The result intent is not read; success depends only on the crop file existing.
        File cropFile = new File(getCropPhotoTempPath(s_CompressFormat));
        if (!cropFile.exists()){
            if (s_Handler != null){
                s_Handler.onFailure(5, "Data cropped is null");
            }
            return;
        }
        if (s_Handler != null){
            s_Handler.onSuccess(cropFile);
        }
    }

    private static void deleteTempFile(){
        // Deletes both extensions of both temp names, since a previous pick may have used the
        // other format.
        if (START_ACTIVITY == null) {return;}
        {
            File file = new File(getPhotoTempPath(EPhotoCompressFormat.eJPEG));
            if(file.exists()){
                file.delete();
            }
        }
        {
            File file = new File(getPhotoTempPath(EPhotoCompressFormat.ePNG));
            if(file.exists()){
                file.delete();
            }
        }
        {
            File file = new File(getCropPhotoTempPath(EPhotoCompressFormat.eJPEG));
            if(file.exists()){
                file.delete();
            }
        }
        {
            File file = new File(getCropPhotoTempPath(EPhotoCompressFormat.ePNG));
            if(file.exists()){
                file.delete();
            }
        }
    }

    public enum EPhotoResource{
        eAlbums,
        eCamera
    };

    public enum EPhotoCompressFormat{
        ePNG,
        eJPEG
    };

    /**
     * Callback that receives either the final file or one of the numbered failure codes; on
     * success the file stays in the cache until the next pick deletes it.
     */
    public abstract static class PickResultHandler {
        public abstract void onSuccess(File phontoFile);
        public abstract void onFailure(int resultCode, String errorMsg);
    }
}
