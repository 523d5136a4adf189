/*
 * The contract each analytics backend implements, so that AnalyticsManager can forward the same
 * calls to all of them; an implementation may leave a method empty.
 */
package bravevex.lonicera.analytics;

import android.content.Context;

public interface Tracker {

    void init(Context context);

    void startEvent(Context context, String event);

    void reportError(Context context, Throwable ex);

    void setUserId(String userId);

    void startSession(Context context);

    void endEvent(Context context, String event);

    void endSession(Context context);

    void logEvent(Context context, String event);
}
