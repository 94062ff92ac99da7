package com.torvilia.unityplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Looks up the app's resources by name, so that plugin code needs no R class.
 */
public class SystemUtilsOperation {

    /**
     * The id of the app's resource of that name and type ("layout", "id", ...), or 0 where there
     * is none.
     */
    public static int getResId(String name, String type) {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
