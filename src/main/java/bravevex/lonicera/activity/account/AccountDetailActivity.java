/*
 * Shows and edits a single account. onDataRefreshed loads the account by the id taken from the
 * intent or saved state, derives the credit-card bill figures and the outstanding installment
 * total, and then calls refreshViews to repaint the balance, bill, installment,
 * recent-transaction, basic-info and trend sections. Each edit handler opens a dialog, writes the
 * changed account field through AccountDao and then calls refreshData(true). Account fields are
 * read in these roles: income is the shown balance, balanceBase the credit limit, sortOrder the
 * billing day, parentId the repayment day, and pinned the month the billing day counts toward.
 * Every refresh method expects account and currency to have been set first.
 */
package bravevex.lonicera.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.DateCycle;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.StatPeriod;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.InstallmentDao;
import bravevex.lonicera.database.InstallmentPeriodDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DecimalUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.AmountCheckedDialog;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.DatePickerDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.Switch;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.TimePickerDialog;

import net.simonvt.timepicker.TimePicker;

public class AccountDetailActivity extends TitleActivity {
    /**
     * Id of the shown account, read from the "id" extra or from saved state by restoreState; 0
     * when neither has it.
     */
    private long accountId;
    /**
     * Reloaded from the database on every onDataRefreshed; stays null when the id matches no row,
     * so most setters guard on null first.
     */
    private Account account;
    private Currency currency;
    /**
     * Exchange-rate table loaded in onCreate; stays null if loading throws, and
     * saveDifferenceTransaction then stores a base rate of -1.
     */
    private ExchangeRates accountHelper;
    /**
     * Sum of outstanding installment periods on this account, subtracted from limit plus balance
     * when showing the available credit.
     */
    private double accountOffset;
    /**
     * Balance for the last closed billing cycle; its remaining field is recomputed in
     * onDataRefreshed and holds the amount still owed (zero or negative). It is null unless the
     * account is CREDIT with a billing day.
     */
    private DateCycle currentBill;
    /**
     * Balance for the cycle running from the last billing day up to today; null in the same cases
     * as currentBill.
     */
    private DateCycle unsettledBill;


    private ConfirmDialog2 deleteDialog;
    private EditDialog nameDialog;
    private AmountCheckedDialog amountCheckedDialog;
    private ConfirmDialog balanceUpdateDateDialog;
    private AmountDialog creditLimitDialog;
    private DatePickerDialog balanceDateDialog;
    private TimePickerDialog timeDialog;
    private ListDialog2 billingDayDialog;
    private EditDialog notesDialog;
    private AccountTypeDialog typeDialog;
    private ListDialog2 billingDayInDialog;
    private ConfirmDialog currencyDialog;


    private LinearLayout balanceLayout;
    private TextView balanceText;
    private ImageView balanceEditIcon;

    private LinearLayout balanceStartDateLayout;
    private TextView balanceStartDateText;

    private View limitDivider;
    private LinearLayout limitLayout;
    private TextView limitAmountText;

    private View availableDivider;
    private LinearLayout availableLayout;
    private TextView availableAmountText;


    private LinearLayout billLayout;
    private LinearLayout currentBillLayout;
    private TextView currentBillNameText;
    private TextView currentBillAmountText;
    private LinearLayout unsettledBillLayout;
    private TextView unsettledAmountText;
    private TextView historicalBillText;
    private LinearLayout billDayLayout;
    private TextView billDayText;
    private LinearLayout repaymentDayLayout;
    private TextView repaymentDayText;
    private TextView payAmountText;
    private TextView payText;


    private ImageView transAddIcon;
    private LinearView transLinearView;
    private TransactionAdapter transactionAdapter;
    private TextView transMoreText;
    private View transDivider;

    private LinearLayout installmentLayout;
    private ImageView installmentAddIcon;
    private LinearView installmentLinearView;
    private InstallmentAdapter installmentAdapter;
    private TextView installmentMoreText;
    private View installmentDivider;


    private LinearLayout nameLayout;
    private TextView nameText;

    private LinearLayout typeLayout;
    private TextView typeText;

    private LinearLayout currencyLayout;
    private TextView currencyText;

    private LinearLayout noteLayout;
    private TextView noteText;

    private Switch hideSwitch;

    private Switch hideAccountSwitch;

    private LinearLayout billingDayInLayout;
    private TextView billingDayInText;

    private LineChartView trendChart;
    private TextView trendMonthText;
    private TextView trendDayText;
    private TextView trendMoreText;
    /**
     * False shows the per-day trend of the current month and true shows the per-month trend; saved
     * and restored with the instance state.
     */
    private boolean isTrendMonth = false;

