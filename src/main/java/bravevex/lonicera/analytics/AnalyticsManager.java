/*
 * Fans each analytics call out to every registered Tracker in list order, so callers use one
 * static entry point instead of addressing each backend. The tracker list is filled once when the
 * class loads and is shared by all calls. init should run before the other methods so that each
 * tracker's backend is set up first.
 */
package bravevex.lonicera.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsManager {

    /**
     * Static and filled at class load. SdkAnalytics is added first, so it receives each call
     * before FlurryAnalytics.
     */
    private static List<Tracker> trackers = new ArrayList<>();

    static {
        trackers.add(new SdkAnalytics());
        trackers.add(new FlurryAnalytics());
    }

    public static void init(Context context) {
        for (Tracker tracker : trackers) {
            tracker.init(context);
        }
    }

    public static void startEvent(Context context, String event) {
        for (Tracker tracker : trackers) {
            tracker.startEvent(context, event);
        }
    }

    public static void reportError(Context context, Throwable ex) {
        for (Tracker tracker : trackers) {
            tracker.reportError(context, ex);
        }
    }

    public static void setUserId(String userId) {
        for (Tracker tracker : trackers) {
            tracker.setUserId(userId);
        }
    }

    public static void startSession(Context context) {
        for (Tracker tracker : trackers) {
            tracker.startSession(context);
        }
    }

    public static void endEvent(Context context, String event) {
        for (Tracker tracker : trackers) {
            tracker.endEvent(context, event);
        }
    }

    public static void endSession(Context context) {
        for (Tracker tracker : trackers) {
            tracker.endSession(context);
        }
    }

    public static void logEvent(Context context, String event) {
        for (Tracker tracker : trackers) {
            tracker.logEvent(context, event);
        }
    }
}
