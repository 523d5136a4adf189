// Stand-in for the Flurry analytics SDK, written from the app's calls. Nothing is collected or
// sent: every call is accepted and dropped.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    public static void logEvent(String event) {
    }

    public static void logEvent(String event, boolean timed) {
    }

    public static void endTimedEvent(String event) {
    }

    public static void setUserId(String userId) {
    }

    public static class Builder {

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public void build(Context context, String apiKey) {
        }
    }
}
