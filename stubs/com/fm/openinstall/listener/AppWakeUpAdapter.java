// Stand-in for OpenInstall's wake-up listener (install attribution server, not reachable here).
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppWakeUpAdapter {
    public abstract void onWakeUp(AppData appData);
}
