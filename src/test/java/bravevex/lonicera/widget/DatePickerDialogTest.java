/*
 * Shows DatePickerDialog in a bare activity with a preset date. It checks the title text and that
 * tapping done hands the same year, month and day to the listener.
 */
package bravevex.lonicera.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatePickerDialogTest {

    @Test
    public void showsItsTitleAndReturnsThePickedDate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An array lets the anonymous listener store results, because captured locals must be
        // effectively final.
        final int[] picked = new int[3];
        DatePickerDialog dialog = new DatePickerDialog(activity);
        // Month 4 is expected back unchanged, so the dialog returns the month as it was set.
        dialog.setDate(2021, 4, 17);
        dialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog d, int year, int month, int day) {
                picked[0] = year;
                picked[1] = month;
                picked[2] = day;
            }
        });
        dialog.show();
        assertEquals("Date", ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        dialog.findViewById(R.id.done_tv).performClick();
        assertArrayEquals(new int[]{2021, 4, 17}, picked);
    }
}
