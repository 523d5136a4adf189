/*
 * Displays one day's saving summary and that day's expense transactions. The date lives in year,
 * month and day. restoreState fills them from the saved-instance bundle or the launching intent,
 * defaulting to today, and onCreate runs it before initViews because the title is built from that
 * date. On each onDataRefreshed, loadData fetches the day summary from SavingDao and, only when
 * one exists, the day's expense transactions. updateViews then either shows the empty text or
 * fills the budget, used and left figures and the transaction list. The inner adapter reads the
 * shared transactions list, so it is notified only after loadData has refilled it.
 */
package bravevex.lonicera.activity.saving;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.SavingDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.LinearView;

public class DaySavingActivity extends TitleActivity {

    /**
     * Date of the day shown. month is passed straight to Calendar.set, so it follows Calendar's
     * month numbering. All three values are saved and restored under the keys year, month and day.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Backing list for TransactionAdapter. It is cleared and refilled in place and never replaced,
     * so the adapter always reads the current contents.
     */
    private List<Transaction> transactions = new ArrayList<>();

    /**
     * Day summary from SavingDao. Null means there is no saving record for the day, which switches
     * the screen to the empty state and skips the transaction query.
     */
    private SimpleDate budgetSummary;

    /**
     * Currency of the current account book, resolved in restoreState. Only its symbol is used, for
     * every formatted amount on this screen.
     */
    private Currency book;

