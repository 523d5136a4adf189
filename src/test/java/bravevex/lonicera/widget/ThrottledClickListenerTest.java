/*
 * Checks that ThrottledClickListener passes the first of two back-to-back clicks to onSingleClick
 * and drops the second, which falls within the interval of 60000.
 */
package bravevex.lonicera.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThrottledClickListenerTest {

    @Test
    public void aSecondTapWithinTheIntervalIsIgnored() {
        // An array lets the anonymous listener count into it.
        final int[] clicks = {0};
        View button = new View(RuntimeEnvironment.getApplication());
        button.setOnClickListener(new ThrottledClickListener(60000) {
            @Override
            public void onSingleClick(View view) {
                clicks[0]++;
            }
        });
        button.performClick();
        button.performClick();
        assertEquals(1, clicks[0]);
    }
}
