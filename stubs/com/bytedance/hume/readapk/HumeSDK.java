// Stand-in for the Hume channel reader, which reads a channel written into the packaged APK.
// Nothing is packaged here, so it answers the channel set by a test or a run, else "".
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {
    private static String channel = "";

    public static String getChannel(Context context) {
        return channel;
    }

    public static void setChannel(String value) {
        channel = value;
    }
}
