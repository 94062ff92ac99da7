// Stand-in for the Walle channel reader, which reads values written into the packaged APK.
// Nothing is packaged here, so it answers the values set by a test or a run, else null.
package com.meituan.android.walle;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class WalleChannelReader {
    private static final Map<String, String> values = new HashMap<>();

    public static String get(Context context, String key) {
        return values.get(key);
    }

    public static void put(String key, String value) {
        values.put(key, value);
    }

    public static void clear() {
        values.clear();
    }
}
