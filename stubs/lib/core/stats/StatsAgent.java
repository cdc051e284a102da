// Stand-in for the analytics service's client: each event is one Logcat line with its params;
// nothing leaves the device.
package lib.core.stats;

import lib.common.event.EventTracker;

import android.content.Context;
import android.util.Log;

public class StatsAgent {
    private static final String TAG = "StatsAgent";

    /** The key and secret are only meaningful to the real service; they are not logged. */
    public static void init(Context context, String appKey, String appSecret) {
    }

    public static void logEvent(Context context, String name, String packageName,
                                EventTracker.ParamMap params) {
        Log.i(TAG, "event " + name + " package=" + packageName + " params=" + params);
    }

    public static void logAction(Context context, String category, String action) {
        Log.i(TAG, "action " + category + " " + action);
    }
}
