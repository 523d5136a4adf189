/*
 * Lets the user pick an hour and minute in a titled dialog and hands the choice to a
 * TimeSelectListener when Done is tapped. setTime presets the 12/24-hour mode and the time, and
 * setListener registers the receiver. The picker's values are saved to and restored from the
 * dialog's instance-state Bundle, so they survive recreation.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import net.simonvt.timepicker.TimePicker;

public class TimePickerDialog extends TitleDialog implements TimePicker.OnTimeChangedListener {

    private TextView doneView;
    private TimePicker timePicker;

    private TimeSelectListener listener;

    public TimePickerDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.app_time_dialog);
        doneView = (TextView) findViewById(R.id.done_tv);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setOnTimeChangedListener(this);

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });

        // This is TitleDialog's setTitle override, which writes into its title view.
        setTitle(R.string.app_time);
    }

    private void onDoneClicked() {
        if (listener != null) {
            // Done never dismisses the dialog; that is left to the listener, and with no listener
            // set the tap does nothing.
            timePicker.clearFocus();
            listener.onTimeSelected(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
    }

    public void setListener(TimeSelectListener listener) {
        this.listener = listener;
    }

    public void setTime(boolean is24Hour, int hour, int minute) {
        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // These keys match the ones written by onSaveInstanceState. For a missing key,
        // Bundle.getInt returns 0 and getBoolean returns false, which gives 0:00 in 12-hour mode.
        int hour = inState.getInt("hour");
        int minute = inState.getInt("minute");
        boolean is24hour = inState.getBoolean("is24hour");
        timePicker.setIs24HourView(is24hour);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putInt("hour", timePicker.getCurrentHour());
        bundle.putInt("minute", timePicker.getCurrentMinute());
        bundle.putBoolean("is24hour", timePicker.is24HourView());
        return bundle;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

    }

    public interface TimeSelectListener {
        void onTimeSelected(TimePicker view, int hourOfDay, int minute);
    }

}
