/*
 * Builds an Installment for a credit account through a form of tappable rows, each opening a
 * dialog that writes one field of the shared installment object. Every change then calls
 * refreshAll, which redraws the values and the derived hint texts from the installment's rounding
 * and average helpers. The preview button checks the input, assigns an id and creation seconds,
 * and opens the preview screen with the installment. The installment is saved in and restored from
 * the instance-state bundle under the key "in". An EventBus listener on "installment.add.finish"
 * closes this screen; it is registered in onCreate and removed in onDestroy.
 */
package bravevex.lonicera.activity.installment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.Calendar;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.AccountSelectDialog;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.InstallmentDao;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.DatePickerDialog;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 添加账单分期
 */
public class AddInstallmentActivity extends TitleActivity {

    /**
     * Each dialog field holds the last instance shown; its show method dismisses that instance
     * before creating a new one, so at most one of each kind is open.
     */
    private AmountDialog amountDialog;

    private ListDialog2 periodDialog;

    private DatePickerDialog dateDialog;

    private AccountSelectDialog accountDialog;

    private AmountDialog chargeDialog;
    private ListDialog2 chargeMethodDialog;
    private ListDialog2 remainderDialog;
    private ListDialog2 roundingDialog;

    //账单
    private LinearLayout accountLayout;
    private TextView accountText;
    private View accountDivider;

    //分期金额
    private LinearLayout principalLayout;
    private TextView principalText;
    private TextView principalHintText;

    //分期期数
    private LinearLayout periodLayout;
    private TextView periodText;

    //起始日期
    private LinearLayout dateLayout;
    private TextView dateText;

    //手续费总额
    private LinearLayout chargeLayout;
    private TextView chargeText;
    private TextView chargeHintText;

    //手续费收取方式
    private LinearLayout chargeMethodLayout;
    private TextView chargeMethodText;

    //零头分摊
    private LinearLayout remainderLayout;
    private TextView remainderText;
    private TextView remainderHintText;

    //四舍五入精度
    private LinearLayout roundingLayout;
    private TextView roundingText;

    /**
     * The single mutable model every dialog writes to and every refresh reads from;
     * onSaveInstanceState and restoreState keep it across recreation.
     */
    private Installment installment;

    /**
     * Used for every currency symbol shown on the form. It is set from the selected account's
     * currency code, or from the account book's code when no account is loaded, and it must be
     * non-null before any refresh runs.
     */
    private Currency currency;

    /**
     * True when the launching intent carried a positive accountId; initViews then hides the
     * account row so the preset account cannot be changed.
     */
    private boolean accountPreset = false;

    /**
     * A null value means no listener is registered; the register and unregister methods use this
     * to avoid registering twice or removing one twice.
     */
    private EventListener finishListener;