    private TextView emptyTv;
    private ScrollView contentSv;
    private LinearLayout transLl;
    private TextView budgetTv;
    private TextView usedTv;
    private TextView leftTv;
    private TransactionAdapter transAdapter;

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        // Reload first, then redraw, since updateViews reads both budgetSummary and transactions.
        loadData();
        updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saving_day);
        restoreState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putInt("day", day);
    }

    private void loadData() {
        budgetSummary = SavingDao.getDaySaving(getMainDatabase(), year, month, day);
        // The list is cleared before the null check, so a day without a summary never shows
        // transactions left over from an earlier load.
        transactions.clear();
        if (budgetSummary != null) {
            TransactionFilter filter = new TransactionFilter();
            // The filter spans the whole day from its start to its end, keeps only expenses, and
            // orders them by amount with the largest first.
            filter.minDatePosted = DateUtils.getStartOfDate(year, month, day);
            filter.maxDatePosted = DateUtils.getEndOfDate(year, month, day);
            filter.type = TransactionType.EXPENSE;
            filter.sortOrder = TransactionFilter.SortOrder.AMOUNT_DESC;
            filter.includeInBudget = false;

            List<Transaction> trans = TransactionDao.listByFilter(getMainDatabase(), filter);
            // A null or empty result leaves the list empty, which updateViews turns into a hidden
            // transaction section.
            if (trans != null && !trans.isEmpty()) {
                transactions.addAll(trans);
            }
        }
    }

    private void updateViews() {
        if (budgetSummary == null) {
            emptyTv.setVisibility(View.VISIBLE);
            contentSv.setVisibility(View.GONE);
        } else {
            emptyTv.setVisibility(View.GONE);
            contentSv.setVisibility(View.VISIBLE);

            // The summary's income, expense and balance fill the budget, used and left fields,
            // each with two decimals and the book's symbol.
            budgetTv.setText(FormatUtils.formatCurrency(getApplicationContext(), budgetSummary.income, 2, book.symbol));
            usedTv.setText(FormatUtils.formatCurrency(getApplicationContext(), budgetSummary.expense, 2, book.symbol));
            leftTv.setText(FormatUtils.formatCurrency(getApplicationContext(), budgetSummary.balance, 2, book.symbol));
            // A balance of exactly zero counts as non-negative and is shown green; only a negative
            // balance turns red.
            if (budgetSummary.balance >= 0) {
                leftTv.setTextColor(getResources().getColor(R.color.green));
            } else {
                leftTv.setTextColor(getResources().getColor(R.color.red));
            }

            if (transactions == null || transactions.isEmpty()) {
                transLl.setVisibility(View.GONE);
            } else {
                transLl.setVisibility(View.VISIBLE);
                // Rows are refreshed only when there is something to show; with an empty list the
                // whole section is hidden instead.
                transAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initViews() {
        setMoreEnabled(false);

        emptyTv = (TextView) findViewById(R.id.empty_tv);
        contentSv = (ScrollView) findViewById(R.id.content_sv);

        transLl = (LinearLayout) findViewById(R.id.trans_ll);

        budgetTv = (TextView) findViewById(R.id.budget_tv);
        usedTv = (TextView) findViewById(R.id.used_tv);
        leftTv = (TextView) findViewById(R.id.left_tv);


        // Dividers are 1 px tall and inset 16 dp on both sides, converted to pixels for the
        // current screen density.
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerLp.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        dividerLp.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        LinearView transLv = (LinearView) findViewById(R.id.trans_lv);
        transLv.setDividerLayoutParams(dividerLp);
        transLv.setDividerEnabled(true);
        transLv.setDividerResource(R.color.skin_content_divider);
        transAdapter = new TransactionAdapter();
        transLv.setAdapter(transAdapter);


        Calendar calendar = Calendar.getInstance();
        // set changes only year, month and day, so the time of day stays the current one. The
        // title is a relative date formatted from that instant.
        calendar.set(year, month, day);
        setTitleText(FormatUtils.formatRelativeDate(getApplicationContext(), calendar.getTimeInMillis()));
    }

    private void restoreState(Bundle savedInstanceState) {
        // Runs before initViews and onDataRefreshed, which both format amounts with this currency.
        book = Currencies.getCurrency(getApplicationContext(), getAccountBook().currencyCode);

        CalendarDate now = new CalendarDate(System.currentTimeMillis());
        // The saved bundle takes precedence over the intent, so a recreated screen keeps its date.
        // Any missing key falls back to today's value from CalendarDate.
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", now.year);
            month = savedInstanceState.getInt("month", now.month);
            day = savedInstanceState.getInt("day", now.day);
        } else {
            Intent intent = getIntent();
            year = intent.getIntExtra("year", now.year);
            month = intent.getIntExtra("month", now.month);
            day = intent.getIntExtra("day", now.day);
        }
    }

    /**
     * Rows map one-to-one onto transactions, with the position doubling as the item id.
     */
    private class TransactionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public Object getItem(int position) {
            return transactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so each row is
            // built from scratch.
            View view = LayoutInflater.from(DaySavingActivity.this).inflate(
                    R.layout.main_home_transaction_item, null);

            final Transaction t = transactions.get(position);

            TextView merchantTv = (TextView) view.findViewById(R.id.merchant_tv);
            TextView amountTv = (TextView) view.findViewById(R.id.amount_tv);
            TextView categoryTv = (TextView) view.findViewById(R.id.category_tv);
            TextView timeTv = (TextView) view.findViewById(R.id.time_tv);
            ImageView imageIv = (ImageView) view.findViewById(R.id.image_iv);
            imageIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            // Each row queries the database once to decide whether to show the attachment icon.
            imageIv.setVisibility(AttachFileDao.hasTransactionFiles(getMainDatabase(), t.id) ? View.VISIBLE : View.GONE);

            String currencyCode = book.symbol;
            String amountText = FormatUtils.formatCurrency(getApplicationContext(), t.amount, 2, currencyCode);
            amountTv.setText(amountText);
            // datePosted is multiplied by 1000 to give the milliseconds the formatter takes; for
            // example, 3600 becomes 3600000.
            String timeText = FormatUtils.formatHourMinute(t.datePosted * 1000L);
            timeTv.setText(timeText);
            amountTv.setTextColor(getResources().getColor(R.color.skin_content_foreground));

            // merchant_tv receives the category name and category_tv the transaction name.
            String merchantText = t.getCategoryName(getApplicationContext());
            merchantTv.setText(merchantText);

            String categoryText = t.getName(getApplicationContext());
            categoryTv.setText(categoryText);


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // t is captured as final, so each row's click opens the editor for its own
                    // transaction id.
                    ActivityNavigator.openEditTransaction(DaySavingActivity.this, t.id);
                }
            });

            return view;
        }
    }
}
