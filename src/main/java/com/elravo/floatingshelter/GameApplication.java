package com.elravo.floatingshelter;

import android.app.Application;

import org.json.JSONObject;

/**
 * The application class the manifest names. It holds what outlives one MainActivity: the share
 * parameters from OpenInstall and the cached Adjust ad id.
 */
public class GameApplication extends Application {
    public static JSONObject json;
    public static String adId;
}
