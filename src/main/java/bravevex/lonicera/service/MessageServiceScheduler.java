/*
 * Starts MessageService after a 500 ms debounce when the user is logged in and ClickThrottle
 * reports busy, and stops it on request.
 */
package bravevex.lonicera.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.util2.ClickThrottle;

public class MessageServiceScheduler extends Handler {
    private LoniceraApplication application;

    public MessageServiceScheduler(LoniceraApplication application) {
        this.application = application;
    }

    private boolean shouldRun() {
        return application.getSettings().isLoggedIn() && ClickThrottle.isBusy();
    }

    public void schedule() {
        removeMessages(1);
        sendEmptyMessageDelayed(1, 500);
    }

    public void stop() {
        // Stopping takes effect at once, with no debounce and no login or throttle check.
        Intent service = new Intent(application, MessageService.class);
        application.stopService(service);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            if (!shouldRun()) {
                return;
            }

            // startService can throw, for example an IllegalStateException when the app may not
            // start background services. The error is printed and this attempt is dropped.
            try {
                Intent service = new Intent(application, MessageService.class);
                application.startService(service);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
