/*
 * Shows a home-screen panel of three savings figures: this year, this month and today, each shown
 * as an amount and each opening its own savings screen when tapped. init fixes the currency symbol
 * and the year and month of the book's current accounting month, loadData reads the budget count
 * and the three amounts from BudgetDao and SavingDao, and refreshView writes them out. With no
 * visible budget, none of the amounts are shown and each slot shows a prompt to create a budget
 * instead.
 */
package bravevex.lonicera.activity.main.panel;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.Calendar;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.database.SavingDao;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.BaseWidget;

/**
 * 储蓄计划面板
 */
public class SavingPanel extends BaseWidget {

    public SavingPanel(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void init() {
        // Unlike the other panels' init, this one reads year and month from a calendar passed
        // through DateUtils.setDayOfMonthStart with the book's month start, and keeps them fixed
        // for the month tap.
        accountBook = getCurrentAccountBook();
        currencySymbol = Currencies.getCurrency(getContext(), accountBook.currencyCode).symbol;
        Calendar calendar = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(calendar, accountBook.getMonthStart());
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
    }

    /**
     * Number of visible budgets found by the last load; zero or below switches the panel to the
     * budget prompt.
     */
    private int budgetCount;
    private TextView yearTv;
    private TextView monthTv;
    private TextView todayTv;
    private AccountBook accountBook;
    private String currencySymbol;
    private int year;
    private int month;

    @Override
    protected void initLayout() {
        yearTv = (TextView) findViewById(R.id.saving_year_tv);
        monthTv = (TextView) findViewById(R.id.saving_month_tv);
        todayTv = (TextView) findViewById(R.id.saving_today_tv);

        LinearLayout todayLl = (LinearLayout) findViewById(R.id.saving_today_ll);
        todayLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Today's date is worked out again at tap time, so the day screen opens on the
                // current day.
                long startOfToday = DateUtils.getStartOfToday();
                CalendarDate date = new CalendarDate(startOfToday);
                ActivityNavigator.openDaySaving(getActivity(), date.year, date.month, date.day);
            }
        });
        LinearLayout monthLl = (LinearLayout) findViewById(R.id.saving_month_ll);
        monthLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the year and month stored by init, not a value computed at tap time.
                ActivityNavigator.openMonthSaving(getActivity(), year, month);
            }
        });
        LinearLayout yearLl = (LinearLayout) findViewById(R.id.saving_year_ll);
        yearLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The year is computed again at tap time from the book's year start and month
                // start, independently of the year stored by init.
                int year = DateUtils.getYearOfMonthDay(accountBook.getYearStart(), accountBook.getMonthStart());
                ActivityNavigator.openYearSaving(getActivity(), year);
            }
        });
    }

    private double todaySaving;
    private double monthSaving;
    private double yearSaving;

    @Override
    protected void loadData() {
        budgetCount = BudgetDao.countVisibility(getWorkDatabase());

        // All three amounts come from the work database using the book's year start and month
        // start for the period bounds.
        yearSaving = SavingDao.getYearSaving(getWorkDatabase(), accountBook.getYearStart(), accountBook.getMonthStart());
        monthSaving = SavingDao.getMonthSaving(getWorkDatabase(), accountBook.getMonthStart());
        todaySaving = SavingDao.getTodaySaving(getWorkDatabase());
    }

    @Override
    protected void refreshView() {
        // Without a budget the prompt text in the hint colour replaces all three amounts, and the
        // early return skips the colour logic below.
        if (budgetCount <= 0) {
            yearTv.setText(R.string.saving_request_budget);
            monthTv.setText(R.string.saving_request_budget);
            todayTv.setText(R.string.saving_request_budget);

            yearTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            monthTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            todayTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            return;
        }

        yearTv.setText(FormatUtils.formatCurrency(getContext(), yearSaving, 2, currencySymbol));
        monthTv.setText(FormatUtils.formatCurrency(getContext(), monthSaving, 2, currencySymbol));
        todayTv.setText(FormatUtils.formatCurrency(getContext(), todaySaving, 2, currencySymbol));

        // Colour follows the sign of each figure on its own: below zero is red, zero or above is
        // green, so a year of 120 and a month of -15 show green and red.
        if (yearSaving < 0) {
            yearTv.setTextColor(getResources().getColor(R.color.red));
        } else {
            yearTv.setTextColor(getResources().getColor(R.color.green));
        }
        if (monthSaving < 0) {
            monthTv.setTextColor(getResources().getColor(R.color.red));
        } else {
            monthTv.setTextColor(getResources().getColor(R.color.green));
        }
        if (todaySaving < 0) {
            todayTv.setTextColor(getResources().getColor(R.color.red));
        } else {
            todayTv.setTextColor(getResources().getColor(R.color.green));
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_advance_panel_saving;
    }

}
