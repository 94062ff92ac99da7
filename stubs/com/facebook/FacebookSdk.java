// Stand-in for the Facebook SDK (sign-in service, not rebuilt).
package com.facebook;

public class FacebookSdk {
    public static String getSdkVersion() {
        return "stand-in";
    }
}
