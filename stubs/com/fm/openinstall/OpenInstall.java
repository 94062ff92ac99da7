// Stand-in for the OpenInstall SDK (install attribution server, not reachable here). It holds the
// server's record for this install: empty unless a test or a run sets one. Answers come on the
// main looper.
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public class OpenInstall {
    private static AppData installRecord = new AppData("", "");
    private static Context context;

    public static void init(Context c) {
        context = c;
    }

    public static void setInstallData(String channel, String data) {
        installRecord = new AppData(channel, data);
    }

    public static void getInstall(AppInstallAdapter adapter) {
        final AppData record = installRecord;
        new Handler(Looper.getMainLooper()).post(() -> adapter.onInstall(record));
    }

    /** Answers only when the app was opened by a link, that is when the intent carries data. */
    public static void getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        final AppData record = installRecord;
        new Handler(Looper.getMainLooper()).post(() -> adapter.onWakeUp(record));
    }
}