    private void registerFinishListener() {
        if (finishListener != null) {
            return;
        }
        finishListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Any event on this key finishes the activity, whatever the event's contents.
                finish();
            }
        };
        EventBus.getInstance().register("installment.add.finish", finishListener);
    }

    private void unregisterFinishListener() {
        if (finishListener != null) {
            EventBus.getInstance().unregister("installment.add.finish", finishListener);
            finishListener = null;
        }
    }

    private void initViews() {
        setTitle(R.string.installment_add);
        setMoreEnabled(false);

        accountLayout = (LinearLayout) findViewById(R.id.account_ll);
        accountText = (TextView) findViewById(R.id.account_tv);
        accountDivider = findViewById(R.id.account_divider);
        accountLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showAccountDialog();
            }

        });

        principalLayout = (LinearLayout) findViewById(R.id.total_principal_ll);
        principalText = (TextView) findViewById(R.id.total_principal_tv);
        principalLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showPrincipalDialog();
            }

        });

        periodLayout = (LinearLayout) findViewById(R.id.period_ll);
        periodText = (TextView) findViewById(R.id.period_tv);
        periodLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showPeriodDialog();
            }

        });

        dateLayout = (LinearLayout) findViewById(R.id.date_ll);
        dateText = (TextView) findViewById(R.id.date_tv);
        dateLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showDateDialog();
            }

        });

        principalHintText = (TextView) findViewById(R.id.principal_hint_tv);

        chargeLayout = (LinearLayout) findViewById(R.id.total_charge_ll);
        chargeText = (TextView) findViewById(R.id.total_charge_tv);
        chargeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showChargeDialog();
            }
        });

        chargeMethodLayout = (LinearLayout) findViewById(R.id.charge_method_ll);
        chargeMethodText = (TextView) findViewById(R.id.charge_method_tv);
        chargeMethodLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showChargeMethodDialog();
            }
        });

        chargeHintText = (TextView) findViewById(R.id.charge_hint_tv);


        remainderLayout = (LinearLayout) findViewById(R.id.remainder_ll);
        remainderText = (TextView) findViewById(R.id.remainder_tv);
        remainderLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showRemainderDialog();
            }
        });

        roundingLayout = (LinearLayout) findViewById(R.id.rounding_ll);
        roundingText = (TextView) findViewById(R.id.rounding_tv);
        roundingLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showRoundingDialog();
            }
        });


        remainderHintText = (TextView) findViewById(R.id.remainder_hint_tv);

        Button previewButton = (Button) findViewById(R.id.preview_btn);
        previewButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Invalid input only shows a toast and stops, so no id is taken from
                // InstallmentDao and the preview is not opened.
                if (!isInputValid()) {
                    return;
                }

                // The id comes from InstallmentDao.nextId on each successful tap, so it is
                // assigned before the installment is saved and before the preview is opened.
                installment.id = InstallmentDao.nextId(getMainDatabase());
                // Integer division truncates the milliseconds, so a createTime of 12,345 ms gives
                // 12 seconds.
                installment.createTimeSec = (int) (installment.createTime / 1000);

                ActivityNavigator.openInstallmentPreview(AddInstallmentActivity.this, installment);
            }
        });

        // Hiding both the row and its divider leaves no gap in the layout where the account row
        // was.
        if (accountPreset) {
            accountLayout.setVisibility(View.GONE);
            accountDivider.setVisibility(View.GONE);
        }

        ImageView dateHelpImage = (ImageView) findViewById(R.id.date_help_iv);
        dateHelpImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));

        ImageView remainderHelpImage = (ImageView) findViewById(R.id.remainder_help_iv);
        remainderHelpImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));

        ImageView roundingHelpImage = (ImageView) findViewById(R.id.rounding_help_iv);
        roundingHelpImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));

        dateHelpImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showTitledProgressDialog(R.string.installment_first_period_date, R.string.installment_date_help);
            }
        });

        remainderHelpImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showTitledProgressDialog(R.string.installment_remainder_collect, R.string.installment_remainder_help);
            }
        });

        roundingHelpImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showTitledProgressDialog(R.string.installment_rounding_precision, R.string.installment_rounding_help);
            }
        });

    }

    private boolean isInputValid() {
        // Zero and negative ids both count as unset, which covers the -1 that restoreState copies
        // in when the intent has no accountId.
        if (installment.accountId <= 0) {
            showToast(R.string.installment_please_select_credit_card_account);
            return false;
        }

        // The principal dialog rejects zero and stores absolute values, so this mainly catches a
        // principal that was never entered.
        if (installment.principal <= 0) {
            showToast(R.string.installment_amount_input_hint);
            return false;
        }

        return true;
    }

    /**
     * Each handler calls this after changing any one field, because the principal, charge and
     * remainder hints all read shared fields such as chargeTiming.
     */
    private void refreshAll() {
        refreshPrincipal();
        refreshCharge();
        refreshRemainder();
    }

    private void refreshPrincipal() {
        if (installment.bill == null) {
            accountText.setText(null);
        } else {
            accountText.setText(installment.bill.name);
        }

        // A non-positive principal shows an empty text rather than a formatted zero, so the row's
        // empty state stays visible.
        principalText.setText(installment.principal <= 0 ? null :
                FormatUtils.formatCurrency(getApplicationContext(), installment.principal, 2, currency.symbol));
        periodText.setText(getString(R.string.installment_number_of_period, installment.periodCount));
        dateText.setText(FormatUtils.formatDateWithLocale(getApplicationContext(), installment.startTime));

        double rounded = installment.getRoundedInterest();
        String totalText = FormatUtils.formatCurrency(getApplicationContext(),
                installment.getRoundedPrincipal() + rounded,
                2, currency.symbol);
        // When getRoundedInterest() is exactly 0, only the rounded principal is shown. Otherwise
        // the hint also names the chosen remainder timing and the sum of the rounded principal and
        // that value.
        if (rounded == 0) {
            principalHintText.setText(getString(R.string.installment_principal_hint,
                    FormatUtils.formatCurrency(getApplicationContext(), installment.getRoundedPrincipal(), 2, currency.symbol)));
        } else {
            principalHintText.setText(getString(R.string.installment_principal_adjust_hint,
                    FormatUtils.formatCurrency(getApplicationContext(), installment.getRoundedPrincipal(), 2, currency.symbol),
                    installment.chargeTiming.getLabel(getApplicationContext()),
                    totalText));
        }

    }

    private void refreshCharge() {
        chargeText.setText(installment.serviceCharge <= 0 ? null :
                FormatUtils.formatCurrency(getApplicationContext(), installment.serviceCharge, 2, currency.symbol));
        chargeMethodText.setText(installment.collectMode.getLabel(getApplicationContext()));

        String totalText = FormatUtils.formatCurrency(getApplicationContext(), installment.serviceCharge, 2, currency.symbol);
        String firstRoundedText = FormatUtils.formatCurrency(getApplicationContext(), installment.getRoundedServiceCharge(), 2, currency.symbol);
        // In AVERAGE mode, a zero from getAverageServiceCharge() selects the plain hint with the
        // rounded charge. A nonzero value selects the adjusted hint, which shows the rounded
        // charge, the timing label and their sum.
        double restCharge = installment.getAverageServiceCharge();
        String allRoundedText = FormatUtils.formatCurrency(getApplicationContext(),
                installment.getRoundedServiceCharge() + restCharge,
                2, currency.symbol);
        // The three modes are checked one by one; a collectMode matching none of them leaves the
        // hint with its previous text.
        if (installment.collectMode == Installment.ChargeCollectMode.IMMEDIATE) {
            chargeHintText.setText(getString(R.string.installment_charge_immediate_hint, totalText));
        } else if (installment.collectMode == Installment.ChargeCollectMode.FIRST) {
            chargeHintText.setText(getString(R.string.installment_charge_first_hint, totalText));
        } else if (installment.collectMode == Installment.ChargeCollectMode.AVERAGE) {
            if (restCharge == 0) {
                chargeHintText.setText(getString(R.string.installment_charge_average_hint, firstRoundedText));
            } else {
                String hint = getString(R.string.installment_charge_average_adjust_hint,
                        firstRoundedText,
                        installment.chargeTiming.getLabel(getApplicationContext()),
                        allRoundedText);
                chargeHintText.setText(hint);
            }

        }
    }

    private void refreshRemainder() {
        remainderText.setText(installment.chargeTiming.getLabel(getApplicationContext()));
        roundingText.setText(installment.decimalMode.getLabel(getApplicationContext()));

        // Combines the getRoundedInterest and getAverageServiceCharge values with the current
        // timing label, so this hint changes whenever the principal, charge, period count or modes
        // change.
        String roundedTotalPrincipalText = FormatUtils.formatCurrency(getApplicationContext(), installment.getRoundedInterest(), 2, currency.symbol);
        String averageInterestText = FormatUtils.formatCurrency(getApplicationContext(), installment.getAverageServiceCharge(), 2, currency.symbol);
        String hint = getString(R.string.installment_remainder_hint,
                roundedTotalPrincipalText,
                averageInterestText,
                installment.chargeTiming.getLabel(getApplicationContext()));
        remainderHintText.setText(hint);
    }

    private void showPrincipalDialog() {
        if (amountDialog != null) {
            amountDialog.dismiss();
        }

        amountDialog = new AmountDialog(this);
        amountDialog.setTitle(R.string.installment_amount);
        amountDialog.setEmptyHintRes(R.string.installment_amount_input_hint);
        // The amount is prefilled only when it is positive, so a new form shows the empty-input
        // hint instead of zero.
        if (installment.principal > 0) {
            amountDialog.setAmount(installment.principal);
        }
        amountDialog.setOnAmountListener(new AmountDialog.OnAmountListener() {
            @Override
            public void onAmount(double amount) {
                // Zero is refused with a toast and leaves the principal unchanged. Negative input
                // is stored as its absolute value, so -250 becomes 250.
                if (amount == 0) {
                    showToast(R.string.installment_amount_input_error);
                    return;
                }

                installment.principal = Math.abs(amount);
                refreshAll();
            }
        });
        amountDialog.show();
    }

    private void showPeriodDialog() {
        if (periodDialog != null) {
            periodDialog.dismiss();
        }

        periodDialog = new ListDialog2(this);
        periodDialog.setTitle(R.string.installment_period_count_input_hint);
        // Offers the period counts 1 to 360 in order, so list index equals count minus one.
        for (int i = 1; i <= 360; i++) {
            final int period = i;
            String item = getResources().getString(R.string.installment_number_of_period, i);
            periodDialog.addItem(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installment.periodCount = period;
                    refreshAll();
                }

            });
        }

        // Highlights the current count; for example, a periodCount of 12 selects index 11.
        periodDialog.selectItem(installment.periodCount - 1);
        periodDialog.show();
    }

    private void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        // Only accounts of type CREDIT are offered.
        accountDialog = new AccountSelectDialog(this, getMainDatabase(), AccountType.CREDIT);
        accountDialog.setListener(new AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account account) {
                installment.accountId = account.id;
                installment.bill = account;
                // The currency follows the chosen account, so all amounts are redisplayed with
                // that account's symbol on the next refresh.
                currency = Currencies.getCurrency(getApplicationContext(), installment.bill.currencyCode);
                refreshAll();
            }
        });
        accountDialog.show();
    }

    private void showDateDialog() {
        if (dateDialog != null) {
            dateDialog.dismiss();
        }

        dateDialog = new DatePickerDialog(this);

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(installment.startTime);
        // Calendar months are zero-based, and they are passed to and from the picker unchanged, so
        // no offset is applied in either direction.
        dateDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
                dateDialog.dismiss();
                Calendar c = Calendar.getInstance();
                // set(year, month, day) keeps the current clock time from getInstance(), which
                // DateUtils.setStartOfDay is applied to before startTime is stored.
                c.set(year, month, day);
                DateUtils.setStartOfDay(c);
                installment.startTime = c.getTimeInMillis();

                refreshAll();
            }
        });
        dateDialog.show();
    }

    /**
     * Must run before initViews, which reads accountPreset, and before any refresh, which needs
     * the currency and the installment.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            installment = (Installment) savedInstanceState.getSerializable("in");
        }
        // With no saved state, or a saved state lacking the "in" entry, a new Installment is
        // created.
        if (installment == null) {
            installment = new Installment();
        }
        long presetAccountId = getIntent().getLongExtra("accountId", -1);
        // The intent's account fills in only when the restored installment has none, so a saved
        // selection survives recreation. With no extra, the -1 default is copied and the account
        // stays unset.
        if (installment.accountId <= 0) {
            installment.accountId = presetAccountId;
        }
        // The row is hidden whenever the intent carries a positive id, even if the restored
        // installment points at a different account.
        if (presetAccountId > 0) {
            accountPreset = true;
        }
        if (installment.accountId > 0) {
            // The account is reloaded from the database by id rather than taken from the saved
            // state. If it is not found, bill stays null and the currency falls back to the
            // account book's code.
            installment.bill = AccountDao.findById(getMainDatabase(), installment.accountId);
        }
        currency = Currencies.getCurrency(getApplicationContext(),
                installment.bill == null ? getAccountBookCurrencyCode() : installment.bill.currencyCode);
    }

    private void showChargeDialog() {
        if (chargeDialog != null) {
            chargeDialog.dismiss();
        }

        chargeDialog = new AmountDialog(this);
        chargeDialog.setTitle(R.string.installment_total_charge);
        chargeDialog.setEmptyHint(getString(R.string.com_please_enter_what,
                getString(R.string.installment_total_charge)));
        if (installment.serviceCharge > 0) {
            chargeDialog.setAmount(installment.serviceCharge);
        }
        chargeDialog.setOnAmountListener(new AmountDialog.OnAmountListener() {
            @Override
            public void onAmount(double amount) {
                // Unlike the principal dialog, zero is accepted here, so the charge can be cleared
                // back to an empty row; negative input is stored as its absolute value.
                installment.serviceCharge = Math.abs(amount);
                refreshAll();
            }
        });
        chargeDialog.show();
    }

    private void showChargeMethodDialog() {
        if (chargeMethodDialog != null) {
            chargeMethodDialog.dismiss();
        }

        chargeMethodDialog = new ListDialog2(this);
        chargeMethodDialog.setTitle(R.string.installment_charge_collect_method);

        // Adds one item per enum constant in declaration order. No item is preselected, unlike the
        // period dialog.
        final Installment.ChargeCollectMode[] modes = Installment.ChargeCollectMode.values();
        for (int i = 0; i < modes.length; i++) {
            final Installment.ChargeCollectMode mode = modes[i];
            String label = mode.getLabel(getApplicationContext());
            chargeMethodDialog.addItem(label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installment.collectMode = mode;
                    refreshAll();
                }
            });
        }
        chargeMethodDialog.show();
    }

    private void showRemainderDialog() {
        if (remainderDialog != null) {
            remainderDialog.dismiss();
        }

        remainderDialog = new ListDialog2(this);
        remainderDialog.setTitle(R.string.installment_remainder_collect);

        // Adds one item per ChargeTiming constant. The chosen timing changes the labels in all
        // three hint texts, so the whole form is refreshed.
        final Installment.ChargeTiming[] timings = Installment.ChargeTiming.values();
        for (int i = 0; i < timings.length; i++) {
            final Installment.ChargeTiming timing = timings[i];
            String label = timing.getLabel(getApplicationContext());
            remainderDialog.addItem(label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installment.chargeTiming = timing;
                    refreshAll();
                }
            });
        }
        remainderDialog.show();
    }

    private void showRoundingDialog() {
        if (roundingDialog != null) {
            roundingDialog.dismiss();
        }

        roundingDialog = new ListDialog2(this);
        roundingDialog.setTitle(R.string.installment_rounding_precision);

        // Adds one item per DecimalKeepMode constant. The chosen mode feeds the rounded and
        // average helpers that the hints display.
        final Installment.DecimalKeepMode[] decimalModes = Installment.DecimalKeepMode.values();
        for (int i = 0; i < decimalModes.length; i++) {
            final Installment.DecimalKeepMode decimalMode = decimalModes[i];
            String label = decimalMode.getLabel(getApplicationContext());
            roundingDialog.addItem(label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installment.decimalMode = decimalMode;
                    refreshAll();
                }
            });
        }
        roundingDialog.show();
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        // Redraws the whole form from the current installment after a data refresh.
        refreshAll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed to the account dialog only if one has been created.
        if (accountDialog != null) {
            accountDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installment_add);

        // The order matters: state and accountPreset must exist before initViews reads them, and
        // the finish listener is added last.
        restoreState(savedInstanceState);
        initViews();
        registerFinishListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener here keeps a later event on the bus from calling finish on a
        // destroyed activity.
        unregisterFinishListener();
        // Every dialog field is dismissed and cleared so none stays attached to the destroyed
        // activity.
        if (amountDialog != null) {
            amountDialog.dismiss();
            amountDialog = null;
        }
        if (accountDialog != null) {
            accountDialog.dismiss();
            accountDialog = null;
        }
        if (periodDialog != null) {
            periodDialog.dismiss();
            periodDialog = null;
        }
        if (dateDialog != null) {
            dateDialog.dismiss();
            dateDialog = null;
        }
        if (chargeDialog != null) {
            chargeDialog.dismiss();
            chargeDialog = null;
        }
        if (chargeMethodDialog != null) {
            chargeMethodDialog.dismiss();
            chargeMethodDialog = null;
        }
        if (remainderDialog != null) {
            remainderDialog.dismiss();
            remainderDialog = null;
        }
        if (roundingDialog != null) {
            roundingDialog.dismiss();
            roundingDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (installment != null) {
            // Stored under the same "in" key that restoreState reads; the bill is reloaded from
            // the database there by accountId.
            outState.putSerializable("in", installment);
        }
    }

}
