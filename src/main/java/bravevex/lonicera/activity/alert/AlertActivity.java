/*
 * Shows the reminders screen for the current account book: it gathers reminders of several kinds
 * in the background, lists them with unread ones first, and records read state when a row is
 * tapped or when everything is marked read. onCreate runs initData, then initView, then starts
 * LoadAlertsTask. The task collects into its own list on a worker thread and copies it into the
 * activity's alerts list on the UI thread, which is the only list the adapter reads. Read marks
 * are stored in the archive database keyed by reminder type, key and the period year and month
 * computed in initData.
 */
package bravevex.lonicera.activity.alert;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.g.message.ReadMessageDao;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.ReminderCalculator;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountBillingDayItem;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.BorrowingReminder;
import bravevex.lonicera.model.CycleTransactionItem;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.DateCycle;
import bravevex.lonicera.model.HighExpenseItem;
import bravevex.lonicera.model.IncomeFallItem;
import bravevex.lonicera.model.OverBudgetReminder;
import bravevex.lonicera.model.RepaymentDateItem;
import bravevex.lonicera.model.RepaymentDayItem;
import bravevex.lonicera.model.Reminder;
import bravevex.lonicera.model.ReminderType;
import bravevex.lonicera.model.SurplusFallReminder;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.bottomnav.DotView;

/**
 * 提醒消息页面
 */
public class AlertActivity extends TitleActivity {
    private ListView listView;
    private TextView emptyView;
    private BaseAdapter adapter;

    /**
     * Account book settings read once in initData; startDay is the month start day that decides
     * which period year and month the reminders and read marks belong to.
     */
    private AccountBook accountBook;
    private int accountId;
    private int startDay;
    private int year;
    private int month;

    /**
     * Backing list for AlertAdapter; it is only replaced in onPostExecute on the UI thread, so the
     * adapter never sees a half-built list.
     */
    private List<Reminder> alerts = new ArrayList<>();

    /**
     * Must run before initView and LoadAlertsTask, because both the click handlers and the
     * background calculators read accountId, startDay, year and month set here.
     */
    private void initData() {
        this.accountBook = getAccountBook();
        this.accountId = accountBook.getYearStart();
        this.startDay = accountBook.getMonthStart();
        Calendar cal = Calendar.getInstance();
        // The calendar is adjusted by the month start day before year and month are read, so the
        // period may differ from the plain calendar month; month stays in Calendar's zero-based
        // form.
        DateUtils.setDayOfMonthStart(cal, startDay);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
    }

