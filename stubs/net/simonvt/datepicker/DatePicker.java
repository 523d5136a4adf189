// Replacement for the simonvt date picker, written from the app's calls: the framework's date
// picker, with the date change listener type the app implements.
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;

public class DatePicker extends android.widget.DatePicker {

    public interface OnDateChangedListener {
        void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the date (month from 0) and the listener told of each change the user makes. */
    public void init(int year, int monthOfYear, int dayOfMonth, final OnDateChangedListener listener) {
        super.init(year, monthOfYear, dayOfMonth, listener == null ? null
                : new android.widget.DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(android.widget.DatePicker view, int y, int m, int d) {
                listener.onDateChanged(DatePicker.this, y, m, d);
            }
        });
    }
}
