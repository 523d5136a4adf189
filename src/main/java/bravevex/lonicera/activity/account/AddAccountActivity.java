/*
 * Lets the user fill in a new account and stores it through AccountDao. onCreate first reads the
 * payable/receivable flag and the default type and currency in initState. initViews then wires the
 * fields, so each picker, the currency chooser and the number keyboard open on click or on focus.
 * Choices made there land in the fields and in accountType, currency, billingDay and repaymentDay.
 * saveAccount validates and evaluates the text and may ask for confirmation; saveNewAccount then
 * inserts the row, returns it as the activity result and finishes.
 */
package bravevex.lonicera.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.calculator.Calculator;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.calculator.NumberKeyboardDialog;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.parser.tree.ParseException2;

/**
 * 添加账户Activity
 */
public class AddAccountActivity extends TitleActivity {

    private TextView currencyCodeTv;

    private EditText accountNameEt;

    private TextView accountTypeTv;

    private EditText balanceEt;

    private EditText limitEt;

    private TextView billingDayTv;

    private TextView repaymentDayTv;

    private EditText noteEt;

    /**
     * Selected type; initState sets CREDIT before the views are built, and it decides which credit
     * fields show and whether a positive balance needs confirming.
     */
    private AccountType accountType;

    /**
     * Currency whose code is stored with the account; saveAccount returns without any message
     * while it is null.
     */
    private Currency currency;

    private AccountTypeDialog typePicker;

    /**
     * One keyboard dialog is shared by the balance and limit fields; showCalculator points its
     * result listener at the calling field on each show.
     */
    private NumberKeyboardDialog calculatorDialog;

    /**
     * Rebuilt on every showDayPicker call, so it holds whichever of the billing or repayment
     * dialogs was opened last.
     */
    private ListDialog2 dayPicker;

    private ConfirmDialog2 alertDialog;

    /**
     * Billing day of the month from the day picker, or -1 when none is chosen; only credit
     * accounts store it, and repaymentDay follows the same rule.
     */
    private int billingDay = -1;

    private int repaymentDay = -1;

    /**
     * When true, the type picker leaves out PAYABLE and RECEIVABLE; it is read from the intent or
     * from saved state under the same key.
     */
    private boolean notPayableAndReceivable = false;

