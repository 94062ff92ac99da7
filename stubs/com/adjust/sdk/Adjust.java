// Stand-in for the Adjust SDK (attribution server, not reachable here): it keeps the tracked
// event tokens and makes one ad id per process.
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Adjust {
    /** The tokens of the events tracked so far, oldest first. */
    public static final List<String> trackedEvents = new ArrayList<>();
    private static String adid;

    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event.eventToken);
        Log.d("Adjust", "trackEvent " + event.eventToken);
    }

    public static synchronized String getAdid() {
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        return adid;
    }
}
