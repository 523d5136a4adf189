/*
 * Dialog wrapping a DatePicker with its calendar view hidden, a done button and a default
 * yesterday expand action. The done button reads the picker's year, month and day and passes them
 * to the OnDateSetListener. The yesterday action sends yesterday's date straight to that listener
 * without moving the picker. Each init call passes this dialog as the picker's date-change
 * listener, and save and restore carry the picker date under year, month and day keys.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.Calendar;

import net.simonvt.datepicker.DatePicker;

public class DatePickerDialog extends TitleDialog implements DatePicker.OnDateChangedListener {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int month, int day);
    }

    private DatePicker datePicker;
    private TextView doneTv;

    private OnDateSetListener listener;

    public DatePickerDialog(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.app_date_dialog);

        doneTv = (TextView) findViewById(R.id.done_tv);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        datePicker.setCalendarViewShown(false);

        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });

        setTitle(R.string.app_date);

        addDefaultExpandAction(getContext().getResources().getString(R.string.time_yesterday), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, -1);

                notifyDateChanged(calendar.getTimeInMillis());
            }
        });
    }

    private void onDoneClicked() {
        // With no listener set, a done tap does nothing. This method never dismisses the dialog,
        // so that decision is left to the listener.
        if (listener != null) {
            datePicker.clearFocus();
            listener.onDateSet(DatePickerDialog.this, datePicker.getYear(),
                                      datePicker.getMonth(),
                                      datePicker.getDayOfMonth());
        }
    }

    /**
     * No view setup happens here; it only hides the dialog's expand actions.
     */
    public void initView() {
        hideExpandActions();
    }

    public void setDate(int year, int month, int day) {
        // Passing this dialog as listener keeps onDateChanged wired after every init.
        datePicker.init(year, month, day, this);
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        datePicker.init(year, monthOfYear, dayOfMonth, this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        int year = savedInstanceState.getInt("year");
        int month = savedInstanceState.getInt("month");
        int day = savedInstanceState.getInt("day");
        datePicker.init(year, month, day, this);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle outState = super.onSaveInstanceState();
        outState.putInt("year", datePicker.getYear());
        outState.putInt("month", datePicker.getMonth());
        outState.putInt("day", datePicker.getDayOfMonth());
        return outState;
    }

    private void notifyDateChanged(long time) {
        if (listener == null) {
            return;
        }

        datePicker.clearFocus();

        // Calendar.MONTH is zero-based and Calendar.DATE is the day of month. Example: a time on
        // 28 February yields month 1 and day 28.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        int year = date.get(Calendar.YEAR);
        int monthOfYear = date.get(Calendar.MONTH);
        int dayOfMonth = date.get(Calendar.DATE);
        listener.onDateSet(DatePickerDialog.this, year, monthOfYear, dayOfMonth);

    }
}