    /**
     * Binds the views and their listeners; it reads currency and accountType, so initState must
     * run first.
     */
    private void initViews() {
        setTitle(R.string.app_add_account);
        setAddEnabled(false);
        setMoreEnabled(false);

        // Save button in the title bar; its click runs the full validation in saveAccount.
        ImageView doneBtn = addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        int padding = DensityUtils.dpToPx(this, 16.0F);
        doneBtn.setPadding(padding, 0, padding, 0);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAccount();
            }
        });

        int accentColor = getResources().getColor(R.color.skin_title_foreground);
        doneBtn.setColorFilter(accentColor);

        currencyCodeTv = (TextView) findViewById(R.id.account_currency_code_tv);

        accountNameEt = (EditText) findViewById(R.id.account_name_et);
        // Caps the account name at 32 characters.
        accountNameEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        accountTypeTv = (TextView) findViewById(R.id.account_type_tv);
        balanceEt = (EditText) findViewById(R.id.account_balance_et);
        limitEt = (EditText) findViewById(R.id.limit_et);
        billingDayTv = (TextView) findViewById(R.id.billing_day_tv);
        repaymentDayTv = (TextView) findViewById(R.id.repayment_day_tv);
        noteEt = (EditText) findViewById(R.id.note_et);

        // Each picker field opens its dialog both on click and on gaining focus, hiding the soft
        // keyboard first.
        accountTypeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(view);
                showTypePicker();
            }
        });
        accountTypeTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    KeyboardUtils.hideKeyboard(view);
                    showTypePicker();
                }
            }
        });

        // Day type 1 targets the billing day and 2 the repayment day; showDayPicker branches on
        // these values.
        billingDayTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(view);
                showDayPicker(1);
            }
        });
        billingDayTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    KeyboardUtils.hideKeyboard(view);
                    showDayPicker(1);
                }
            }
        });

        repaymentDayTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(view);
                showDayPicker(2);
            }
        });
        repaymentDayTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    KeyboardUtils.hideKeyboard(view);
                    showDayPicker(2);
                }
            }
        });

        // Request code 100 must match the check in onActivityResult, which reads the chosen
        // currency.
        currencyCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(view);
                ActivityNavigator.openCurrencyChooserForResult(AddAccountActivity.this, 100, false, 1, null);
            }
        });
        currencyCodeTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    KeyboardUtils.hideKeyboard(view);
                    ActivityNavigator.openCurrencyChooserForResult(AddAccountActivity.this, 100, false, 1, null);
                }
            }
        });
        // The hint call relies on accountType, which initState has already set to CREDIT.
        if (currency != null) {
            currencyCodeTv.setText(currency.getLocalName(getApplicationContext()));
            balanceEt.setHint(accountType.getBalanceInitHint(getApplicationContext()));
        }

        if (accountType != null) {
            accountTypeTv.setText(accountType.getName(getApplicationContext()));
        }

        // The keyboard opens 200 ms after a click or focus gain, while losing focus closes it at
        // once.
        balanceEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCalculator(balanceEt);
                    }
                }, 200);
            }
        });
        balanceEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean b) {
                if (b) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCalculator(balanceEt);
                        }
                    }, 200);
                } else {
                    dismissCalculator();
                }
            }
        });

        limitEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCalculator(limitEt);
                    }
                }, 200);
            }
        });
        limitEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean b) {
                if (b) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCalculator(limitEt);
                        }
                    }, 200);
                } else {
                    dismissCalculator();
                }
            }
        });

        // If the type field takes focus here, its focus listener opens the type picker as soon as
        // the screen is built.
        if (!accountTypeTv.hasFocus()) {
            accountTypeTv.requestFocus();
        }

    }

    /**
     * Shows the limit, billing day and repayment day fields only for CREDIT and hides them for
     * every other type.
     */
    private void updateCreditVisibility() {
        if (accountType != AccountType.CREDIT) {
            limitEt.setVisibility(View.GONE);
            billingDayTv.setVisibility(View.GONE);
            repaymentDayTv.setVisibility(View.GONE);
            return;
        }

        limitEt.setVisibility(View.VISIBLE);
        billingDayTv.setVisibility(View.VISIBLE);
        repaymentDayTv.setVisibility(View.VISIBLE);
    }

    /**
     * Validates the form, then either saves directly or asks for confirmation first; nothing
     * happens while no currency is set.
     */
    private void saveAccount() {
        if (currency == null) {
            return;
        }

        // Fields are trimmed, so a name of only spaces counts as empty, stops the save with a hint
        // and moves focus back to the name.
        final String accountName = accountNameEt.getText().toString().trim();
        String balance = balanceEt.getText().toString().trim();
        String limit = limitEt.getText().toString().trim();

        if (TextUtils.isEmpty(accountName)) {
            showToast(R.string.account_input_name_hint);
            accountNameEt.requestFocus();
            return;
        }

        // An empty balance counts as 0; otherwise Calculator evaluates the text, and either
        // failure shows its message and refocuses the balance field without saving.
        double balanceValue = 0;
        if (!TextUtils.isEmpty(balance)) {
            try {
                balanceValue = Calculator.evaluate(balance);
            } catch (ArithmeticException e) {
                showToast(R.string.calculator_error_div_zero);
                balanceEt.requestFocus();
                return;
            } catch (ParseException2 e) {
                showToast(R.string.calculator_error_format);
                balanceEt.requestFocus();
                return;
            }
        }

        // The limit is read only for CREDIT accounts and stays 0 for other types; a negative
        // result, such as from -500, is rejected.
        double limitValue = 0;
        if (accountType == AccountType.CREDIT && !TextUtils.isEmpty(limit)) {
            try {
                limitValue = parseLimit(limit);
            } catch (ArithmeticException e) {
                showToast(R.string.calculator_error_div_zero);
                limitEt.requestFocus();
                return;
            } catch (ParseException2 e) {
                showToast(R.string.calculator_error_format);
                limitEt.requestFocus();
                return;
            }
            if (limitValue < 0) {
                showToast(R.string.account_credit_limit_hint);
                limitEt.requestFocus();
                return;
            }
        }

        final double finalLimitValue = limitValue;
        final double finalBalanceValue = balanceValue;
        // A positive balance on a CREDIT or PAYABLE account needs confirmation: 100 opens the
        // dialog, while 0 or -100 saves at once.
        if (finalBalanceValue > 0 && (accountType == AccountType.CREDIT || accountType == AccountType.PAYABLE)) {
            showInitBalanceConfirm(accountType, accountName, finalBalanceValue, finalLimitValue);
            return;
        }
        saveNewAccount(accountName, finalBalanceValue, finalLimitValue);
    }

    private void dismissCalculator() {
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    /**
     * Builds the type dialog once, so the notPayableAndReceivable filter is applied on the first
     * show and the same list is reused after that.
     */
    private void showTypePicker() {
        if (typePicker == null) {
            List<AccountType> accountTypes = new ArrayList<>();
            AccountType[] types = AccountType.values();
            for (int i = 0; i < types.length; i++) {
                // payable and receivable types are hidden when the caller asked so
                if (notPayableAndReceivable && (types[i] == AccountType.PAYABLE || types[i] == AccountType.RECEIVABLE)) {
                    continue;
                }
                accountTypes.add(types[i]);
            }

            typePicker = new AccountTypeDialog(this, accountTypes);
            typePicker.setListener(new AccountTypeDialog.OnTypeSelectListener() {
                @Override
                public void onTypeSelected(AccountType accountType) {
                    // Selecting a type updates the label and the balance hint, moves focus to the
                    // name field and toggles the credit fields.
                    AddAccountActivity.this.accountType = accountType;
                    accountTypeTv.setText(AddAccountActivity.this.accountType.getName(getApplicationContext()));
                    balanceEt.setHint(AddAccountActivity.this.accountType.getBalanceInitHint(getApplicationContext()));
                    accountNameEt.requestFocus();
                    updateCreditVisibility();
                }
            });
            typePicker.setCancelable(true);
            typePicker.setCanceledOnTouchOutside(true);
        }

        typePicker.show();
    }

    /**
     * Prefers the flag from saved state over the intent extra; in both cases type and currency are
     * reset to CREDIT and the getAccountBookConfig value.
     */
    private void initState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.notPayableAndReceivable = savedInstanceState.getBoolean("isNotPayableAndReceivable", false);
        } else {
            this.notPayableAndReceivable = getIntent().getBooleanExtra("isNotPayableAndReceivable", false);
        }

        accountType = AccountType.CREDIT;
        currency = getAccountBookConfig();
    }

    private void showCalculator(final EditText editText) {
        // Does nothing once the activity is finishing, so no dialog is shown on a closing screen.
        if (isFinishing()) {
            return;
        }

        if (calculatorDialog == null) {
            calculatorDialog = new NumberKeyboardDialog(this);
        }

        // The listener is replaced on each call, so after editing the balance, opening the limit
        // sends results to the limit field.
        calculatorDialog.setResultListener(new NumberKeyboardDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                ViewUtils.setTextAndSelectEnd(editText, result);
            }
        });

        // The field's current text is passed in as the starting expression, so an existing value
        // can be edited.
        String balance = editText.getText().toString().trim();
        calculatorDialog.setExpression(balance);
        calculatorDialog.show();
    }

    /**
     * Builds the account with the next unused id, inserts it, returns it to the caller and closes
     * the screen.
     */
    private void saveNewAccount(String accountName, double balance, double limit) {
        KeyboardUtils.hideKeyboard(accountNameEt);

        AccountType type = accountType;
        // If no currency is chosen, the code falls back to getCurrencySymbol().
        String currencyCode = currency != null ? currency.code : getCurrencySymbol();
        long id = AccountDao.nextUnusedId(getMainDatabase());
        Account account = new Account(getMainDatabase(), id, accountName, type, balance, Visibility.VISIBLE, currencyCode);
        account.note = noteEt.getText().toString().trim();

        // For CREDIT the limit goes into balanceBase, the billing day into sortOrder and the
        // repayment day into parentId; other types get 0, -1 and -1, and unset days stay -1.
        int repaymentDayValue = -1;
        if (type == AccountType.CREDIT) {
            account.balanceBase = limit;
            account.sortOrder = billingDay;
            repaymentDayValue = repaymentDay;
        } else {
            account.balanceBase = 0;
            account.sortOrder = -1;
        }
        account.parentId = repaymentDayValue;
        AccountDao.insertAccount(getMainDatabase(), account);

        // The result is set before finish so the caller receives the new account.
        putAccountResult(account);
        refreshAllData();
        finish();
    }

    private void putAccountResult(Account account) {
        Intent intent = new Intent();
        intent.putExtra("account", account);
        setResult(RESULT_OK, intent);
    }

    /**
     * Dismisses any open day dialog and builds a new one titled for the given day type.
     */
    private void showDayPicker(final int dayType) {
        if (dayPicker != null) {
            dayPicker.dismiss();
        }

        dayPicker = new ListDialog2(this);
        if (dayType == 1) {
            dayPicker.setTitle(R.string.app_billing_day);
        } else if (dayType == 2) {
            dayPicker.setTitle(R.string.app_repayment_day);
        }

        // Option i maps to day i, with option 0 meaning none; picking index 15 stores 15 and shows
        // its ordinal label.
        String[] days = FormatUtils.formatDayOptions(getApplicationContext());
        for (int i = 0; i < days.length; i++) {
            final int index = i;
            dayPicker.addItem(days[i], new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // the first option means no day is set
                    int dayValue = index <= 0 ? -1 : index;
                    if (dayType == 1) {
                        billingDay = dayValue;
                        if (billingDay > 0) {
                            billingDayTv.setText(FormatUtils.formatOrdinalDay(getApplicationContext(), billingDay));
                        } else {
                            billingDayTv.setText(R.string.com_nothing);
                        }
                    } else if (dayType == 2) {
                        repaymentDay = dayValue;
                        if (repaymentDay > 0) {
                            repaymentDayTv.setText(FormatUtils.formatOrdinalDay(getApplicationContext(), repaymentDay));
                        } else {
                            repaymentDayTv.setText(R.string.com_nothing);
                        }
                    }
                }
            });
        }
        dayPicker.setCancelable(true);
        dayPicker.setCanceledOnTouchOutside(true);
        dayPicker.show();
    }

    /**
     * Empty text yields 0.0; otherwise the text is evaluated the same way as the balance, so it
     * can fail in the same ways.
     */
    private double parseLimit(String limit) throws ParseException2 {
        if (TextUtils.isEmpty(limit)) {
            return 0.0;
        }
        return Calculator.evaluate(limit);
    }

    /**
     * Replaces any open confirmation; only the OK button saves, while cancelling or touching
     * outside leaves the form as it was.
     */
    public void showInitBalanceConfirm(AccountType type, final String name, final double balance, final double limit) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        alertDialog = new ConfirmDialog2(this);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setMessage(getString(R.string.account_balance_init_error_alert, type.getName(getApplicationContext())));
        alertDialog.setDoneButton(R.string.app_ok, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                saveNewAccount(name, balance, limit);
            }
        });
        alertDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first currency of the returned list is used; an empty or missing list leaves
        // the current currency unchanged.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            List<Currency> currencies = (List<Currency>) data.getSerializableExtra("currencies");
            if (currencies != null && !currencies.isEmpty()) {
                currency = currencies.get(0);
                if (currency != null) {
                    currencyCodeTv.setText(currency.getLocalName(getApplicationContext()));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open keyboard dialog; a second press leaves the screen.
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            calculatorDialog.dismiss();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_add);
        // initState must run before initViews, which reads the type and currency it sets.
        initState(savedInstanceState);
        initViews();

        // With the default CREDIT type, the credit fields start visible.
        updateCreditVisibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses each dialog that was created, so none is left showing once the activity is
        // destroyed.
        if (typePicker != null) {
            typePicker.dismiss();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (dayPicker != null) {
            dayPicker.dismiss();
        }
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only this flag is kept across recreation; initState reapplies the default type and
        // currency.
        outState.putBoolean("isNotPayableAndReceivable", notPayableAndReceivable);
    }
}
