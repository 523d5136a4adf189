/*
 * Routes Tracker calls to StatReporter. Errors are reported and the user id becomes the reporter's
 * session id. A session is reported at most once per calendar day, and ending a session flushes
 * pending data. The event calls are ignored.
 */
package bravevex.lonicera.analytics;

import android.content.Context;

import bravevex.android.sdk.stat.StatReporter;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.util2.DateUtils;

public class SdkAnalytics implements Tracker {

    @Override
    public void init(Context context) {
        StatReporter.init(context);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void startEvent(Context context, String event) {

    }

    @Override
    public void reportError(Context context, Throwable ex) {
        StatReporter.reportException(context, ex);
    }

    @Override
    public void setUserId(String userId) {
        StatReporter.setSessionId(userId);
    }

    @Override
    public void startSession(Context context) {
        // A stored time of 0 or less means no session has been reported yet. Example: a report at
        // 09:00 today means a later call today is skipped, while a report from yesterday triggers
        // a new report and stores the current time.
        long lastSessionTime = AppSettings.getInstance(context).getLastSessionTime();
        if (lastSessionTime <= 0 || !DateUtils.isSameDay(lastSessionTime, System.currentTimeMillis())) {
            AppSettings.getInstance(context).setLastSessionTime(System.currentTimeMillis());
            StatReporter.reportSession(context);
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void endEvent(Context context, String event) {

    }

    @Override
    public void endSession(Context context) {
        StatReporter.flush(context);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void logEvent(Context context, String event) {

    }
}
