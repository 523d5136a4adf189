/*
 * Maps Tracker calls onto FlurryAgent. Start and end event become a timed event keyed by the event
 * name, a plain event becomes a one-off log, and the user id is passed through. The error and
 * session calls do nothing here.
 */
package bravevex.lonicera.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class FlurryAnalytics implements Tracker {
    @Override
    public void init(Context context) {
        // From this point the agent captures uncaught exceptions itself, so explicit reportError
        // calls add nothing.
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withCaptureUncaughtExceptions(true)
                .build(context, "YOUR_FLURRY_API_KEY");

    }

    @Override
    public void startEvent(Context context, String event) {
        FlurryAgent.logEvent(event, true);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void reportError(Context context, Throwable ex) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void startSession(Context context) {
    }

    @Override
    public void endEvent(Context context, String event) {
        FlurryAgent.endTimedEvent(event);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void endSession(Context context) {
    }

    @Override
    public void logEvent(Context context, String event) {
        FlurryAgent.logEvent(event);
    }
}
