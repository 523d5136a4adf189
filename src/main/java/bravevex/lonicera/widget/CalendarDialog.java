/*
 * Dialog showing a MonthView with previous and next arrows, a year-month caption and a default
 * expand action for yesterday. Every route that changes the shown month ends by calling
 * updateTitle so the caption matches calendarView: arrow clicks, left and right swipes, setDate
 * and state restore. Day taps and the yesterday action report a date through the single
 * OnDateSelectedListener. The dialog never dismisses itself; the listener receives the dialog so
 * it can do so.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.Calendar;

import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.util2.FormatUtils;

/**
 * 日历弹出框
 */
public class CalendarDialog extends TitleDialog {

	private ImageView lastIv;
	private TextView dateTv;
	private ImageView nextIv;
	private MonthView calendarView;

	private OnDateSelectedListener listener;

	public CalendarDialog(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.app_calendar_date_dialog);

		calendarView = (MonthView) findViewById(R.id.month_view);
		lastIv = (ImageView) findViewById(R.id.last_iv);
		nextIv = (ImageView) findViewById(R.id.next_iv);
		dateTv = (TextView) findViewById(R.id.date_tv);
		// Both arrow icons are tinted with the skin foreground colour.
		lastIv.setColorFilter(getContext().getResources().getColor(
				R.color.skin_content_foreground));
		nextIv.setColorFilter(getContext().getResources().getColor(
				R.color.skin_content_foreground));

		setTitle(R.string.app_date);

		addDefaultExpandAction(getContext().getResources().getString(R.string.time_yesterday), new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Yesterday is computed from the current time. Calendar.add rolls across month and
				// year ends, so on the first of a month this gives the last day of the previous
				// month.
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				CalendarDate date = new CalendarDate(calendar.getTimeInMillis());

				if (listener != null) {
					listener.onDateSelected(CalendarDialog.this, date.year,
							date.month, date.day);
				}
			}
		});

		// The caption is updated before the listener runs, and nothing is reported when no
		// listener has been set.
		calendarView.setOnDayClickListener(new MonthView.OnDayClickListener() {
			@Override
			public void onDayClick(MonthView view, int year, int month,
					int dayOfMonth) {
				updateTitle();
				if (listener != null) {
					listener.onDateSelected(CalendarDialog.this, year, month,
							dayOfMonth);
				}
			}
		});

		lastIv.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				calendarView.previousMonth();
				updateTitle();
			}
		});

		nextIv.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				calendarView.nextMonth();
				updateTitle();
			}
		});

		updateTitle();

		// Swiping right moves back one month and swiping left moves forward one, matching the last
		// and next arrows.
		calendarView.setSlideGestureDetector(new SwipeDetector(getContext(),
				new SwipeDetector.OnSwipeListener() {
					@Override
					public void onSwipeRight() {
						calendarView.previousMonth();
						updateTitle();
					}

					@Override
					public void onSwipeLeft() {
						calendarView.nextMonth();
						updateTitle();
					}
				}));
	}

	private void updateTitle() {
		String date = FormatUtils.formatYearMonth(getContext(),
				calendarView.getYear(), calendarView.getMonth());
		dateTv.setText(date);

	}

	public void setDate(int year, int month, int dayOfMonth) {
		calendarView.setDate(year, month, dayOfMonth);
		updateTitle();
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// These keys pair with the ones written in onSaveInstanceState; a missing key reads as 0
		// from getInt.
		int year = savedInstanceState.getInt("year");
		int month = savedInstanceState.getInt("month");
		int dayOfMonth = savedInstanceState.getInt("day");
		calendarView.setDate(year, month, dayOfMonth);
		updateTitle();
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("year", calendarView.getYear());
		state.putInt("month", calendarView.getMonth());
		state.putInt("day", calendarView.getSelectedDay());
		return state;
	}

	public interface OnDateSelectedListener {
		public void onDateSelected(CalendarDialog dialog, int year, int month,
				int dayOfMonth);
	}
}
