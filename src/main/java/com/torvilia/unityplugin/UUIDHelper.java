/*
 * Keeps a per-install device identifier in default shared preferences and mirrors it as an empty
 * marker file in the public Downloads directory, so a cleared preference can be restored from the
 * file. GetUUID returns the stored preference if there is one; otherwise it takes the first
 * Downloads file whose name contains "_uuid_wd" and ends in ".jpg", or generates a new value. The
 * methods use UnityPlayer.currentActivity, so they need a live Unity activity.
 */
package com.torvilia.unityplugin;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class UUIDHelper
{    
    private static String UUIDSig = "_uuid_wd";
    private static  String KEY = "UUID-";
    public static String FileName = "UUDeviceID.png";

    public static String GetUUID()
    {
        // The key is the package name prefixed with "UUID-"; it is rebuilt here because CheckPref,
        // GetString and SetString read the static KEY.
        KEY = "UUID-" + UnityPlayer.currentActivity.getPackageName();
        downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // CheckPref is true when the preference is empty, as after a fresh install or ClearUUID.
        if(CheckPref())
        {
            // A marker named "abc_uuid_wd.jpg" yields "abc_uuid_wd", the same form GenerateUUID
            // returns, and that value is copied back into the preference.
            String uuid = GetFileUUID();

            if(uuid != "")
            {
                SetString(KEY,uuid);
                Log.d("UUIDHelper","file : uuid = " + uuid);
                return uuid;
            }

            String newUuid = GenerateUUID();
            SetString(KEY,newUuid);
            WriteExernalFile(newUuid);
            Log.d("UUIDHelper","new uuid = " + newUuid);
            Log.d("UUIDHelper","KEY = " + KEY);
            return newUuid; 
        }

        // With a stored value, the marker file is recreated if it has been deleted.
        String uuid = GetString(KEY);
        WriteExernalFile(uuid);
        Log.d("UUIDHelper","pref : uuid = " + uuid);
        return uuid;
    }

    /**
     * Appends "_uuid_wd" to a random UUID, so the marker file written for it passes the name test
     * in GetFileUUID.
     */
    public static String GenerateUUID()
    {
        KEY = "UUID-" + UnityPlayer.currentActivity.getPackageName();
        return UUID.randomUUID().toString() + UUIDSig;
    }

    private static void SetString(String key, String value)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private static String GetString(String key)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        return pref.getString(key,"");
    }

    public static void ClearUUID()
    {
        KEY = "UUID-" + UnityPlayer.currentActivity.getPackageName();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        // Stores an empty string rather than removing the key; CheckPref treats both the same way.
        pref.edit().putString(KEY, "").commit();
    }

    private static boolean CheckPref()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        String uuid = pref.getString(KEY,"");

        if("".equals(uuid))
            return true;

        return false;
    }

    private static String EndSufix = ".jpg";
    public static String downloadDirectory = "";
    private static final int PICK_PDF_FILE = 600;

    private static void TestMatch()
    {
        String name = "e58212d-b74c-412d-b835-734c631c4b46_uuid_wd.jpg";
        boolean noSuffix = name.endsWith(EndSufix);
        boolean matches = name.matches("(.*)_uuid_wd(.*)");
        Log.d("UUIDHelper","TestMatch matches = " + (noSuffix && matches));

        int dotIndex = name.lastIndexOf('.');
        name = name.substring(0, dotIndex);

        Log.d("UUIDHelper","name = " + name);
    }

    /**
     * Files are checked in listing order and the first match wins; if the directory cannot be
     * listed, listFiles gives null, the resulting exception is logged and "" is returned.
     */
    private static String GetFileUUID()
    {
        String uuid = "";
        try
        {
            File f = new File(downloadDirectory);
            File[] files = f.listFiles();
            for (int i=0; i < files.length; i++)
            {
                String name = files[i].getName();
                boolean lastSuffix = name.endsWith(EndSufix);
                boolean nameMatch = name.matches("(.*)" + UUIDSig + "(.*)");
                if(lastSuffix && nameMatch)
                {
                    int dotIndex = name.lastIndexOf('.');
                    uuid = name.substring(0, dotIndex);
                    break;
                }
            }
        }   
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        Log.d("UUIDHelper","GetFileUUID name = " + uuid);
        return uuid;
    }

    private static void WriteExernalFile(String uuid)
    {
        try
        {
            // The marker is created empty and left alone if it already exists, since its name
            // alone carries the identifier.
            File file = new File(downloadDirectory,uuid + EndSufix);

            if (!(file.exists())) {
                FileOutputStream fos = new FileOutputStream(file);
                fos.close();
            }
        } 
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
