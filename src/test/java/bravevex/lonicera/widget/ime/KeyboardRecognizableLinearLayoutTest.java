/*
 * Checks that KeyboardRecognizableLinearLayout reports the soft keyboard from changes in its
 * laid-out height. Losing 10 pixels reports nothing, dropping to half the screen reports the
 * keyboard shown, and returning to full height reports it hidden.
 */
package bravevex.lonicera.widget.ime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardRecognizableLinearLayoutTest {

    @Test
    public void aLargeHeightChangeReportsTheKeyboardAndASmallOneDoesNot() {
        final StringBuilder events = new StringBuilder();
        KeyboardRecognizableLinearLayout root = new KeyboardRecognizableLinearLayout(RuntimeEnvironment.getApplication());
        root.setOnSoftKeyboardListener(new KeyboardRecognizableLinearLayout.SoftKeyboardListener() {
            @Override
            public void onKeyboardShown() {
                events.append("shown ");
            }

            @Override
            public void onKeyboardHidden() {
                events.append("hidden ");
            }
        });
        int screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        // The first full-height layout reports nothing, so only the later layouts can add events.
        root.layout(0, 0, 400, screen);
        root.layout(0, 0, 400, screen - 10);
        root.layout(0, 0, 400, screen / 2);
        root.layout(0, 0, 400, screen);
        assertEquals("shown hidden ", events.toString());
    }
}
