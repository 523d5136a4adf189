/*
 * Settings screen with a single option, the daily bookkeeping reminder, whose note shows the
 * current reminder time, plus a footer hint. Clicking the option opens a list dialog of every
 * ReminderTime value. Picking one saves it, reschedules the reminder alarm and refreshes the list
 * so the note shows the new label.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

import com.buxiang.jizhang.R;

import bravevex.lonicera.model.ReminderTime;
import bravevex.lonicera.receiver.AlarmScheduler;
import bravevex.lonicera.widget.ListDialog2;

/**
 * 记账提醒设置页面
 */
public class BookkeepingReminderActivity extends AbstractOptionActivity {
    private ListDialog2 dialog;

    private void initViews() {
        // Built once on the first click and reused afterwards; entries follow the enum's value
        // order.
        if (dialog == null) {
            dialog = new ListDialog2(this);
            dialog.setTitle(R.string.setting_option_daily_bookkeeping_reminder);
            final ReminderTime[] reminderTimes = ReminderTime.values();
            for (int i = 0; i < reminderTimes.length; i++) {
                // Copies the loop index into a final local so the click handler can capture it.
                final int index = i;
                dialog.addItem(reminderTimes[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getAccountManager().setDailyReminder(reminderTimes[index]);
                        // Rescheduled right after saving so the alarm uses the new time.
                        AlarmScheduler.scheduleReminderAlarm(getApplicationContext());
                        onDataRefreshed();
                    }
                });
            }
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }

        dialog.show();
    }

    @Override
    public String getOptionsTitle() {
        return getString(R.string.setting_option_bookkeeping_reminder);
    }

    @Override
    public void loadOptions() {
        // Not checkable, so no check icon appears and a click only opens the dialog.
        options.add(new OptionItem(getResources().getString(R.string.setting_option_daily_bookkeeping_reminder),
                getAccountManager().getDailyReminder().getLabel(getApplicationContext()), false, false, new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                initViews();
            }
        }));

    }

    @Override
    protected String getFooterHint() {
        return getString(R.string.setting_option_bookkeeping_reminder_no_work_hint);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