    /**
     * Marks every unread reminder as read in memory and in the archive database, then rebinds the
     * list once at the end; with no reminders it does nothing.
     */
    private void markAllRead() {
        if (alerts == null || alerts.isEmpty()) {
            return;
        }
        for (int i = 0; i < alerts.size(); ++i) {
            Reminder alert = alerts.get(i);
            // Already-read reminders are skipped, so pressing the button twice writes nothing the
            // second time.
            if (alert.isVisible()) {
                continue;
            }
            // Cycle-style items already have a stored message row, so they are updated in place
            // rather than added; other kinds get a new read record for the current period.
            if (alert instanceof CycleTransactionItem) {
                CycleTransactionItem item = (CycleTransactionItem) alert;
                // Only these three item types are marked; a CycleTransactionItem with any other
                // type keeps its unread state.
                if (item.type == ReminderType.CYCLE_TRANSACTION || item.type == ReminderType.REPAYMENT_RESET_UNSETTLED
                        || item.type == ReminderType.INSTALLMENT_TRANSACTION) {
                    item.setVisible(true);
                    ReadMessageDao.updateMessage(getCurrentArchiveDatabase(), item);
                }
            } else {
                // The read record uses alert.getKey() with the period year and month from
                // initData, so the same reminder shows as unread again in a later period.
                alert.setVisible(true);
                ReadMessageDao.addMessage(getCurrentArchiveDatabase(), alert.getType(), alert.getKey(), year, month);
            }
        }
        // One notifyDataSetChanged after the loop hides all the red dots together instead of
        // rebinding per item.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the title bar, the mark-all-read action and the list; it relies on the alert layout
     * already being set in onCreate.
     */
    private void initView() {
        setTitle(R.string.app_reminder);
        setMoreEnabled(false);

        // The action button gets its colour filter and 16dp horizontal padding in code so it
        // matches the title bar foreground.
        ImageView readAllBtn = addActionButton(R.drawable.ic_done_all_black_24dp, 0, null, getString(R.string.com_read_all));
        readAllBtn.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        readAllBtn.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        // ThrottledClickListener routes clicks to onSingleClick, so rapid repeated taps do not run
        // markAllRead several times.
        readAllBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                markAllRead();
            }
        });

        this.listView = (ListView) findViewById(R.id.alert_lv);
        this.emptyView = (TextView) findViewById(R.id.empty_tv);

        this.adapter = new AlertAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Rebinds the list without reloading reminders, so rows reflect read flags changed by earlier
     * clicks.
     */
    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert);
        initData();
        initView();
        // The task is started after the adapter exists, because onPostExecute calls
        // adapter.notifyDataSetChanged.
        new LoadAlertsTask().execute();
    }

    /**
     * Binds each reminder to a row by checking its concrete class in a fixed order; each branch
     * sets icon, title, text, unread dot and a click listener.
     */
    private class AlertAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public Object getItem(int position) {
            return alerts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever the list is reloaded or resorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so every branch must set all views and the click
            // listener again to avoid showing a previous reminder's data.
            View convertView_ = convertView;
            if (convertView_ == null) {
                convertView_ = LayoutInflater.from(AlertActivity.this).inflate(R.layout.alert_list_item, null);
            }

            ImageView iconIV = (ImageView) convertView_.findViewById(R.id.icon_iv);
            // White tint keeps the glyph readable on the coloured circle background each branch
            // sets.
            iconIV.setColorFilter(getResources().getColor(R.color.white));

            TextView titleTV = (TextView) convertView_.findViewById(R.id.title_tv);
            TextView contentTV = (TextView) convertView_.findViewById(R.id.content_tv);
            DotView dotView = (DotView) convertView_.findViewById(R.id.dot_view);
            dotView.setColor(getResources().getColor(R.color.red_light));

            Reminder alert = alerts.get(position);
            View.OnClickListener itemOnClickListener = null;
            // Billing-day reminder: the text uses the billing name and its sortOrder formatted as
            // an ordinal day; tapping records it as read and opens that account.
            if (alert instanceof AccountBillingDayItem) {
                final AccountBillingDayItem item = (AccountBillingDayItem) alert;
                iconIV.setBackgroundResource(R.drawable.app_shape_circle_red);
                iconIV.setImageResource(R.drawable.ic_priority_high_black_18dp);
                titleTV.setText(R.string.alert_billing_day_expires);
                contentTV.setText(getString(R.string.alert_billing_day_expires_detail, item.getBilling().name,
                        FormatUtils.formatOrdinalDay(getApplicationContext(), item.getBilling().sortOrder)));

                // The red dot marks unread reminders; INVISIBLE rather than GONE keeps the row
                // layout the same width either way.
                if (item.isVisible()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                // The click writes the read record and flips the flag but does not rebind the
                // list, so the dot disappears only on the next rebind such as onDataRefreshed.
                itemOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadMessageDao.addMessage(getCurrentArchiveDatabase(), item.getType(), String.valueOf(item.getKey()), year, month);
                        item.setVisible(true);
                        ActivityNavigator.openAccountDetail(AlertActivity.this, item.getBilling().id);
                    }
                };
            } else if (alert instanceof RepaymentDayItem) {
                // Repayment-day reminder; for credit accounts with a positive sortOrder it
                // computes two balance snapshots from the main database to show the cycle income
                // and outstanding amount.
                final RepaymentDayItem item = (RepaymentDayItem) alert;
                iconIV.setBackgroundResource(R.drawable.app_shape_circle_red);
                iconIV.setImageResource(R.drawable.ic_priority_high_black_18dp);
                titleTV.setText(R.string.alert_repayment_day_expires);

                Account account = item.getKind();
                Currency currency = Currencies.getCurrency(getApplicationContext(), account.currencyCode);

                DateCycle dateCycle = null;
                // Accounts that are not CREDIT or have sortOrder 0 or less skip the computation,
                // leaving dateCycle null so the fallback month below is used.
                if (account.type == AccountType.CREDIT && account.sortOrder > 0) {
                    long endTime = DateUtils.getPreviousMonthDayStart(account.sortOrder, account.pinned);
                    long startTime = DateUtils.getPreviousMonthDayEnd(account.sortOrder, account.pinned);
                    // First snapshot covers the previous cycle bounds derived from sortOrder and
                    // pinned; its year, month and income feed the message text.
                    dateCycle = AccountDao.computeBalanceAt(getMainDatabase(), account.id, endTime, startTime, -1L, -1L);

                    // Second snapshot uses the bounds after the day up to the end of today, and
                    // its balance is what the remaining amount is measured against.
                    long endTime2 = DateUtils.getMillisAfterDay(account.sortOrder, account.pinned);
                    long startTime2 = DateUtils.getEndOfTodayIfPositive(account.sortOrder, account.pinned);
                    DateCycle lastDateCycle = AccountDao.computeBalanceAt(getMainDatabase(), account.id, endTime2, startTime2, -1L, -1L);

                    // remaining is only recomputed when both snapshots exist; otherwise the value
                    // computeBalanceAt returned in the first snapshot is kept.
                    if (dateCycle != null && lastDateCycle != null) {
                        // remaining = account.income minus the latest balance, capped at 0: income
                        // 500 and balance 800 gives -300, while balance 200 gives 300, which is
                        // clamped to 0.
                        dateCycle.remaining = account.income - lastDateCycle.balance;
                        if (dateCycle.remaining > 0) {
                            dateCycle.remaining = 0;
                        }
                    }
                }

                // Defaults used when no cycle was computed: both amounts show as 0 and only the
                // due month is filled in.
                String dueDate = null;
                double totalIncome = 0;
                double triggeredRepay = 0;
                if (dateCycle != null) {
                    dueDate = FormatUtils.formatYearMonth(getApplicationContext(), dateCycle.year, dateCycle.month);
                    totalIncome = dateCycle.income;
                    triggeredRepay = dateCycle.remaining;
                } else {
                    // Fallback due month is the previous calendar month: the day is set to 1 and
                    // one month subtracted, so any day in March gives February and any day in
                    // January gives December of the year before.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.add(Calendar.MONTH, -1);
                    dueDate = FormatUtils.formatYearMonth(getApplicationContext(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
                }

                // The ordinal day shown comes from the account's parentId, while the amounts use
                // the account's own currency symbol rather than the book default.
                contentTV.setText(getString(R.string.alert_repayment_day_expires_detail, item.getKind().name, dueDate,
                        FormatUtils.formatOrdinalDay(getApplicationContext(), item.getKind().parentId),
                        FormatUtils.formatCurrency(getApplicationContext(), totalIncome, 2, currency.symbol),
                        FormatUtils.formatCurrency(getApplicationContext(), triggeredRepay, 2, currency.symbol)));

                if (item.isVisible()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                itemOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadMessageDao.addMessage(getCurrentArchiveDatabase(), item.getType(), String.valueOf(item.getKey()), year, month);
                        item.setVisible(true);
                        ActivityNavigator.openAccountDetail(AlertActivity.this, item.getKind().id);
                    }
                };
            } else if (alert instanceof BorrowingReminder) {
                final BorrowingReminder item = (BorrowingReminder) alert;
                // Borrowing reminder formats the amount in the borrowing's own currency and shows
                // its tradeNo and the date held in refundOfId; tapping opens that transaction for
                // editing.
                Currency currency = Currencies.getCurrency(getApplicationContext(), item.getBorrowing().currencyCode);
                iconIV.setBackgroundResource(R.drawable.app_shape_circle_red);
                iconIV.setImageResource(R.drawable.ic_priority_high_black_18dp);
                titleTV.setText(R.string.alert_borrowing_repayment_date_expires);
                contentTV.setText(getString(R.string.alert_borrowing_repayment_date_expires_detail,
                        item.getBorrowing().tradeNo,
                        FormatUtils.formatCurrency(getApplicationContext(), item.getBorrowing().amount, 2, currency.symbol),
                        FormatUtils.formatDateWithLocale(getApplicationContext(), item.getBorrowing().refundOfId)));

                if (item.isVisible()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                itemOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadMessageDao.addMessage(getCurrentArchiveDatabase(), item.getType(), String.valueOf(item.getKey()), year, month);
                        item.setVisible(true);
                        ActivityNavigator.openEditTransaction(AlertActivity.this, item.getBorrowing().id);
                    }
                };
            } else if (alert instanceof RepaymentDateItem) {
                final RepaymentDateItem item = (RepaymentDateItem) alert;
                // Lending reminder mirrors the borrowing branch with a different title, using the
                // record's currency, tradeNo, amount and refundOfId date.
                Currency currency = Currencies.getCurrency(getApplicationContext(), item.getRecord().currencyCode);
                iconIV.setBackgroundResource(R.drawable.app_shape_circle_red);
                iconIV.setImageResource(R.drawable.ic_priority_high_black_18dp);
                titleTV.setText(R.string.alert_lending_repayment_date_expires);
                contentTV.setText(getString(R.string.alert_lending_repayment_date_expires_detail,
                        item.getRecord().tradeNo,
                        FormatUtils.formatCurrency(getApplicationContext(), item.getRecord().amount, 2, currency.symbol),
                        FormatUtils.formatDateWithLocale(getApplicationContext(), item.getRecord().refundOfId)));

                if (item.isVisible()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                itemOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadMessageDao.addMessage(getCurrentArchiveDatabase(), item.getType(), String.valueOf(item.getKey()), year, month);
                        item.setVisible(true);
                        ActivityNavigator.openEditTransaction(AlertActivity.this, item.getRecord().id);
                    }
                };
            } else if (alert instanceof OverBudgetReminder) {
                final OverBudgetReminder item = (OverBudgetReminder) alert;
                iconIV.setBackgroundResource(R.drawable.app_shape_circle_pink);
                iconIV.setImageResource(R.drawable.ic_nav_budgets_black);
                titleTV.setText(R.string.alert_over_budget);
                // Second amount is budget amount minus spent, so an overspent budget shows a
                // negative figure: amount 1000 and spent 1250 gives -250; both use the book's
                // currency symbol.
                contentTV.setText(getString(R.string.alert_over_budget_detail,
                        item.getBudget().getTitle(getApplicationContext()),
                        FormatUtils.formatCurrency(getApplicationContext(), item.getBudget().amount, 2, getCurrencySymbol()),
                        FormatUtils.formatCurrency(getApplicationContext(), item.getBudget().amount - item.getBudget().spent, 2, getCurrencySymbol())));

                if (item.isVisible()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                itemOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The read record is keyed by the budget id rather than item.getKey(), so
                        // the key written here has to match the one the budget calculator checks.
                        ReadMessageDao.addMessage(getCurrentArchiveDatabase(), ReminderType.OVER_BUDGET, String.valueOf(item.getBudget().id), year, month);
                        item.setVisible(true);
                        ActivityNavigator.openBudgetDetail(AlertActivity.this, item.getBudget().id);
                    }
                };
            } else if (alert instanceof HighExpenseItem) {
                final HighExpenseItem item = (HighExpenseItem) alert;
                iconIV.setBackgroundResource(R.drawable.app_shape_circle_yellow_light);
                iconIV.setImageResource(R.drawable.ic_priority_high_black_18dp);
                titleTV.setText(R.string.alert_high_spending);
                // Amounts are shown as absolute values and the second is the gap between them:
                // amount -1200 and rate 800 show 1200 and 400.
                contentTV.setText(getString(R.string.alert_high_spending_detail,
                        item.name,
                        FormatUtils.formatCurrency(getApplicationContext(), Math.abs(item.amount), 2, getCurrencySymbol()),
                        FormatUtils.formatCurrency(getApplicationContext(),
                                Math.abs(item.amount) - Math.abs(item.rate), 2, getCurrencySymbol())));

                if (item.isVisible()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                itemOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read key is the category id; tapping opens that category's expense stats
                        // for the year returned by DateUtils.getYearOfMonthDay from accountId and
                        // startDay.
                        ReadMessageDao.addMessage(getCurrentArchiveDatabase(), ReminderType.HIGH_EXPENSE, String.valueOf(item.id), year, month);
                        item.setVisible(true);
                        ActivityNavigator.openCategoryMonthStat(AlertActivity.this, TransactionType.EXPENSE, item.id,
                                DateUtils.getYearOfMonthDay(accountId, startDay));
                    }
                };
            } else if (alert instanceof IncomeFallItem) {
                // getCurrencySymbol returns a symbol despite the variable name; it is passed where
                // the other branches pass currency.symbol.
                String currencyCode = getCurrencySymbol();
                final IncomeFallItem item = (IncomeFallItem) alert;
                iconIV.setBackgroundResource(R.drawable.app_shape_circle_green);
                iconIV.setImageResource(R.drawable.ic_equalizer_black_18dp);
                titleTV.setText(R.string.alert_income_fall);
                // The month name comes from sortIndex and the gap is rate minus amount: amount
                // 3000 and rate 4500 show a shortfall of 1500.
                contentTV.setText(getString(R.string.alert_income_fall_detail,
                        FormatUtils.formatCurrency(getApplicationContext(), item.amount, 2, currencyCode),
                        FormatUtils.formatMonthName(getApplicationContext(), item.sortIndex),
                        FormatUtils.formatCurrency(getApplicationContext(), item.rate - item.amount, 2, currencyCode)));

                if (item.isVisible()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                itemOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here the flag is set before the read record is written, and the record
                        // key comes from getKey2 rather than getKey.
                        item.setVisible(true);
                        ReadMessageDao.addMessage(getCurrentArchiveDatabase(), ReminderType.INCOME_FALL, item.getKey2(), year, month);
                        ActivityNavigator.openMonthStat(AlertActivity.this, TransactionType.INCOME, -1L, item.year);
                    }
                };
            } else if (alert instanceof SurplusFallReminder) {
                String currencyCode = getCurrencySymbol();
                final SurplusFallReminder item = (SurplusFallReminder) alert;
                iconIV.setBackgroundResource(R.drawable.app_shape_circle_red);
                iconIV.setImageResource(R.drawable.ic_equalizer_black_18dp);
                titleTV.setText(R.string.alert_surplus_fall);
                // Same layout as the income branch using rank for the month and weight minus
                // amount for the gap; the read key comes from makeKey.
                contentTV.setText(getString(R.string.alert_surplus_fall_detail,
                        FormatUtils.formatCurrency(getApplicationContext(), item.amount, 2, currencyCode),
                        FormatUtils.formatMonthName(getApplicationContext(), item.rank),
                        FormatUtils.formatCurrency(getApplicationContext(), item.weight - item.amount, 2, currencyCode)));

                if (item.isVisible()) {
                    dotView.setVisibility(View.INVISIBLE);
                } else {
                    dotView.setVisibility(View.VISIBLE);
                }

                itemOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadMessageDao.addMessage(getCurrentArchiveDatabase(), ReminderType.SURPLUS_FALL, item.makeKey(), year, month);
                        item.setVisible(true);
                        // A null transaction type is passed to the month stats screen, with the
                        // year taken from item.major.
                        ActivityNavigator.openMonthStat((Activity) AlertActivity.this, (TransactionType) null, -1L, item.major);
                    }
                };
            } else if (alert instanceof CycleTransactionItem) {
                // Cycle-style items share one class and are split by type; any type other than the
                // three handled here throws.
                final CycleTransactionItem item = (CycleTransactionItem) alert;
                // Cycle and installment transactions share this branch and differ only in the
                // title resource.
                if (item.type == ReminderType.CYCLE_TRANSACTION || item.type == ReminderType.INSTALLMENT_TRANSACTION) {
                    titleTV.setText(item.type == ReminderType.CYCLE_TRANSACTION ? R.string.app_cycle_transaction : R.string.app_installment_transaction);

                    TransactionType transactionType = null;
                    String content = null;
                    if (!TextUtils.isEmpty(item.note)) {
                        // The note has the form "<type value>::<text>". For "2::Rent", 2 goes to
                        // TransactionType.fromCode and "Rent" is shown. Without the separator, or
                        // with it at index 0, the whole note is shown and the type stays null. A
                        // non-numeric prefix makes Integer.valueOf throw.
                        int indexOfTransType = item.note.indexOf("::");
                        transactionType = indexOfTransType > 0 ? TransactionType.fromCode(Integer.valueOf(item.note.substring(0, indexOfTransType))) : null;
                        content = indexOfTransType > 0 ? item.note.substring(indexOfTransType + "::".length()) : item.note;
                    }

                    // Icon follows the type parsed from the note; a missing or unrecognised type
                    // falls back to the income look.
                    if (transactionType == TransactionType.EXPENSE) {
                        iconIV.setImageResource(R.drawable.ic_remove_black_18dp);
                        iconIV.setBackgroundResource(R.drawable.app_shape_circle_red);
                    } else if (transactionType == TransactionType.TRANSFER) {
                        iconIV.setImageResource(R.drawable.ic_swap_horiz_black_18dp);
                        iconIV.setBackgroundResource(R.drawable.app_shape_circle_blue);
                    } else if (transactionType == TransactionType.INCOME) {
                        iconIV.setImageResource(R.drawable.ic_add_black_18dp);
                        iconIV.setBackgroundResource(R.drawable.app_shape_circle_green);
                    } else {
                        iconIV.setImageResource(R.drawable.ic_add_black_18dp);
                        iconIV.setBackgroundResource(R.drawable.app_shape_circle_green);
                    }

                    // content stays null when the note is empty, which leaves the text view blank.
                    contentTV.setText(content);
                    if (item.isVisible()) {
                        dotView.setVisibility(View.INVISIBLE);
                    } else {
                        dotView.setVisibility(View.VISIBLE);
                    }

                    itemOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.setVisible(true);
                            ReadMessageDao.updateMessage(getCurrentArchiveDatabase(), item);
                            // item.title must hold a decimal transaction id; Long.valueOf throws
                            // NumberFormatException otherwise, which would end the click handler.
                            ActivityNavigator.openEditTransaction(AlertActivity.this, Long.valueOf(item.title));
                        }
                    };
                } else if (item.type == ReminderType.REPAYMENT_RESET_UNSETTLED) {
                    // Unsettled repayment reset shows the raw note and opens the repayment detail
                    // for the id stored in item.title, which must also be numeric.
                    titleTV.setText(R.string.alert_repayment_reset_unsettled);
                    iconIV.setBackgroundResource(R.drawable.app_shape_circle_red);
                    iconIV.setImageResource(R.drawable.ic_priority_high_black_18dp);
                    contentTV.setText(item.note);

                    if (item.isVisible()) {
                        dotView.setVisibility(View.INVISIBLE);
                    } else {
                        dotView.setVisibility(View.VISIBLE);
                    }

                    itemOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.setVisible(true);
                            ReadMessageDao.updateMessage(getCurrentArchiveDatabase(), item);
                            ActivityNavigator.openRepaymentDetail(AlertActivity.this, Long.valueOf(item.title));
                        }
                    };
                } else {
                    // Any reminder class or cycle type without a branch ends binding with an
                    // InternalError rather than showing a row with stale views.
                    throw new InternalError("unknown alert:" + alert.toString());
                }
            } else {
                throw new InternalError("unknown alert:" + alert.toString());
            }

            // Assigned on every bind so a recycled row always carries the listener of the reminder
            // it now shows.
            convertView_.setOnClickListener(itemOnClickListener);
            return convertView_;
        }
    }

    /**
     * Loads all reminders off the UI thread behind a loading dialog and hands the result to the
     * activity only in onPostExecute.
     */
    private class LoadAlertsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Separate from the activity's list so the adapter is never read while this one is being
         * filled.
         */
        private List<Reminder> alerts = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared first so a reused task instance would not keep results from an earlier run.
            alerts.clear();
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            // Stored messages are read for the current calendar year and month, while every
            // calculator below uses the period year and month from initData.
            List<CycleTransactionItem> messages = ReadMessageDao
                    .getMutableMessages(getCurrentArchiveDatabase(), now.get(Calendar.YEAR), now.get(Calendar.MONTH), getMainDatabase());
            if (messages != null && !messages.isEmpty()) {
                alerts.addAll(messages);
            }

            // Each source may return null or an empty list; only non-empty results are appended,
            // in a fixed order that the stable sort below keeps within each read group.
            List<AccountBillingDayItem> billingDayItems = ReminderCalculator
                    .findCreditBillingAccounts(getMainDatabase(), getCurrentArchiveDatabase(), year, month);
            if (billingDayItems != null && !billingDayItems.isEmpty()) {
                alerts.addAll(billingDayItems);
            }

            List<RepaymentDayItem> repaymentDayItems = ReminderCalculator
                    .findRepaymentAccounts(getMainDatabase(), getCurrentArchiveDatabase(), year, month);
            if (repaymentDayItems != null && !repaymentDayItems.isEmpty()) {
                alerts.addAll(repaymentDayItems);
            }

            List<BorrowingReminder> borrowingRepaymentItems = ReminderCalculator
                    .findBorrowingReminders(getMainDatabase(), getCurrentArchiveDatabase(), year, month);
            if (borrowingRepaymentItems != null && !borrowingRepaymentItems.isEmpty()) {
                alerts.addAll(borrowingRepaymentItems);
            }

            List<RepaymentDateItem> lendingRepaymentItems = ReminderCalculator
                    .findLendingReminders(getMainDatabase(), getCurrentArchiveDatabase(), year, month);
            if (lendingRepaymentItems != null && !lendingRepaymentItems.isEmpty()) {
                alerts.addAll(lendingRepaymentItems);
            }

            List<OverBudgetReminder> overBudgetItems = ReminderCalculator
                    .findBudgetReminders(getMainDatabase(), getCurrentArchiveDatabase(), year, month);
            if (overBudgetItems != null && !overBudgetItems.isEmpty()) {
                alerts.addAll(overBudgetItems);
            }

            List<HighExpenseItem> highExpenseItems = ReminderCalculator
                    .findSpendingSpikes(getMainDatabase(), getCurrentArchiveDatabase(), year, month, startDay);
            if (highExpenseItems != null && !highExpenseItems.isEmpty()) {
                alerts.addAll(highExpenseItems);
            }

            // Income and surplus comparisons yield at most one reminder each, added only when
            // non-null.
            IncomeFallItem incomeFallItem = ReminderCalculator
                    .compareIncome(getMainDatabase(), getCurrentArchiveDatabase(), year, month, startDay);
            if (incomeFallItem != null) {
                alerts.add(incomeFallItem);
            }

            SurplusFallReminder surplusFallItem = ReminderCalculator
                    .compareExpense(getMainDatabase(), getCurrentArchiveDatabase(), year, month, startDay);
            if (surplusFallItem != null) {
                alerts.add(surplusFallItem);
            }

            if (alerts != null && !alerts.isEmpty()) {
                // 未读消息排在前面
                Collections.sort(alerts, new Comparator<Reminder>() {
                    @Override
                    public int compare(Reminder lhs, Reminder rhs) {
                        // Unread maps to 0 and read to 1, so ascending order puts unread first;
                        // Collections.sort is stable, so equal items keep the order they were
                        // added in.
                        int lhsValue = lhs.isVisible() ? 1 : 0;
                        int rhsValue = rhs.isVisible() ? 1 : 0;
                        if (lhsValue == rhsValue) {
                            return 0;
                        }
                        return lhsValue > rhsValue ? 1 : -1;
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The dialog is closed before the list is swapped, whether or not any reminders were
            // found.
            dismissLoadingDialog();

            // Runs on the UI thread, so replacing the activity's list here cannot race with
            // getView.
            AlertActivity.this.alerts.clear();
            if (this.alerts != null && !this.alerts.isEmpty()) {
                AlertActivity.this.alerts.addAll(this.alerts);
            }
            // With no reminders the empty text replaces the list, otherwise the list is shown and
            // the empty text removed from layout.
            if (!AlertActivity.this.alerts.isEmpty()) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }

            // Rebinds after the swap so getCount and getView use the new list.
            adapter.notifyDataSetChanged();
        }
    }
}
