/*
 * Drops repeated taps: subclasses implement onSingleClick, and onClick forwards a click only if at
 * least the interval has passed since the last accepted click (200 ms by default).
 */
package bravevex.lonicera.widget;

import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
    private int intervalMillis = 200;
    /**
     * The value -1 means no click has been accepted yet, so the first click always passes.
     */
    private long lastClickTime = -1;

    public ThrottledClickListener() {

    }

    public ThrottledClickListener(int intervalMillis) {
        this.intervalMillis = intervalMillis;
        // A negative interval is clamped to 0, which lets every click through.
        if (this.intervalMillis < 0) {
            this.intervalMillis = 0;
        }
    }

    // Clicks arriving within intervalMillis of the last accepted one are ignored.
    @Override
    public void onClick(View view) {
        long currentTimeMillis = System.currentTimeMillis();
        // For example, with the last click accepted at 1000 and an interval of 200, a click at
        // 1150 gives 150 and is dropped, and a click at 1200 gives 200 and is accepted. Dropped
        // clicks do not restart the timer.
        if (lastClickTime >= 0 && (currentTimeMillis - lastClickTime < intervalMillis)) {
            return;
        }
        lastClickTime = currentTimeMillis;
        onSingleClick(view);
    }

    public abstract void onSingleClick(View view);
}
