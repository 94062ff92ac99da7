// Stand-in for the Facebook SDK (sign-in service, not rebuilt). It keeps the app's context, which the
// real SDK records at start-up; here the login records it.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static String getSdkVersion() {
        return "stand-in";
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