    /**
     * Looks up every view and wires its click handlers. It only binds and stores references and
     * reads no account data, so it may run before the first onDataRefreshed; handlers that use
     * account check for null themselves where they need to.
     */
    private void initViews() {
        setTitle(R.string.account_detail);
        setMoreEnabled(false);

        ImageView imageView = addActionButton(R.drawable.ic_delete_black_24dp, 0, null, getString(R.string.app_delete_transaction));
        // Sixteen dp of horizontal padding on both sides widens the delete button's touch area.
        imageView.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        imageView.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        balanceLayout = (LinearLayout) findViewById(R.id.balance_ll);
        balanceText = (TextView) findViewById(R.id.balance_tv);
        balanceEditIcon = (ImageView) findViewById(R.id.balance_edit_iv);

        balanceStartDateLayout = (LinearLayout) findViewById(R.id.balance_start_date_ll);
        balanceStartDateText = (TextView) findViewById(R.id.balance_start_date_tv);

        balanceEditIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

        limitLayout = (LinearLayout) findViewById(R.id.limit_ll);
        limitAmountText = (TextView) findViewById(R.id.limit_amount_tv);
        limitDivider = findViewById(R.id.limit_divider);

        availableLayout = (LinearLayout) findViewById(R.id.available_ll);
        availableAmountText = (TextView) findViewById(R.id.available_amount_tv);
        availableDivider = findViewById(R.id.available_divider);

        // The balance text and the pencil icon next to it both open the same correction dialog.
        balanceText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showBalanceCorrectionDialog();
            }
        });

        balanceEditIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showBalanceCorrectionDialog();
            }
        });

        limitLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showCreditLimitDialog();
            }
        });

        balanceStartDateLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showBalanceUpdateDateDialog();
            }
        });


        billLayout = (LinearLayout) findViewById(R.id.bill_ll);
        currentBillLayout = (LinearLayout) findViewById(R.id.bill_current_ll);
        currentBillNameText = (TextView) findViewById(R.id.bill_current_name_tv);
        currentBillAmountText = (TextView) findViewById(R.id.bill_current_amount_tv);
        unsettledBillLayout = (LinearLayout) findViewById(R.id.bill_unsettled_ll);
        unsettledAmountText = (TextView) findViewById(R.id.bill_unsettled_amount_tv);
        historicalBillText = (TextView) findViewById(R.id.bill_historical_tv);
        billDayLayout = (LinearLayout) findViewById(R.id.bill_day_ll);
        billDayText = (TextView) findViewById(R.id.bill_day_tv);
        repaymentDayLayout = (LinearLayout) findViewById(R.id.bill_repayment_day_ll);
        repaymentDayText = (TextView) findViewById(R.id.bill_repayment_day_tv);
        payAmountText = (TextView) findViewById(R.id.pay_amount_tv);
        payText = (TextView) findViewById(R.id.pay_tv);
        payText.setText(R.string.account_bill_pay);
        payText.setBackgroundResource(R.drawable.app_item_bg_round_green);
        payText.setTextColor(getResources().getColor(R.color.white));
        payText.setEnabled(true);


        // Opens the transaction list limited to the last closed bill's dates, using the bounds
        // carried by currentBill.
        currentBillLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (account == null) {
                    showToast(R.string.account_not_exists);
                    return;
                }

                // currentBill is null for non-credit accounts and when no billing day is set, so
                // the toast asks for a billing day.
                if (currentBill == null) {
                    showToast(R.string.account_no_billing_day_hint);
                    return;
                }

                TransactionFilter filter = new TransactionFilter();
                filter.label = getResources().getString(R.string.account_bills_of,
                        FormatUtils.formatMonthName(getApplicationContext(), currentBill.month));
                filter.minDatePosted = currentBill.rangeEnd;
                filter.maxDatePosted = currentBill.date;
                filter.sequence = account.id;
                // Matches the account as main, source or target account, so transfers in and out
                // of this account are listed along with income and expense.
                filter.whereClause = "accountId=" + account.id + " or outAccountId="
                        + account.id + " or inAccountId=" + account.id;
                filter.scope = TransactionFilter.TransactionScope.ACCOUNT;
                ActivityNavigator.openTransactions(AccountDetailActivity.this, filter);
            }
        });

        // Prefills a transfer into this account that would clear the debt, then opens the
        // calculator with that amount.
        payText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (account == null) {
                    showToast(R.string.account_not_exists);
                    return;
                }

                // Picks the amount to pay: the last bill's remaining amount if it is non-zero
                // after rounding, otherwise the whole balance when it is negative, otherwise 0.
                // Example: remaining -1100 gives 1100; remaining 0 and income -250 gives 250;
                // remaining 0 and income 40 gives 0.
                double balance = 0.0;
                if (currentBill != null
                        && DecimalUtils.roundToMinPrecision(currentBill.remaining, 6) != 0.0) {
                    balance = currentBill.remaining;
                } else if (account.income < 0.0) {
                    balance = account.income;
                }

                Transaction transaction = new Transaction();
                //设置交易类型为转账，并起指定目标账户为本账户
                transaction.type = TransactionType.TRANSFER;
                transaction.inAccountId = account.id;
                //设置金额为本账户余额的反数，即转账到本账户的钱，刚好可以抵消账户的欠款
                transaction.amount = Math.abs(balance);
                transaction.currencyCode = account.currencyCode;
                // Files the transfer under a transfer category with that localized name, found or
                // created by CategoryDao, so repayments share one category.
                transaction.categoryId = CategoryDao.getOrCreate(getMainDatabase(), TransactionType.TRANSFER, -1,
                        getResources().getString(R.string.account_bill_pay_category)).categoryId;
                transaction.note = getResources().getString(R.string.account_bill_pay_note, account.name);
                // The calculator receives the same absolute amount, rounded to at most six
                // decimals so that float noise does not appear in the input.
                ActivityNavigator.openCalculatorForCopy(AccountDetailActivity.this, DecimalUtils.roundToMinPrecision(Math.abs(balance), 6), true, transaction);
            }
        });

        unsettledBillLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (account == null) {
                    showToast(R.string.account_not_exists);
                    return;
                }

                if (unsettledBill == null) {
                    showToast(R.string.account_no_billing_day_hint);
                    return;
                }

                TransactionFilter filter = new TransactionFilter();
                filter.label = getResources().getString(R.string.account_unsettled_bills);
                filter.minDatePosted = unsettledBill.rangeEnd;
                filter.maxDatePosted = unsettledBill.date;
                filter.sequence = account.id;
                filter.whereClause = "accountId=" + account.id + " or outAccountId="
                        + account.id + " or inAccountId=" + account.id;
                filter.scope = TransactionFilter.TransactionScope.ACCOUNT;
                ActivityNavigator.openTransactions(AccountDetailActivity.this, filter);
            }
        });

        // Historical bills require a billing day (sortOrder above 0) and a paid membership;
        // without membership the member page opens in its place.
        historicalBillText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (account == null) {
                    showToast(R.string.account_not_exists);
                    return;
                }

                if (account.sortOrder <= 0) {
                    showToast(R.string.account_no_billing_day_hint);
                    return;
                }

                if (!getSettings().isPaidMember()) {
                    ActivityNavigator.openVipMember(AccountDetailActivity.this);
                    return;
                }

                ActivityNavigator.openHistoricalBill(AccountDetailActivity.this, accountId, -1);
            }
        });

        // Both rows share one picker; 1 writes the billing day and 2 the repayment day, as handled
        // in showBillingDayPicker.
        billDayLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showBillingDayPicker(1);
            }
        });

        repaymentDayLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showBillingDayPicker(2);
            }
        });


        transAddIcon = (ImageView) findViewById(R.id.trans_add_iv);
        transAddIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        transLinearView = (LinearView) findViewById(R.id.trans_lv);
        transMoreText = (TextView) findViewById(R.id.trans_more_tv);
        transDivider = findViewById(R.id.trans_divider);
        transAddIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        // A one-pixel divider inset 16 dp on each side; the same params object is reused for the
        // installment list below.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        layoutParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        transLinearView.setDividerLayoutParams(layoutParams);
        transLinearView.setDividerEnabled(true);
        transLinearView.setDividerResource(R.color.skin_content_divider);
        transactionAdapter = new TransactionAdapter();
        transLinearView.setAdapter(transactionAdapter);

        transAddIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the calculator preset to this account with a zero amount, for recording a
                // new transaction.
                ActivityNavigator.openCalculatorForAccount(AccountDetailActivity.this, 0.0, true, accountId);
            }
        });

        // Opens the full transaction list for this account with the same three-column match as the
        // bill lists. This handler reads account without a null check, so it relies on the link
        // being shown only after a successful refresh.
        transMoreText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                TransactionFilter filter = new TransactionFilter();
                filter.label = account.name;
                filter.sequence = account.id;
                filter.whereClause = "accountId=" + account.id + " or outAccountId="
                        + account.id + " or inAccountId=" + account.id;
                filter.scope = TransactionFilter.TransactionScope.ACCOUNT;
                ActivityNavigator.openTransactions(AccountDetailActivity.this, filter);
            }
        });


        installmentLayout = (LinearLayout) findViewById(R.id.installment_ll);
        installmentAddIcon = (ImageView) findViewById(R.id.installment_add_iv);
        installmentAddIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        installmentLinearView = (LinearView) findViewById(R.id.installment_lv);
        installmentMoreText = (TextView) findViewById(R.id.installment_more_tv);
        installmentDivider = findViewById(R.id.installment_divider);
        installmentAddIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        installmentLinearView.setDividerLayoutParams(layoutParams);
        installmentLinearView.setDividerEnabled(true);
        installmentLinearView.setDividerResource(R.color.skin_content_divider);
        installmentAdapter = new InstallmentAdapter();
        installmentLinearView.setAdapter(installmentAdapter);

        installmentAddIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the add-installment screen for this account id.
                ActivityNavigator.openAddInstallment(AccountDetailActivity.this, accountId);
            }
        });

        installmentMoreText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (account == null) {
                    return;
                }

                ActivityNavigator.openInstallmentList(AccountDetailActivity.this, account.id);
            }
        });


        nameLayout = (LinearLayout) findViewById(R.id.name_ll);
        nameText = (TextView) findViewById(R.id.name_tv);
        typeLayout = (LinearLayout) findViewById(R.id.type_ll);
        typeText = (TextView) findViewById(R.id.type_tv);
        currencyLayout = (LinearLayout) findViewById(R.id.currency_ll);
        currencyText = (TextView) findViewById(R.id.currency_tv);
        noteLayout = (LinearLayout) findViewById(R.id.note_ll);
        noteText = (TextView) findViewById(R.id.note_tv);
        hideSwitch = (Switch) findViewById(R.id.hide_switch);
        hideAccountSwitch = (Switch) findViewById(R.id.hide_account_switch);
        billingDayInLayout = (LinearLayout) findViewById(R.id.billing_day_in_ll);
        billingDayInText = (TextView) findViewById(R.id.billing_day_in_tv);

        billingDayInLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showBillingDayInDialog();
            }
        });
        nameLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showNameDialog();
            }
        });

        typeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showTypeDialog();
            }
        });

        currencyLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Request code 100 is matched in onActivityResult, which reads the first chosen
                // currency.
                ActivityNavigator.openCurrencyChooserForResult(AccountDetailActivity.this, 100,
                        false, 1, null);
            }
        });

        noteLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showNotesDialog();
            }
        });

        // This listener is replaced in refreshBasicInfo on each refresh; both versions save the
        // flag and then refresh.
        hideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setHidden(isChecked);
                refreshData(true);
            }
        });

        hideAccountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setHideAccount(isChecked);
                refreshData(true);
                if (isChecked) {
                    // Checking the switch also shows the hidden-account note in a progress dialog.
                    showProgressDialog(R.string.account_hidden_account_note);
                }
            }
        });


        trendMonthText = (TextView) findViewById(R.id.trend_month_tv);
        trendDayText = (TextView) findViewById(R.id.trend_day_tv);
        trendMoreText = (TextView) findViewById(R.id.trend_more_tv);

        trendChart = (LineChartView) findViewById(R.id.trend_chart);
        // Chart values for CREDIT and PAYABLE accounts are negated before plotting, so this
        // formatter negates them back and the axis shows the real signed balance. Example: a
        // balance of -300 is plotted at 300 and labeled "-300". Values are cut to whole numbers by
        // the int cast.
        trendChart.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                if (account.type == AccountType.CREDIT || account.type == AccountType.PAYABLE) {
                    return -(int) value + "";
                }

                return (int) value + "";
            }
        });
        trendChart.setYLineThickness(1);
        trendChart.setXAxisThickness(1);
        trendChart.setYLineColor(getResources().getColor(R.color.skin_bar_chart_y_lines));
        trendChart.setAxisColor(getResources().getColor(R.color.skin_bar_chart_axis));
        trendChart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 4));
        trendChart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 4));
        trendChart.setLabelFontSize(8);
        trendChart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        trendChart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        trendChart.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        trendChart.setBarSelected(false);
        trendChart.setMinBarWidth(DensityUtils.dpToPx(getApplicationContext(), 0));
        trendChart.setMinBarGap(DensityUtils.dpToPx(getApplicationContext(), 0));
        trendChart.setPolylineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        trendChart.setDotRadius(DensityUtils.dpToPx(getApplicationContext(), 2));
        // Switching mode is ignored when already in that mode; otherwise it swaps which label is
        // highlighted and redraws the chart for the chosen period.
        trendMonthText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (isTrendMonth) {
                    return;
                }

                isTrendMonth = true;
                trendMonthText.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                trendDayText.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                refreshMonthTrend();
            }
        });
        trendDayText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!isTrendMonth) {
                    return;
                }
                isTrendMonth = false;
                trendDayText.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                trendMonthText.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                refreshDayTrend();
            }
        });

        // The "more" link opens the full trend screen, by year in month mode and by month in day
        // mode.
        trendMoreText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (isTrendMonth) {
                    ActivityNavigator.openAccountTrend(AccountDetailActivity.this, accountId, StatPeriod.YEAR, -1, -1);
                } else {
                    ActivityNavigator.openAccountTrend(AccountDetailActivity.this, accountId, StatPeriod.MONTH, -1, -1);
                }
            }
        });
    }

    /**
     * Repaints every section from account, currency, currentBill, unsettledBill and accountOffset.
     * It is called only from onDataRefreshed after the account was found, because every method
     * here dereferences account and currency.
     */
    private void refreshViews() {
        setTitleText(account.name);
        refreshBalance();
        refreshBill();
        refreshInstallments();
        refreshTransactions();
        refreshBasicInfo();
        if (isTrendMonth) {
            refreshMonthTrend();
        } else {
            refreshDayTrend();
        }
    }

    /**
     * income is shown as the balance, rounded to six decimals so that tiny float remainders do not
     * show as negative zero and pick the wrong color.
     */
    private void refreshBalance() {
        String symbol = currency.symbol;
        double balance = DecimalUtils.roundToMinPrecision(account.income, 6);
        balanceText.setTextColor(getBalanceColor(balance));
        balanceText.setText(FormatUtils.formatCurrency(getApplicationContext(), balance, 2, symbol));
        // balanceTime is stored in seconds, so it is scaled to milliseconds for formatting.
        balanceStartDateText.setText(FormatUtils.formatDateAndTime(getApplicationContext(), account.balanceTime * 1000L));

        // The credit limit and available-credit rows appear only for CREDIT accounts.
        if (account.type != AccountType.CREDIT) {
            limitDivider.setVisibility(View.GONE);
            limitLayout.setVisibility(View.GONE);
            availableLayout.setVisibility(View.GONE);
            availableDivider.setVisibility(View.GONE);
        } else {
            limitDivider.setVisibility(View.VISIBLE);
            limitLayout.setVisibility(View.VISIBLE);
            availableLayout.setVisibility(View.VISIBLE);
            availableDivider.setVisibility(View.VISIBLE);

            limitAmountText.setText(FormatUtils.formatCurrency(getApplicationContext(), account.balanceBase, 2, symbol));
            // A limit of zero or less shows 0 available; otherwise available = limit + balance -
            // outstanding installments. Example: limit 10000, balance -1500 and outstanding 2000
            // give 6500.
            if (account.balanceBase <= 0) {
                availableAmountText.setText(FormatUtils.formatCurrency(getApplicationContext(), 0, 2, symbol));
            } else {
                availableAmountText.setText(FormatUtils.formatCurrency(getApplicationContext(), account.balanceBase + account.income - accountOffset, 2, symbol));
            }
        }
    }

    /**
     * Fills the bill section for CREDIT accounts only. Without a billing day it names last month
     * and shows the hint text in place of the amount.
     */
    private void refreshBill() {
        if (account.type != AccountType.CREDIT) {
            billLayout.setVisibility(View.GONE);
        } else {
            billLayout.setVisibility(View.VISIBLE);
            if (currentBill != null) {
                currentBillNameText.setText(getResources().getString(R.string.account_bills_of,
                        FormatUtils.formatMonthName(getApplicationContext(), currentBill.month)));
                currentBillAmountText.setText(FormatUtils.formatCurrency(getApplicationContext(), currentBill.balance, 2, currency.symbol));
                payAmountText.setText(FormatUtils.formatCurrency(getApplicationContext(), currentBill.remaining, 2, currency.symbol));
            } else {
                currentBillNameText.setText(getResources().getString(R.string.account_bills_of,
                        FormatUtils.formatMonthName(getApplicationContext(), DateUtils.getLastMonth())));
                currentBillAmountText.setText(R.string.account_no_billing_day_hint);
                payAmountText.setText(FormatUtils.formatCurrency(getApplicationContext(), 0.0, 2, currency.symbol));
            }

            // The unsettled amount is the balance minus what is still owed on the last bill.
            // Example: balance -1500 and remaining -1100 give -400 spent since the billing day.
            // Both bills are set together in onDataRefreshed, so currentBill is non-null here.
            if (unsettledBill != null) {
                unsettledAmountText.setText(FormatUtils.formatCurrency(getApplicationContext(),
                        (account.income - currentBill.remaining), 2, currency.symbol));
            } else {
                unsettledAmountText.setText(R.string.account_no_billing_day_hint);
            }

            // Day values of 0 or below mean unset and show the "nothing" text; the picker stores
            // an unset day as -1.
            if (account.sortOrder > 0) {
                billDayText.setText(FormatUtils.formatOrdinalDay(getApplicationContext(), account.sortOrder));
            } else {
                billDayText.setText(R.string.com_nothing);
            }

            if (account.parentId > 0) {
                repaymentDayText.setText(FormatUtils.formatOrdinalDay(getApplicationContext(), account.parentId));
            } else {
                repaymentDayText.setText(R.string.com_nothing);
            }

            // pinned true counts the billing day toward the current month, false toward the
            // following month; both DateUtils bill helpers receive the same flag.
            if (account.pinned) {
                billingDayInText.setText(R.string.time_current_month);
            } else {
                billingDayInText.setText(R.string.time_secondary_month);
            }
        }
    }

    /**
     * Loads at most three recent transactions; the "more" link shows only when the full three came
     * back, since more may exist.
     */
    private void refreshTransactions() {
        List<Transaction> transactions = TransactionDao.listByAccount(getMainDatabase(), accountId, 3);
        transactionAdapter.setData(transactions);
        if (transactions == null || transactions.size() < 3) {
            transDivider.setVisibility(View.GONE);
            transMoreText.setVisibility(View.GONE);
        } else {
            transDivider.setVisibility(View.VISIBLE);
            transMoreText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installments apply only to CREDIT accounts; other types hide the section and skip the query.
     */
    private void refreshInstallments() {
        if (account.type != AccountType.CREDIT) {
            installmentLayout.setVisibility(View.GONE);
            return;
        }
        installmentLayout.setVisibility(View.VISIBLE);

        List<Installment> installments = InstallmentDao.listByAccount(getMainDatabase(), accountId, 3);
        installmentAdapter.setData(installments);
        if (installments == null || installments.size() < 3) {
            installmentDivider.setVisibility(View.GONE);
            installmentMoreText.setVisibility(View.GONE);
        } else {
            installmentDivider.setVisibility(View.VISIBLE);
            installmentMoreText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills name, type, currency and note, with the "nothing" text for an empty note, and syncs
     * both switches.
     */
    private void refreshBasicInfo() {
        if (TextUtils.isEmpty(account.note)) {
            noteText.setText(R.string.com_nothing);
        } else {
            noteText.setText(account.note);
        }
        nameText.setText(account.name);
        typeText.setText(account.type.getName(getApplicationContext()));
        currencyText.setText(currency.getLocalName(getApplicationContext()));

        // The listener is detached before setChecked and attached again afterwards, because
        // setChecked fires the change listener and would otherwise write the same value and
        // refresh again in a loop.
        hideSwitch.setOnCheckedChangeListener(null);
        hideSwitch.setChecked(account.hidden);
        hideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setHidden(isChecked);
                refreshData(true);
            }
        });

        hideAccountSwitch.setOnCheckedChangeListener(null);
        // This switch reflects account.included, and its handler writes the same field through
        // setHideAccount.
        hideAccountSwitch.setChecked(account.included);
        hideAccountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setHideAccount(isChecked);
                refreshData(true);
                if (isChecked) {
                    showProgressDialog(R.string.account_hidden_account_note);
                }
            }
        });
    }

    /**
     * Builds one bar per month. The range comes from the account book's starting year and month,
     * the month end is the cutoff for future points, and computeBalanceSeries returns a DateCycle
     * holding the balance at each timestamp, measured from the account's balance time in
     * milliseconds. An empty or null series leaves the previous chart in place.
     */
    private void refreshMonthTrend() {
        AccountBook accountBook = getAccountBook();
        int year = accountBook.getYearStart();
        int month = accountBook.getMonthStart();
        int yearOfYearMonth = DateUtils.getYearOfMonthDay(year, month);
        long minTime = DateUtils.getMonthDayStartMillis(yearOfYearMonth, year, month);
        long maxTime = DateUtils.getEndMillisOfMonthDay(yearOfYearMonth, year, month);
        long nowTime = DateUtils.getDayOfMonthEndMillis(month);

        List<Long> dates = DateUtils.getMonthTimestampsOnDay(minTime, maxTime, month);
        List<DateCycle> periods = AccountDao.computeBalanceSeries(getMainDatabase(), accountId, minTime,
                dates, ((long) account.balanceTime) * 1000L, -1);
        if (periods == null || periods.isEmpty()) {
            return;
        }

        LineChartView.BarSet barSet = new LineChartView.BarSet();
        for (int i = 0; i < periods.size(); i++) {
            DateCycle period = periods.get(i);
            double value = period.balance;
            // Debt-type balances are negated so that a growing debt plots upward; the y formatter
            // negates them back for the labels.
            if (account.type == AccountType.CREDIT || account.type == AccountType.PAYABLE) {
                value = -value;
            }
            // The label is period.month plus one, so a month value of 0 is labeled "1".
            String label = (period.month + 1) + "";
            int color = getTrendColor(period.balance);
            // Points after the cutoff get color 0, a fully transparent ARGB value, so future
            // periods are drawn invisibly.
            if (period.date > nowTime) {
                color = 0;
            }
            barSet.add(new LineChartView.Bar(label, value, color, color, period));
        }

        trendChart.setBarSet(barSet);
        trendChart.invalidate();
    }

    /**
     * Builds one bar per day across the current month, measured the same way as the month trend
     * but with the end of today as the cutoff for future points.
     */
    private void refreshDayTrend() {
        AccountBook accountBook = getAccountBook();
        int month = accountBook.getMonthStart();
        long minTime = DateUtils.getDayOfMonthMillis(month);
        long maxTime = DateUtils.getDayOfMonthEndMillis(month);
        long nowTime = DateUtils.getEndOfToday();
        List<Long> dates = DateUtils.getDayTimestamps(minTime, maxTime);

        List<DateCycle> periods = AccountDao.computeBalanceSeries(getMainDatabase(), accountId, minTime,
                dates, ((long) account.balanceTime) * 1000L, -1);
        if (periods == null || periods.isEmpty()) {
            return;
        }

        LineChartView.BarSet barSet = new LineChartView.BarSet();
        for (int i = 0; i < periods.size(); i++) {
            DateCycle period = periods.get(i);
            double value = period.balance;
            if (account.type == AccountType.CREDIT || account.type == AccountType.PAYABLE) {
                value = -value;
            }
            // Only even-indexed days carry a label to avoid crowding: index 0, 2 and 4 show their
            // day numbers and 1, 3 and 5 show nothing.
            String label = i % 2 == 0 ? period.day + "" : "";
            int color = getTrendColor(period.balance);
            if (period.date > nowTime) {
                color = 0;
            }
            barSet.add(new LineChartView.Bar(label, value, color, color, period));
        }

        trendChart.setBarSet(barSet);
        trendChart.invalidate();
    }

    /**
     * The dialog is built once and reused. Confirming does not remove any rows: it marks the
     * account INVISIBLE through hideAccount, refreshes and closes this screen.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog2(this);
            deleteDialog.setMessage(getString(R.string.account_delete_account_hint));
            deleteDialog.setCancelText(getString(R.string.app_cancel));
            deleteDialog.setDoneButton(getString(R.string.app_delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                    hideAccount(account.id);
                    refreshData(true);
                    finish();
                }
            });
        }
        deleteDialog.show();
    }

    /**
     * The color depends only on the account type, red for CREDIT and PAYABLE and green for the
     * others; the value argument is not read.
     */
    private int getTrendColor(double value) {
        if (account.type == AccountType.CREDIT || account.type == AccountType.PAYABLE) {
            return getResources().getColor(R.color.red);
        }

        return getResources().getColor(R.color.green);
    }

    /**
     * Each call dismisses any earlier dialog and builds a new one, preset to the current balance.
     * The checkbox chooses between recording the difference as a transaction and setting a new
     * starting balance.
     */
    private void showBalanceCorrectionDialog() {
        if (amountCheckedDialog != null) {
            amountCheckedDialog.dismiss();
        }
        amountCheckedDialog = new AmountCheckedDialog(this);

        amountCheckedDialog.setTitle(R.string.account_balance_correction);
        amountCheckedDialog.setTrueLabel(R.string.account_make_difference_in_balance);
        amountCheckedDialog.setFalseLabel(R.string.account_make_init_in_balance);
        amountCheckedDialog.setEmptyHintRes(R.string.account_input_balance_hint);

        amountCheckedDialog.setAmount(account.income);
        amountCheckedDialog.setOnAmountListener(new AmountCheckedDialog.OnCheckedAmountListener() {
            @Override
            public void onAmountChecked(double amount, boolean checked) {
                updateBalance(amount, checked);
                showToast(R.string.account_balance_correction_success);
                refreshData(true);
            }
        });

        amountCheckedDialog.show();
    }

    /**
     * Zero counts as non-negative and is shown in green.
     */
    private int getBalanceColor(double balance) {
        if (balance >= 0) {
            return getResources().getColor(R.color.green);
        } else {
            return getResources().getColor(R.color.red_light);
        }
    }

    /**
     * With the box checked and a non-zero difference, a correcting transaction is inserted.
     * Otherwise, including a zero difference, the typed amount becomes account.balance with
     * balanceTime set to now. Example: balance 100 and input 150 in difference mode give an income
     * of 50.
     */
    private void updateBalance(double amount, boolean isDiffToTxn) {
        if (account == null) {
            return;
        }

        double balanceDiff = amount - account.income;
        if (isDiffToTxn && balanceDiff != 0) { //记为差额流水，那就需要计算差额
            recordBalanceDifference(balanceDiff, account.id);
        } else {
            account.balance = amount;
            account.balanceTime = (int) (System.currentTimeMillis() / 1000L);
            account.updateTime = account.balanceTime;
            AccountDao.updateAccount(getMainDatabase(), account);
        }
    }

    /**
     * Positive differences become INCOME with the INCOME_MISSING subtype, and zero or negative
     * ones become EXPENSE with EXPENSE_MISSING. The subtype's own category is preferred, with
     * getOrCreateBill by the subtype's name as the fallback.
     */
    public void recordBalanceDifference(double difference, long accountId) {
        TransactionType type;
        TransactionSubtype subtype;
        if (difference > 0) {
            type = TransactionType.INCOME;
            subtype = TransactionSubtype.INCOME_MISSING;
        } else {
            type = TransactionType.EXPENSE;
            subtype = TransactionSubtype.EXPENSE_MISSING;
        }

        Category2 category = subtype.getCategory(getApplicationContext(), getMainDatabase());
        if (category != null) {
            saveDifferenceTransaction(difference, subtype, category.categoryId, accountId);
            return;
        }

        // getOrCreateBill yields a category only when it inserts one or makes a hidden one
        // visible; on null this method returns without saving anything.
        category = getOrCreateBill(type, -1, subtype.getName(getApplicationContext()));
        if (category == null) {
            return;
        }

        saveDifferenceTransaction(difference, subtype, category.categoryId, accountId);
    }

    /**
     * Inserts the correcting transaction dated now, in the account's currency with an account rate
     * of 1. The signed difference is stored as the amount, and the type follows its sign. Location
     * fields get -1 and the address null.
     */
    private void saveDifferenceTransaction(double difference, TransactionSubtype subtype, long billCategoryId, long accountId) {
        Transaction transaction = new Transaction();
        transaction.id = TransactionDao.newId(getMainDatabase());
        transaction.amount = difference;
        transaction.currencyCode = account.currencyCode;
        transaction.baseCurrencyCode = getAccountBookCurrencyCode();
        if (accountHelper != null) {
            // The base rate converts the account currency into the account book's currency; -1 is
            // stored when no rate table was loaded.
            transaction.baseRate = accountHelper.convert(account.currencyCode, getAccountBookCurrencyCode());
        } else {
            transaction.baseRate = -1;
        }
        transaction.type = difference > 0 ? TransactionType.INCOME : TransactionType.EXPENSE;
        transaction.subtype = subtype;
        transaction.categoryId = billCategoryId;
        transaction.accountId = accountId;
        transaction.accountCurrencyCode = account.currencyCode;
        transaction.accountRate = 1.0;
        transaction.note = getResources().getString(R.string.account_difference_note);
        transaction.datePosted = (int) (System.currentTimeMillis() / 1000L);
        transaction.createTime = transaction.datePosted;
        transaction.latitude = -1;
        transaction.longitude = -1;
        transaction.address = null;
        TransactionDao.insert(getMainDatabase(), transaction);
    }

    // Returns null when a visible category with this name already exists
    private Category2 getOrCreateBill(TransactionType type, long parentId, String name) {
        // With a parent id above 0 the lookup and the new order are taken among that parent's
        // children; otherwise among top-level categories.
        Category2 category;
        if (parentId > 0) {
            category = CategoryDao.findByTypeParentName(getMainDatabase(), type, parentId, name);
        } else {
            category = CategoryDao.findByTypeAndName(getMainDatabase(), type, name);
        }
        if (category == null) {
            int order;
            if (parentId > 0) {
                order = CategoryDao.maxChildOrder(getMainDatabase(), parentId);
            } else {
                order = CategoryDao.maxTopLevelOrder(getMainDatabase());
            }
            // A new category gets a generated unique id and the current maximum order value from
            // the matching level.
            category = new Category2(CategoryDao.generateUniqueId(getMainDatabase()), name, type, order, parentId);
            CategoryDao.insert(getMainDatabase(), category);
            return category;
        }
        // A hidden category with the name is made visible again and its update time set to now.
        if (category.visibility.equals(Visibility.INVISIBLE)) {
            category.visibility = Visibility.VISIBLE;
            category.updateTime = (int) (System.currentTimeMillis() / 1000L);
            CategoryDao.update(getMainDatabase(), category);
            return category;
        }

        return null;
    }

    /**
     * Marks the account INVISIBLE instead of deleting it, so its transactions stay in the
     * database.
     */
    private void hideAccount(long accountId) {
        AccountDao.updateVisibility(getMainDatabase(), accountId, Visibility.INVISIBLE);
    }

    public long getAccountId() {
        return accountId;
    }

    /**
     * Saved state takes precedence over the launching intent; a missing id falls back to 0, which
     * matches no account, and onDataRefreshed then shows the not-exists toast.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getLong("id", 0);
            isTrendMonth = savedInstanceState.getBoolean("isTrendMonth", false);
        } else {
            Intent intent = getIntent();
            accountId = intent.getLongExtra("id", 0);
        }
    }

    /**
     * Asks for confirmation before writing the new currency code. Only the code changes here; no
     * stored amount is converted.
     */
    private void showCurrencyChangeDialog(final Currency currency) {
        if (currencyDialog != null) {
            currencyDialog.dismiss();
        }
        currencyDialog = new ConfirmDialog(this);
        currencyDialog.setTitle(R.string.app_reminder);
        currencyDialog.setMessage(getResources().getString(R.string.account_update_currency_alert, currency.getLocalName(getApplicationContext())));
        currencyDialog.setDoneButton(R.string.account_change_currency, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                currencyDialog.dismiss();
                setCurrency(currency.code);
                refreshData(true);
            }
        });
        currencyDialog.show();
    }

    private void setAccountType(AccountType type) {
        if (account == null) {
            return;
        }
        account.type = type;
        account.updateTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.updateAccount(getMainDatabase(), account);
    }

    /**
     * A zero limit leaves the input empty so that its hint shows; a negative entry is rejected
     * with that hint as a toast, and zero itself is accepted.
     */
    private void showCreditLimitDialog() {
        if (creditLimitDialog != null) {
            creditLimitDialog.dismiss();
        }
        creditLimitDialog = new AmountDialog(this);
        creditLimitDialog.setTitle(R.string.account_credit_limit);
        creditLimitDialog.setEmptyHintRes(R.string.account_credit_limit_hint);
        if (account.balanceBase != 0) {
            creditLimitDialog.setAmount(DecimalUtils.roundToMinPrecision(account.balanceBase, 6));
        }
        creditLimitDialog.setOnAmountListener(new AmountDialog.OnAmountListener() {
            @Override
            public void onAmount(double amount) {
                if (amount < 0) {
                    showToast(R.string.account_credit_limit_hint);
                    return;
                }
                setCreditLimit(amount);
                showToast(R.string.app_updated);
                refreshData(true);
            }
        });
        creditLimitDialog.show();
    }

    /**
     * Second step of changing the balance time: picks the date, keeping the hour and minute of the
     * current balance time, then passes the combined millis to showTimeDialog.
     */
    private void showBalanceDateDialog() {
        if (balanceDateDialog != null) {
            balanceDateDialog.dismiss();
        }
        balanceDateDialog = new DatePickerDialog(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(account.balanceTime * 1000L);
        balanceDateDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        balanceDateDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int month, int dayOfMonth) {
                balanceDateDialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(account.balanceTime * 1000L);
                // Calendar.set with year, month and day leaves the time of day untouched, so the
                // old hour, minute and second carry over until the time picker replaces hour and
                // minute.
                calendar.set(year, month, dayOfMonth);
                showTimeDialog(calendar.getTimeInMillis());
            }
        });
        balanceDateDialog.show();
    }

    /**
     * First step of changing the balance time: a confirmation explains the effect, then the date
     * picker and the time picker follow in turn.
     */
    private void showBalanceUpdateDateDialog() {
        if (balanceUpdateDateDialog != null) {
            balanceUpdateDateDialog.dismiss();
        }
        balanceUpdateDateDialog = new ConfirmDialog(this);
        balanceUpdateDateDialog.setTitle(R.string.account_balance_update_date);
        balanceUpdateDateDialog.setMessage(getResources().getString(R.string.account_balance_time_update_note));
        balanceUpdateDateDialog.setDoneButton(R.string.com_ok, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                balanceUpdateDateDialog.dismiss();
                showBalanceDateDialog();
            }
        });
        balanceUpdateDateDialog.show();
    }

    private void showNameDialog() {
        if (nameDialog != null) {
            nameDialog.dismiss();
        }
        nameDialog = new EditDialog(this);
        nameDialog.setTitle(R.string.account_detail_enter_name_value);
        // Names are limited to 32 characters, and an empty result is rejected with a toast, so a
        // name is never blank.
        nameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        String name = nameText.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            nameDialog.setText(name);
            // Places the cursor at the end of the prefilled name.
            nameDialog.setCursorPosition(nameText.getText().length());
        }
        nameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameDialog.dismiss();
                String name = nameDialog.getText();
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.account_detail_name_not_null);
                } else {
                    setName(name);
                    refreshData(true);
                }
            }
        });
        nameDialog.show();
    }

    private void showTypeDialog() {
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        // A new dialog is built on each open; choosing a type writes it at once and refreshes,
        // which can show or hide the credit sections.
        typeDialog = new AccountTypeDialog(this);
        typeDialog.setListener(new AccountTypeDialog.OnTypeSelectListener() {
            @Override
            public void onTypeSelected(AccountType type) {
                setAccountType(type);
                refreshData(true);
            }
        });
        typeDialog.setCanceledOnTouchOutside(true);

        typeDialog.show();
    }

    /**
     * Two fixed choices write pinned as true for the current month or false for the following
     * month.
     */
    private void showBillingDayInDialog() {
        if (billingDayInDialog != null) {
            billingDayInDialog.dismiss();
        }
        billingDayInDialog = new ListDialog2(this);
        billingDayInDialog.setCanceledOnTouchOutside(true);
        billingDayInDialog.setTitle(R.string.account_billing_day_included_in);
        billingDayInDialog.addItem(getString(R.string.time_current_month), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                setBillingDayIncluded(true);
                refreshData(true);
            }
        });
        billingDayInDialog.addItem(getString(R.string.time_secondary_month), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                setBillingDayIncluded(false);
                refreshData(true);
            }
        });
        billingDayInDialog.show();
    }

    private void showNotesDialog() {
        if (notesDialog != null) {
            notesDialog.dismiss();
        }
        notesDialog = new EditDialog(this);
        notesDialog.setTitle(R.string.app_notes);
        // Notes are capped at 256 characters; unlike the name, an empty note is saved as is and
        // later shown as the "nothing" text.
        notesDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        if (!TextUtils.isEmpty(account.note)) {
            ViewUtils.setTextAndSelectEnd(notesDialog.getEditText(), account.note);
        }
        notesDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesDialog.dismiss();
                account.note = notesDialog.getText();
                account.updateTime = (int) (System.currentTimeMillis() / 1000L);
                AccountDao.updateAccount(getMainDatabase(), account);
                refreshData(true);
            }
        });
        notesDialog.show();
    }

    /**
     * Last step of changing the balance time: hour and minute from the picker replace those in the
     * given date, and the result is converted to seconds. Example: 1,700,000,000,000 ms becomes
     * 1,700,000,000. That value is passed to setBillingDay, which stores it in balanceTime.
     */
    private void showTimeDialog(final long date) {
        if (timeDialog != null) {
            timeDialog.dismiss();
        }
        timeDialog = new TimePickerDialog(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        timeDialog.setTime(true, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        timeDialog.setListener(new TimePickerDialog.TimeSelectListener() {
            @Override
            public void onTimeSelected(TimePicker view, int hourOfDay, int minute) {
                timeDialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date);
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // The cast to int holds Unix seconds as long as they fit in a signed 32-bit value,
                // matching the int balanceTime field.
                int timeInSeconds = (int) (calendar.getTimeInMillis() / 1000L);
                setBillingDay(timeInSeconds);
                refreshData(true);
            }
        });
        timeDialog.show();
    }

    /**
     * Stores the credit limit in balanceBase and stamps updateTime with the current Unix seconds.
     */
    private void setCreditLimit(double amount) {
        if (account == null) {
            return;
        }
        account.balanceBase = amount;
        account.updateTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.updateAccount(getMainDatabase(), account);
    }

    /**
     * Writes its argument into balanceTime, the time that both the shown balance date and the
     * trend series start from.
     */
    private void setBillingDay(int balanceDate) {
        if (account == null) {
            return;
        }
        account.balanceTime = balanceDate;
        account.updateTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.updateAccount(getMainDatabase(), account);
    }

    /**
     * Offers the day options from FormatUtils, where the list index is the day value. Index 0 is
     * stored as -1 so it reads as unset: the refresh checks require a value above 0 before showing
     * a day or computing bills. Example: picking index 15 stores 15.
     */
    private void showBillingDayPicker(final int whichDay) {
        if (billingDayDialog != null) {
            billingDayDialog.dismiss();
        }
        billingDayDialog = new ListDialog2(this);
        if (whichDay == 1) {
            billingDayDialog.setTitle(R.string.app_billing_day);
        } else if (whichDay == 2) {
            billingDayDialog.setTitle(R.string.app_repayment_day);
        }
        final String[] days = FormatUtils.formatDayOptions(getApplicationContext());
        for (int i = 0; i < days.length; i++) {
            final int day = i;
            billingDayDialog.addItem(days[i], new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int sortOrder = day;
                    if (sortOrder <= 0) {
                        sortOrder = -1;
                    }
                    // whichDay 1 writes the billing day into sortOrder and 2 writes the repayment
                    // day into parentId; other values change nothing but still save.
                    if (whichDay == 1) {
                        account.sortOrder = sortOrder;
                    } else if (whichDay == 2) {
                        account.parentId = sortOrder;
                    }
                    account.updateTime = (int) (System.currentTimeMillis() / 1000L);
                    AccountDao.updateAccount(getMainDatabase(), account);
                    refreshData(true);
                }
            });
        }

        billingDayDialog.setCancelable(true);
        billingDayDialog.setCanceledOnTouchOutside(true);
        billingDayDialog.show();
    }

    private void setName(String name) {
        if (account == null) {
            return;
        }
        account.name = name;
        account.updateTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.updateAccount(getMainDatabase(), account);
    }

    private void setCurrency(String currencyCode) {
        if (account == null) {
            return;
        }
        account.currencyCode = currencyCode;
        account.updateTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.updateAccount(getMainDatabase(), account);
    }

    private void setHidden(boolean hidden) {
        if (account == null) {
            return;
        }
        account.hidden = hidden;
        account.updateTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.updateAccount(getMainDatabase(), account);
    }

    /**
     * Despite the parameter name, this writes account.included, the flag bound to the hide-account
     * switch.
     */
    private void setHideAccount(boolean included) {
        if (account == null) {
            return;
        }
        account.included = included;
        account.updateTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.updateAccount(getMainDatabase(), account);
    }

    private void setBillingDayIncluded(boolean included) {
        if (account == null) {
            return;
        }
        account.pinned = included;
        account.updateTime = (int) (System.currentTimeMillis() / 1000L);
        AccountDao.updateAccount(getMainDatabase(), account);
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        account = AccountDao.findById(getMainDatabase(), accountId);
        if (account == null) {
            showToast(R.string.account_not_exists);
            return;
        }
        currency = Currencies.getCurrency(getApplicationContext(), account.currencyCode);
        if (account.type == AccountType.CREDIT && account.sortOrder > 0) {
            // The closed bill covers the previous billing period, whose bounds come from the
            // billing day and the pinned flag.
            long currentBillTime = DateUtils.getPreviousMonthDayStart(account.sortOrder, account.pinned);
            currentBill = AccountDao.computeBalanceAt(getMainDatabase(), accountId, currentBillTime,
                    DateUtils.getPreviousMonthDayEnd(account.sortOrder, account.pinned), -1, -1);

            // The unsettled period runs from just after the billing day to the end of today, again
            // bounded by DateUtils from the billing day and pinned.
            long unsettledBillTime = DateUtils.getMillisAfterDay(account.sortOrder, account.pinned);
            unsettledBill = AccountDao.computeBalanceAt(getMainDatabase(), accountId, unsettledBillTime,
                    DateUtils.getEndOfTodayIfPositive(account.sortOrder, account.pinned), -1, -1);

            // What is still owed on the closed bill equals the balance minus the activity since
            // the billing day, clamped to zero or below. Example: balance -1500 and unsettled
            // budget -400 give -1100; a positive result, meaning nothing is owed, becomes 0.
            currentBill.remaining = account.income - unsettledBill.budget;
            if (currentBill.remaining > 0) {
                currentBill.remaining = 0.0;
            }
        } else {
            // Clearing both bills makes the bill handlers show the no-billing-day hint.
            currentBill = null;
            unsettledBill = null;
        }
        accountOffset = InstallmentPeriodDao.sumOutstanding(getMainDatabase(), accountId);
        refreshViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the currency chooser opened with code 100, taking the first currency from
        // the "currencies" list and asking for confirmation before applying it.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            @SuppressWarnings("unchecked") ArrayList<Currency> currencies = (ArrayList<Currency>) data.getSerializableExtra("currencies");
            if (currencies != null && !currencies.isEmpty()) {
                showCurrencyChangeDialog(currencies.get(0));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews resolves every view by id.
        setContentView(R.layout.account_detail);
        try {
            // Loading the rates can fail with IOException; the trace is printed and the screen
            // continues without rates.
            accountHelper = ExchangeRates.load(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        restoreState(savedInstanceState);
        initViews();
    }

    /**
     * Dismisses the stored dialogs before the activity goes away, so that no shown window stays
     * attached to a finished activity.
     */
    @Override
    protected void onDestroy() {
        if (amountCheckedDialog != null) {
            amountCheckedDialog.dismiss();
        }
        if (creditLimitDialog != null) {
            creditLimitDialog.dismiss();
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        if (nameDialog != null) {
            nameDialog.dismiss();
        }
        if (currencyDialog != null) {
            currencyDialog.dismiss();
        }
        if (balanceDateDialog != null) {
            balanceDateDialog.dismiss();
        }
        if (timeDialog != null) {
            timeDialog.dismiss();
        }
        if (billingDayDialog != null) {
            billingDayDialog.dismiss();
        }
        if (notesDialog != null) {
            notesDialog.dismiss();
        }
        if (balanceUpdateDateDialog != null) {
            balanceUpdateDateDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Saves the id and the trend mode under the keys that restoreState reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("id", accountId);
        outState.putBoolean("isTrendMonth", isTrendMonth);
    }

    /**
     * Feeds the recent-transaction list. setData copies the given items into its own list and
     * treats null as empty.
     */
    private class TransactionAdapter extends BaseAdapter {
        private List<Transaction> transactions = new ArrayList<>();

        public void setData(List<Transaction> transactions) {
            this.transactions.clear();
            if (transactions != null && !transactions.isEmpty()) {
                this.transactions.addAll(transactions);
            }
            notifyDataSetChanged();
        }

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
            // Each row is inflated anew rather than recycled from convertView.
            View itemView = LayoutInflater.from(AccountDetailActivity.this).
                    inflate(R.layout.main_home_transaction_item, null);

            final Transaction transaction = transactions.get(position);

            TextView merchantText = (TextView) itemView.findViewById(R.id.merchant_tv);
            TextView amountText = (TextView) itemView.findViewById(R.id.amount_tv);
            TextView categoryText = (TextView) itemView.findViewById(R.id.category_tv);
            TextView timeText = (TextView) itemView.findViewById(R.id.time_tv);
            ImageView imageIcon = (ImageView) itemView.findViewById(R.id.image_iv);
            imageIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

            // One query per row decides whether the attachment icon shows.
            boolean hasFiles = AttachFileDao.hasTransactionFiles(getMainDatabase(), transaction.id);
            imageIcon.setVisibility(hasFiles ? View.VISIBLE : View.GONE);

            // Each amount is formatted with its transaction's own currency symbol, not the
            // account's.
            Currency currency = Currencies.getCurrency(getApplicationContext(), transaction.currencyCode);
            amountText.setText(FormatUtils.formatCurrency(getApplicationContext(), transaction.amount, 2, currency.symbol));
            timeText.setText(FormatUtils.formatRelativeDayOrDate(getApplicationContext(), transaction.datePosted * 1000L));

            amountText.setTextColor(transaction.getColor(AccountDetailActivity.this));
            merchantText.setText(transaction.getCategoryName(getApplicationContext()));
            categoryText.setText(transaction.getName(getApplicationContext()));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row opens that transaction for editing.
                    ActivityNavigator.openEditTransaction(AccountDetailActivity.this, transaction.id);
                }
            });
            return itemView;
        }
    }

    /**
     * Feeds the installment list, reusing convertView when one is passed in. Summaries are
     * formatted with the account's currency symbol.
     */
    private class InstallmentAdapter extends BaseAdapter {
        private List<Installment> installments = new ArrayList<>();

        public void setData(List<Installment> installments) {
            this.installments.clear();
            if (installments != null && !installments.isEmpty()) {
                this.installments.addAll(installments);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return installments.size();
        }

        @Override
        public Object getItem(int position) {
            return installments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = LayoutInflater.from(AccountDetailActivity.this)
                        .inflate(R.layout.installment_list_item_no_icon, null);
            }

            TextView nameText = (TextView) itemView.findViewById(R.id.name_tv);
            TextView stepText = (TextView) itemView.findViewById(R.id.progress_tv);
            TextView dateText = (TextView) itemView.findViewById(R.id.date_tv);
            TextView stateText = (TextView) itemView.findViewById(R.id.state_tv);

            final Installment installment = installments.get(position);
            String summary = installment.formatSummary(getApplicationContext(), currency.symbol);
            nameText.setText(summary);
            // Progress is shown as startPeriod over periodCount, for example "3/12".
            stepText.setText(installment.startPeriod + "/" + installment.periodCount);
            String date = FormatUtils.formatDateWithLocale(getApplicationContext(), installment.startTime);
            dateText.setText(date);
            // Rows with enabled or prepaid set are drawn in the disabled color, with state text
            // "stopped" when enabled is set and "finished" otherwise; all other rows show
            // "ongoing".
            if (installment.enabled || installment.prepaid) {
                stateText.setText(installment.enabled ? R.string.installment_stopped : R.string.com_finished);
                nameText.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
                stepText.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
            } else {
                stateText.setText(R.string.com_ongoing);
                nameText.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                stepText.setTextColor(getResources().getColor(R.color.skin_content_foreground));
            }

            itemView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Tapping a row opens that installment's detail screen by id.
                    ActivityNavigator.openInstallmentDetail(AccountDetailActivity.this, installment.id);
                }
            });

            return itemView;
        }
    }
}
