/*
 * Shows one stored transaction as a column of rows and lets the user change each field in place. A
 * confirmed change is written straight to the database through TransactionDao or a related DAO,
 * reported to the data manager as an "update" (or "delete") and followed by refreshData(true).
 * onDataRefreshed reloads the transaction by id and attaches its linked handling charge and image
 * paths. showTransaction then rebuilds the rows, choosing which appear from type, subtype,
 * currencies and display settings, before hideEmptyDividers tidies the separators. The transaction
 * field is the state every handler reads and changes, so handlers bail out while it is null.
 * Amount edits return from a calculator screen through onActivityResult with request code 101, and
 * image deletions return from the preview screen as an EventBus event.
 */
package bravevex.lonicera.activity.transactions;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.android.sdk.image.BitmapCache;
import bravevex.android.sdk.image2.ImagePicker;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.AccountPickerDialog;
import bravevex.lonicera.activity.repayment.CategorySelectDialog;
import bravevex.lonicera.activity.tag.TagSelectDialog;
import bravevex.lonicera.activity.transactions.add.ImageAttrView;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.database.TransactionLinkDao;
import bravevex.lonicera.image.AttachStorage;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AttachFile;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.HandingChargeType;
import bravevex.lonicera.model.MerchantItem;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DecimalUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.AutoLinefeedLayout;
import bravevex.lonicera.widget.CalendarDialog;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.DatePickerDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.EditRateDialog;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.TimePickerDialog;

import net.simonvt.timepicker.TimePicker;

/**
 * 编辑交易
 */
public class EditTransactionActivity extends TitleActivity {
    /**
     * Id of the transaction being edited, taken from saved state or the launching intent; -1 means
     * none was supplied, and onDataRefreshed then reports that the transaction does not exist.
     */
    private long transactionId;
    /**
     * Parent of all rows. hideEmptyDividers walks only its direct children in order, so divider
     * views have to sit among them next to the rows they separate.
     */
    private LinearLayout contentLayout;

    /**
     * Separator views between rows. showTransaction and the show*Fields methods set their
     * visibility, but hideEmptyDividers runs last and recomputes it for any child whose id name
     * ends in "divider".
     */
    private View accountDivider;
    private View outAccountDivider;
    private View inAccountDivider;
    private View projectDivider;
    private View merchantDivider;
    private View tagDivider;
    private View accountRateDivider;
    private View outRateDivider;
    private View inRateDivider;
    private View timeDivider;

    private LinearLayout accountLayout;
    private TextView accountText;

    private LinearLayout outAccountLayout;
    private TextView outAccountText;

    private LinearLayout inAccountLayout;
    private TextView inAccountText;

    private LinearLayout projectLayout;
    private TextView projectText;

    private LinearLayout merchantLayout;
    private TextView merchantText;

    private LinearLayout notesLayout;
    private TextView notesText;

    private LinearLayout tagsLayout;
    private TextView tagsText;
    private AutoLinefeedLayout tagsLine;

    private LinearLayout dateLayout;
    private TextView dateText;

    private LinearLayout timeLayout;
    private TextView timeText;

    private LinearLayout accountRateLayout;
    private TextView accountRateText;
    private LinearLayout outRateLayout;
    private TextView outRateText;
    private LinearLayout inRateLayout;
    private TextView inRateText;

    private LinearLayout categoryLayout;
    private TextView categoryText;

    private LinearLayout budgetLayout;
    private LinearLayout budgetContentLayout;
    private ImageView budgetImage;

    private LinearLayout repaymentLayout;
    private TextView repaymentValueText;
    private View repaymentDivider;

    private LinearLayout blenderLayout;
    private TextView blenderNameText;
    private TextView blenderValueText;
    private View blenderDivider;

    private LinearLayout repaymentDateLayout;
    private TextView repaymentDateText;
    private View repaymentDateDivider;

    private LinearLayout baseRateLayout;
    private TextView baseRateText;
    private View baseRateDivider;

    private LinearLayout chargeLayout;
    private TextView chargeText;
    private View chargeDivider;

    /**
     * Top row holding the amount and the attached images; tapping its value opens the calculator,
     * and it also reports taps on an image or on the empty image slot.
     */
    private ImageAttrView amountView;

    /**
     * Dialog references let each open dismiss an earlier instance, and onDestroy dismisses most of
     * them; deleteDialog and tagDialog are instead created once and reused.
     */
    private AccountPickerDialog accountDialog;
    private TagSelectDialog tagDialog;
    private EditDialog notesDialog;
    private CategoryDialog categoryDialog;
    private MerchantDialog merchantDialog;
    private ProjectDialog projectDialog;
    private ConfirmDialog2 deleteDialog;
    private EditRateDialog rateDialog;
    private CalendarDialog dateDialog;
    private TimePickerDialog timeDialog;
    protected CategorySelectDialog repaymentDialog;
    private DatePickerDialog repaymentDateDialog;
    /**
     * Image picker created in onCreate after initViews; the empty-slot handler and
     * onActivityResult use it, and its result listener saves picked paths as attachments of the
     * transaction.
     */
    private ImagePicker imageSelector;
    /**
     * Listener for image deletions made in the preview screen; registerImageDeleteListener sets it
     * once and onDestroy unregisters it.
     */
    private EventListener imageDeleteListener;
    private AmountDialog chargeDialog;

    private Transaction transaction;//编辑的交易信息

    //manage attach image delete
    private void registerImageDeleteListener() {
        if (imageDeleteListener != null) {
            return;
        }
        imageDeleteListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // The event is ignored when it carries no path, when no transaction is loaded yet,
                // or when the transaction has no images to remove.
                String path = (String) event.getExtra("path");
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                if (transaction == null) {
                    return;
                }
                if (transaction.imagePaths == null || transaction.imagePaths.isEmpty()) {
                    return;
                }
                // The attachment record is hidden through AttachFileDao.hideFile, keyed by the
                // transaction id as a string plus target and file type. The refresh that follows
                // makes onDataRefreshed re-read the image paths, so the thumbnail disappears.
                AttachFileDao.hideFile(getMainDatabase(), String.valueOf(transaction.id), AttachFile.TargetType.TRANSACTION, AttachFile.FileType.IMAGE, path);
                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }
        };
        EventBus.getInstance().register("transaction.edit.image.delete", imageDeleteListener);
    }

    /**
     * Only unregisters; the field stays set, so a later registerImageDeleteListener call on this
     * instance would return early.
     */
    private void unregisterImageDeleteListener() {
        if (imageDeleteListener != null) {
            EventBus.getInstance().unregister("transaction.edit.image.delete", imageDeleteListener);
        }
    }

    /**
     * Fills every row from the current transaction and decides which optional rows show. Rows tied
     * to display settings (project, time, merchant, tags) follow getSettings(). Rows tied to data
     * (charge, budget, counterpart, repayment, rates) follow type, subtype and currency fields.
     * The two calls at the end must stay last: showTransactionType sets account and rate row
     * visibility, and hideEmptyDividers then overrides divider visibility from the final row
     * states.
     */
    private void showTransaction() {
        if (transaction == null) {
            return;
        }

        // The charge row appears only for a transfer whose linked handling charge was attached in
        // onDataRefreshed; showChargeDialog relies on this to reach handlingCharge without a null
        // check.
        if (transaction.type == TransactionType.TRANSFER && transaction.handlingCharge != null) {
            chargeDivider.setVisibility(View.VISIBLE);
            chargeLayout.setVisibility(View.VISIBLE);
            Transaction handingChargeTransaction = transaction.handlingCharge;
            // The converted form is used only when the charge names a base currency different from
            // its own (compared ignoring case) and holds a non-negative rate. Otherwise, including
            // an unknown rate of -1, the plain amount is shown in the charge's own currency.
            if (!TextUtils.isEmpty(handingChargeTransaction.baseCurrencyCode) && !handingChargeTransaction.currencyCode.equalsIgnoreCase(handingChargeTransaction.baseCurrencyCode) && handingChargeTransaction.baseRate >= 0) {
                chargeText.setText(formatConvertedAmount(handingChargeTransaction.currencyCode, handingChargeTransaction.amount, handingChargeTransaction.baseCurrencyCode, handingChargeTransaction.baseRate));
            } else {
                chargeText.setText(FormatUtils.formatCurrency(getApplicationContext(), handingChargeTransaction.amount, 2, Currencies.getCurrency(getApplicationContext(), handingChargeTransaction.currencyCode).symbol));
            }

        } else {
            chargeDivider.setVisibility(View.GONE);
            chargeLayout.setVisibility(View.GONE);
        }
        //将不计入预算显示为勾选状态
        if (transaction.type != TransactionType.EXPENSE) {
            budgetLayout.setVisibility(View.GONE);
        } else {
            // For expenses the checkbox image mirrors transaction.deleted, one drawable when true
            // and the other when false; the click handler built in initViews toggles that same
            // flag.
            budgetLayout.setVisibility(View.VISIBLE);
            if (transaction.deleted) {
                budgetImage.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015);
            } else {
                budgetImage.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);
            }
        }
        // The counterpart row shows tradeNo when present, and its label depends on subtype:
        // TRANSFER_BORROWING uses app_lender, TRANSFER_LENDING app_borrower, TRANSFER_REPAYMENT
        // app_payee, TRANSFER_RECEIPT app_payer, and any other subtype app_blender. The row is
        // read-only.
        if (TextUtils.isEmpty(transaction.tradeNo)) {
            blenderLayout.setVisibility(View.GONE);
            blenderDivider.setVisibility(View.GONE);
        } else {
            blenderLayout.setVisibility(View.VISIBLE);
            blenderDivider.setVisibility(View.VISIBLE);
            blenderValueText.setText(transaction.tradeNo);
            if (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING) {
                blenderNameText.setText(R.string.app_lender);
            } else if (transaction.subtype == TransactionSubtype.TRANSFER_LENDING) {
                blenderNameText.setText(R.string.app_borrower);
            } else if (transaction.subtype == TransactionSubtype.TRANSFER_REPAYMENT) {
                blenderNameText.setText(R.string.app_payee);
            } else if (transaction.subtype == TransactionSubtype.TRANSFER_RECEIPT) {
                blenderNameText.setText(R.string.app_payer);
            } else {
                blenderNameText.setText(R.string.app_blender);
            }
        }
        // Needs both a non-empty reimbursementNote and a subtype whose hasRepayment() is true; an
        // empty note hides the row even for such subtypes.
        if (!TextUtils.isEmpty(transaction.reimbursementNote) && transaction.subtype.hasRepayment()) {
            repaymentLayout.setVisibility(View.VISIBLE);
            repaymentDivider.setVisibility(View.VISIBLE);
            repaymentValueText.setText(transaction.reimbursementNote);
        } else {
            repaymentLayout.setVisibility(View.GONE);
            repaymentDivider.setVisibility(View.GONE);
        }
        // Only borrowing and lending show a repayment date. refundOfId goes to
        // formatDateWithLocale as is, without the ×1000 applied to datePosted, and a value of 0 or
        // less shows the no-repayment-date text.
        if (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING || transaction.subtype == TransactionSubtype.TRANSFER_LENDING) {
            repaymentDateLayout.setVisibility(View.VISIBLE);
            repaymentDateDivider.setVisibility(View.VISIBLE);
            if (transaction.refundOfId > 0) {
                repaymentDateText.setText(FormatUtils.formatDateWithLocale(getApplicationContext(), transaction.refundOfId));
            } else {
                repaymentDateText.setText(R.string.repayment_no_repayment_date);
            }
        } else {
            repaymentDateLayout.setVisibility(View.GONE);
            repaymentDateDivider.setVisibility(View.GONE);
        }

        // The amount is formatted to two decimals with the symbol of the transaction's currency
        // and coloured by transaction.getColor; setImages redraws the thumbnails from the paths
        // loaded in onDataRefreshed.
        amountView.setValue(FormatUtils.formatCurrency(this, transaction.amount, 2, Currencies.getCurrency(this, transaction.currencyCode).symbol));
        amountView.setValueColor(transaction.getColor(this));
        amountView.setImages(this, transaction.imagePaths);

        // A NONE subtype takes its title from the type, and a type outside expense, income and
        // transfer falls back to the generic edit title. showTransactionType below throws for such
        // types anyway.
        if (transaction.subtype == TransactionSubtype.NONE) {
            setTitle(transaction.type == TransactionType.EXPENSE ?
                    R.string.app_expense : transaction.type == TransactionType.INCOME ?
                    R.string.app_income : transaction.type == TransactionType.TRANSFER ?
                    R.string.app_transfer : R.string.trans_edit_transaction);
        } else {
            setTitleText(transaction.subtype.getName(getApplicationContext()));
        }

        // With the balance setting on, each account label gets a bracketed amount: fee for the
        // single account, tax for the out account and discount for the in account, each formatted
        // in that account's currency. An empty name shows the no-account text whatever the
        // setting.
        boolean showAccountBalance = getSettings().isShowAccountBalance();
        if (!TextUtils.isEmpty(transaction.accountName)) {
            accountText.setText(showAccountBalance ? (transaction.accountName + " (" + formatMoney(transaction.fee, transaction.accountCurrencyCode) + ")") : transaction.accountName);
        } else {
            accountText.setText(R.string.trans_no_accounts);
        }
        if (!TextUtils.isEmpty(transaction.outAccountName)) {
            outAccountText.setText(showAccountBalance ? (transaction.outAccountName + " (" + formatMoney(transaction.tax, transaction.outCurrencyCode) + ")") : transaction.outAccountName);
        } else {
            outAccountText.setText(R.string.trans_no_accounts);
        }
        if (!TextUtils.isEmpty(transaction.inAccountName)) {
            inAccountText.setText(showAccountBalance ? (transaction.inAccountName + " (" + formatMoney(transaction.discount, transaction.inCurrencyCode) + ")") : transaction.inAccountName);
        } else {
            inAccountText.setText(R.string.trans_no_accounts);
        }
        // Project and merchant rows hide completely when their display setting is off. When the
        // setting is on, an empty value clears the text instead of showing a placeholder.
        if (getSettings().isDisplayProject()) {
            projectLayout.setVisibility(View.VISIBLE);
            projectDivider.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(transaction.title)) {
                projectText.setText(transaction.title);
            } else {
                projectText.setText(null);
            }
        } else {
            projectLayout.setVisibility(View.GONE);
            projectDivider.setVisibility(View.GONE);
        }
        categoryText.setText(transaction.getFullCategoryName(getApplicationContext()));
        // datePosted is in seconds; multiplying by the long literal 1000L already makes the
        // product a long, the same as the explicit cast used on the time line below.
        dateText.setText(FormatUtils.formatDateWithLocale(getApplicationContext(), transaction.datePosted * 1000L));
        if (getSettings().isDisplayTransactionTime()) {
            timeLayout.setVisibility(View.VISIBLE);
            timeDivider.setVisibility(View.VISIBLE);
            timeText.setText(FormatUtils.formatHourMinute((long) transaction.datePosted * 1000L));
        } else {
            timeLayout.setVisibility(View.GONE);
            timeDivider.setVisibility(View.GONE);
        }
        if (getSettings().isDisplayMerchant()) {
            merchantLayout.setVisibility(View.VISIBLE);
            merchantDivider.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(transaction.merchant)) {
                merchantText.setText(transaction.merchant);
            } else {
                merchantText.setText(null);
            }
        } else {
            merchantLayout.setVisibility(View.GONE);
            merchantDivider.setVisibility(View.GONE);
        }

        notesText.setText(TextUtils.isEmpty(transaction.note) ? null : transaction.note);

        // The base-rate row shows only when a base currency is set and differs from the
        // transaction currency. A negative baseRate, which setAmountAndCurrency writes as -1 after
        // a currency change, shows the rate-failed text instead of a conversion.
        if (!TextUtils.isEmpty(transaction.baseCurrencyCode) && !transaction.currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)) {
            baseRateLayout.setVisibility(View.VISIBLE);
            baseRateDivider.setVisibility(View.VISIBLE);
            if (transaction.baseRate >= 0) {
                baseRateText.setText(formatAmount(transaction.baseCurrencyCode, transaction.baseRate));
            } else {
                baseRateText.setText(R.string.trans_get_rate_failed);
            }
        } else {
            baseRateLayout.setVisibility(View.GONE);
            baseRateDivider.setVisibility(View.GONE);
        }
        // Only the texts of the three per-account rate rows are set here. Whether each row is
        // visible is decided by showTransactionType below, which compares the same currency codes.
        // A rate of exactly 0 still counts as known and is formatted.
        if (!TextUtils.isEmpty(transaction.accountCurrencyCode)) {
            if (transaction.accountRate >= 0) {
                accountRateText.setText(formatAmount(transaction.accountCurrencyCode, transaction.accountRate));
            } else {
                accountRateText.setText(R.string.trans_get_rate_failed);
            }
        }
        if (!TextUtils.isEmpty(transaction.outCurrencyCode)) {
            if (transaction.outRate >= 0) {
                outRateText.setText(formatAmount(transaction.outCurrencyCode, transaction.outRate));
            } else {
                outRateText.setText(R.string.trans_get_rate_failed);
            }
        }
        if (!TextUtils.isEmpty(transaction.inCurrencyCode)) {
            if (transaction.inRate >= 0) {
                inRateText.setText(formatAmount(transaction.inCurrencyCode, transaction.inRate));
            } else {
                inRateText.setText(R.string.trans_get_rate_failed);
            }
        }

        // showTags is called only while the tag row is displayed, so the tag chips are not rebuilt
        // when the setting hides them.
        if (getSettings().isDisplayTag()) {
            tagsLayout.setVisibility(View.VISIBLE);
            tagDivider.setVisibility(View.VISIBLE);
            showTags();
        } else {
            tagsLayout.setVisibility(View.GONE);
            tagDivider.setVisibility(View.GONE);
        }

        showTransactionType(transaction.type);
        hideEmptyDividers();
    }

    /**
     * Walks contentLayout's children top to bottom, keeping in lastDivider the most recent visible
     * non-divider row. A divider is shown only if such a row has been seen since the last shown
     * divider, after which the memory is cleared, so dividers separated only by hidden rows
     * collapse into one. Example: visible amount row, account_divider, a gone row,
     * out_account_divider: the first divider shows and clears the memory, and the second has
     * nothing before it and is hidden.
     */
    private void hideEmptyDividers() {
        View lastDivider = null;
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View v = contentLayout.getChildAt(i);
            // An amount row that has images resets the memory instead of counting as a row, so the
            // divider directly after it is hidden.
            if (v == amountView && transaction != null && transaction.imagePaths != null && !transaction.imagePaths.isEmpty()) {
                lastDivider = null;
                continue;
            }
            try {
                // A view without an id has View.NO_ID, for which getResourceEntryName throws
                // Resources.NotFoundException; the catch below then treats the view as an ordinary
                // row.
                String name = getResources().getResourceEntryName(v.getId());
                if (!TextUtils.isEmpty(name) && name.endsWith("divider")) {
                    // a divider is only shown when a visible row comes before it
                    if (i == 0 || lastDivider == null) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                        lastDivider = null;
                    }
                    continue;
                }
            } catch (Resources.NotFoundException e) {
                // An id-less view that is visible counts as a row, which lets the next divider
                // show.
                if (v.getVisibility() == View.VISIBLE) {
                    lastDivider = v;
                }
                continue;
            }
            // Gone or invisible rows leave the memory unchanged, so they neither allow nor block a
            // following divider.
            int visibility = v.getVisibility();
            if (visibility == View.VISIBLE) {
                lastDivider = v;
            }
        }
    }

    /**
     * Returns the rate with four decimals followed by the converted amount in brackets. The
     * converted amount is transaction.amount times the rate via DecimalUtils.multiply2, formatted
     * to two decimals with the target currency's symbol inside the trans_amount_to string. For
     * amount 100 and rate 0.5 the bracketed part formats 50. It reads this.transaction, so it
     * needs a loaded transaction.
     */
    protected String formatAmount(String currency, double rate) {
        String startDotText = DecimalUtils.formatNumber(rate, 4) +
                " (" + getResources().getString(R.string.trans_amount_to,
                FormatUtils.formatCurrency(this, DecimalUtils.multiply2(this.transaction.amount, rate), 2, Currencies.getCurrency(this, currency).symbol)) +
                ")";
        return startDotText;
    }

    /**
     * Same bracketed conversion as formatAmount, but driven by the given amount instead of the
     * transaction's, and led by that amount in currencyA. showTransaction uses it for the handling
     * charge, whose amount and currencies are its own. For amount 20 and rate 0.5 it shows 20 in
     * currencyA and 10 in currencyB.
     */
    protected String formatConvertedAmount(String currencyA, double amountA, String currencyB, double rate) {
        return FormatUtils.formatCurrency(this, amountA, 2, Currencies.getCurrency(this, currencyA).symbol) +
                " (" + getResources().getString(R.string.trans_amount_to,
                FormatUtils.formatCurrency(this, DecimalUtils.multiply2(amountA, rate), 2, Currencies.getCurrency(this, currencyB).symbol)) +
                ")";

    }

    /**
     * Binds every row view by id and attaches click handlers. It runs in onCreate before any data
     * is loaded, so most handlers check the transaction for null or call a method that does. Edit
     * handlers follow one pattern: write through a set* helper or DAO, give the data manager an
     * "update" with the transaction, call refreshData(true) and show a toast.
     */
    private void initViews() {
        setMoreEnabled(false);

        // The title-bar delete button only opens the confirmation dialog; rows are removed only
        // after confirming in showDeleteDialog.
        ImageView imageView = addActionButton(R.drawable.ic_delete_black_24dp, 0, null, getString(R.string.app_delete_transaction));
        imageView.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        imageView.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        contentLayout = (LinearLayout) findViewById(R.id.content_ll);
        projectDivider = findViewById(R.id.project_divider);
        merchantDivider = findViewById(R.id.merchant_divider);
        tagDivider = findViewById(R.id.tag_divider);

        chargeDivider = findViewById(R.id.charge_divider);
        chargeLayout = (LinearLayout) findViewById(R.id.charge_ll);
        chargeText = (TextView) findViewById(R.id.charge_tv);
        chargeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showChargeDialog();
            }
        });

        baseRateDivider = findViewById(R.id.base_rate_divider);
        baseRateLayout = (LinearLayout) findViewById(R.id.base_rate_ll);
        baseRateText = (TextView) findViewById(R.id.base_rate_tv);

        blenderLayout = (LinearLayout) findViewById(R.id.blender_ll);
        blenderNameText = (TextView) findViewById(R.id.blender_name_tv);
        blenderValueText = (TextView) findViewById(R.id.blender_value_tv);
        blenderDivider = findViewById(R.id.blender_divider);
        // The counterpart and repayment-note rows are display only; tapping them just shows the
        // not-editable toast.
        blenderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(R.string.com_not_editable);
            }
        });

        repaymentLayout = (LinearLayout) findViewById(R.id.repayment_ll);
        repaymentValueText = (TextView) findViewById(R.id.repayment_value_tv);
        repaymentDivider = findViewById(R.id.repayment_divider);
        repaymentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(R.string.com_not_editable);
            }
        });

        repaymentDateLayout = (LinearLayout) findViewById(R.id.repayment_date_ll);
        repaymentDateText = (TextView) findViewById(R.id.repayment_date_value_tv);
        repaymentDateDivider = findViewById(R.id.repayment_date_divider);
        repaymentDateLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showRepaymentDateDialog();
            }
        });

        accountRateLayout = (LinearLayout) findViewById(R.id.account_rate_ll);
        accountRateText = (TextView) findViewById(R.id.account_rate_tv);
        accountRateDivider = findViewById(R.id.account_rate_divider);

        outRateLayout = (LinearLayout) findViewById(R.id.out_rate_ll);
        outRateText = (TextView) findViewById(R.id.out_rate_tv);
        outRateDivider = findViewById(R.id.out_rate_divider);

        inRateLayout = (LinearLayout) findViewById(R.id.in_rate_ll);
        inRateText = (TextView) findViewById(R.id.in_rate_tv);
        inRateDivider = findViewById(R.id.in_rate_divider);

        notesLayout = (LinearLayout) findViewById(R.id.notes_ll);
        notesText = (TextView) findViewById(R.id.notes_tv);
        tagsLine = (AutoLinefeedLayout) findViewById(R.id.tags_line);
        tagsLayout = (LinearLayout) findViewById(R.id.tags_ll);
        tagsText = (TextView) findViewById(R.id.tags_tv);
        categoryLayout = (LinearLayout) findViewById(R.id.category_ll);
        categoryText = (TextView) findViewById(R.id.category_tv);
        merchantLayout = (LinearLayout) findViewById(R.id.merchant_ll);
        merchantText = (TextView) findViewById(R.id.merchant_tv);

        amountView = (ImageAttrView) findViewById(R.id.amount_view);
        amountView.setRootPadding(0, 0, 0, 0);
        amountView.setLayoutFitImageCount(true);
        amountView.setImageGapWidth(DensityUtils.dpToPx(this, 8));
        amountView.setDivider(false);

        accountLayout = (LinearLayout) findViewById(R.id.account_ll);
        accountText = (TextView) findViewById(R.id.account_tv);
        accountDivider = findViewById(R.id.account_divider);
        outAccountLayout = (LinearLayout) findViewById(R.id.out_account_ll);
        outAccountText = (TextView) findViewById(R.id.out_account_tv);
        outAccountDivider = findViewById(R.id.out_account_divider);

        inAccountLayout = (LinearLayout) findViewById(R.id.in_account_ll);
        inAccountText = (TextView) findViewById(R.id.in_account_tv);
        inAccountDivider = findViewById(R.id.in_account_divider);
        projectLayout = (LinearLayout) findViewById(R.id.project_ll);
        projectText = (TextView) findViewById(R.id.project_tv);
        dateText = (TextView) findViewById(R.id.date_tv);
        timeText = (TextView) findViewById(R.id.time_tv);
        dateLayout = (LinearLayout) findViewById(R.id.date_ll);
        timeLayout = (LinearLayout) findViewById(R.id.time_ll);
        timeDivider = findViewById(R.id.time_divider);

        budgetLayout = (LinearLayout) findViewById(R.id.not_included_in_budget_ll);
        budgetContentLayout = (LinearLayout) findViewById(R.id.not_included_in_budget_content_ll);
        budgetImage = (ImageView) findViewById(R.id.not_included_in_budget_iv);
        budgetImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        budgetContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                // Toggles transaction.deleted, the flag showTransaction renders as the
                // not-in-budget checkbox, and saves the whole transaction before the refresh
                // redraws the row.
                transaction.deleted = !transaction.deleted;
                TransactionDao.update(getMainDatabase(), transaction);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }
        });
        baseRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                String title = getResources().getString(R.string.trans_rate_to_base);
                // The dialog previews transaction.amount converted at the current rate. A new
                // value is accepted only when above zero and different from the stored rate: the
                // same value is ignored silently, and zero or negative shows a toast. setRate then
                // updates every rate slot whose currency equals baseCurrencyCode, not just
                // baseRate.
                showRateDialog(title, transaction.amount, transaction.baseRate, transaction.currencyCode, transaction.baseCurrencyCode, new EditRateDialog.OnValueConfirmListener() {
                    @Override
                    public void onValueConfirm(double value) {
                        if (value > 0 && value != transaction.baseRate) {
                            setRate(transaction.baseCurrencyCode, value);
                            getDataManager().setAction("update");
                            getDataManager().setData(transaction);
                            refreshData(true);
                            showToast(R.string.trans_updated);
                        } else if (value <= 0) {
                            showToast(R.string.trans_rate_must_more_zero);
                        }
                    }
                });
            }
        });
        accountRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                String title = getResources().getString(R.string.trans_rate_to_account);
                // Same acceptance rule as the base-rate handler, compared against accountRate and
                // saved for the account currency.
                showRateDialog(title, transaction.amount, transaction.accountRate, transaction.currencyCode, transaction.accountCurrencyCode, new EditRateDialog.OnValueConfirmListener() {
                    @Override
                    public void onValueConfirm(double value) {
                        if (value > 0 && value != transaction.accountRate) {
                            setRate(transaction.accountCurrencyCode, value);
                            getDataManager().setAction("update");
                            getDataManager().setData(transaction);
                            refreshData(true);
                            showToast(R.string.trans_updated);
                        } else if (value <= 0) {
                            showToast(R.string.trans_rate_must_more_zero);
                        }
                    }
                });
            }
        });
        outRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                String title = getResources().getString(R.string.trans_rate_to_out);
                // Same acceptance rule, against outRate. Here the toast is shown before the
                // refresh rather than after.
                showRateDialog(title, transaction.amount, transaction.outRate, transaction.currencyCode, transaction.outCurrencyCode, new EditRateDialog.OnValueConfirmListener() {
                    @Override
                    public void onValueConfirm(double value) {
                        if (value > 0 && value != transaction.outRate) {
                            setRate(transaction.outCurrencyCode, value);
                            showToast(R.string.trans_updated);
                            getDataManager().setAction("update");
                            getDataManager().setData(transaction);
                            refreshData(true);
                        } else if (value <= 0) {
                            showToast(R.string.trans_rate_must_more_zero);
                        }
                    }
                });
            }
        });
        inRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                String title = getResources().getString(R.string.trans_rate_to_in);
                // Same acceptance rule, against inRate for the in-account currency.
                showRateDialog(title, transaction.amount, transaction.inRate, transaction.currencyCode, transaction.inCurrencyCode, new EditRateDialog.OnValueConfirmListener() {
                    @Override
                    public void onValueConfirm(double value) {
                        if (value > 0 && value != transaction.inRate) {
                            setRate(transaction.inCurrencyCode, value);
                            showToast(R.string.trans_updated);
                            getDataManager().setAction("update");
                            getDataManager().setData(transaction);
                            refreshData(true);
                        } else if (value <= 0) {
                            showToast(R.string.trans_rate_must_more_zero);
                        }
                    }
                });
            }
        });

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });

        //set onclick listeners
        amountView.setOnAttrClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the calculator with request code 101, the absolute amount and the
                // transaction's currency; onActivityResult applies the sign again from type and
                // subtype.
                if (transaction != null) {
                    ActivityNavigator.openCalculatorForCurrency(EditTransactionActivity.this, 101, Math.abs(transaction.amount),
                            Currencies.getCurrency(getApplicationContext(), transaction.currencyCode), true);
                }
            }
        });

        amountView.setImageTouchHelper(new ImageAttrView.ImageActionListener() {
            @Override
            public void onEmptyClick() {
                // With the picture display setting off, tapping the empty slot opens the display
                // options screen instead of the picker. Otherwise the picker's option dialog is
                // capped at the account manager's maximum image count.
                if (!getSettings().isDisplayPicture()) {
                    ActivityNavigator.openDisplayOption(EditTransactionActivity.this);
                    return;
                }
                imageSelector.showOptionDialog(getAccountManager().getMaxImageCount());
            }

            @Override
            public void onImageClick(View view, List<String> paths, int selected, String path) {
                // The paths are copied into a new ArrayList for the preview. The event key passed
                // along matches the one registerImageDeleteListener subscribes to, which is how
                // deletions in the preview reach this screen.
                ActivityNavigator.openImagePreview(EditTransactionActivity.this, new ArrayList<String>(paths), selected, "transaction.edit.image.delete", view);
            }
        });

        outAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                // The out account cannot be changed for incoming-transfer or installment subtypes;
                // otherwise the picker opens in slot 2, which showAccountSelector maps to
                // outAccountId.
                if (transaction.subtype.isIncomingTransfer() || transaction.subtype.isInstallment()) {
                    showToast(R.string.com_not_editable);
                    return;
                }
                showAccountSelector(2);
            }
        });
        inAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                // Mirror of the out-account rule: outgoing-transfer and installment subtypes lock
                // the in account, and slot 3 maps to inAccountId.
                if (transaction.subtype.isOutgoingTransfer() || transaction.subtype.isInstallment()) {
                    showToast(R.string.com_not_editable);
                    return;
                }
                showAccountSelector(3);
            }
        });
        projectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                showProjectDialog(transaction);
            }
        });

        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                // Slot 1 is the single account used by expenses and incomes; it is locked when the
                // subtype fixes it, takes it from a link, or is an installment.
                if (transaction.subtype.isAccountFixed() || transaction.subtype.isAccountFromLink() || transaction.subtype.isInstallment()) {
                    showToast(R.string.com_not_editable);
                    return;
                }
                showAccountSelector(1);
            }
        });
        notesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotesDialog();
            }
        });
        tagsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagDialog();
            }
        });

        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transaction == null) {
                    return;
                }
                // Only the NONE subtype and the listed missing, refund, handling-charge and
                // reimbursement-lending subtypes allow a category change.
                // TRANSFER_REIMBURSEMENT_LENDING is the one listed subtype that goes to the
                // repayment category picker instead of the general one.
                if (transaction.subtype == TransactionSubtype.NONE
                        || transaction.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING
                        || transaction.subtype == TransactionSubtype.EXPENSE_MISSING
                        || transaction.subtype == TransactionSubtype.EXPENSE_REFUND
                        || transaction.subtype == TransactionSubtype.EXPENSE_HANDLING_CHARGE
                        || transaction.subtype == TransactionSubtype.INCOME_MISSING
                        || transaction.subtype == TransactionSubtype.INCOME_REFUND) {
                    if (transaction.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
                        showRepaymentDialog();
                    } else {
                        showCategoryDialog();
                    }
                } else {
                    showToast(R.string.com_not_editable);
                }
            }
        });
        merchantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMerchantDialog();
            }
        });
    }

    /**
     * Transfers use the out and in account rows in place of the single account row. A rate row
     * shows only when its side has a currency that differs, ignoring case, from the transaction's.
     * With transaction currency CNY, an out account in USD shows the out-rate row and an in
     * account in CNY hides the in-rate row. hideEmptyDividers later overrides the divider settings
     * made here.
     */
    private void showTransferFields() {
        accountLayout.setVisibility(View.GONE);
        accountDivider.setVisibility(View.GONE);

        outAccountLayout.setVisibility(View.VISIBLE);
        outAccountDivider.setVisibility(View.VISIBLE);
        inAccountLayout.setVisibility(View.VISIBLE);
        inAccountDivider.setVisibility(View.VISIBLE);

        accountRateLayout.setVisibility(View.GONE);
        accountRateDivider.setVisibility(View.GONE);

        outRateLayout.setVisibility(View.VISIBLE);
        outRateDivider.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(transaction.outCurrencyCode) || transaction.currencyCode.equalsIgnoreCase(transaction.outCurrencyCode)) {
            outRateLayout.setVisibility(View.GONE);
            outRateDivider.setVisibility(View.GONE);
        }

        inRateLayout.setVisibility(View.VISIBLE);
        inRateDivider.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(transaction.inCurrencyCode) || transaction.currencyCode.equalsIgnoreCase(transaction.inCurrencyCode)) {
            inRateLayout.setVisibility(View.GONE);
            inRateDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Expenses show the single account row and hide the transfer rows. The account-rate row uses
     * the same currency comparison as the transfer rate rows: hidden when the account has no
     * currency or the same one.
     */
    private void showExpenseFields() {
        accountLayout.setVisibility(View.VISIBLE);
        accountDivider.setVisibility(View.VISIBLE);
        outAccountLayout.setVisibility(View.GONE);
        outAccountDivider.setVisibility(View.GONE);
        inAccountLayout.setVisibility(View.GONE);
        inAccountDivider.setVisibility(View.GONE);

        accountRateLayout.setVisibility(View.VISIBLE);
        accountRateDivider.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(transaction.accountCurrencyCode) || transaction.currencyCode.equalsIgnoreCase(transaction.accountCurrencyCode)) {
            accountRateLayout.setVisibility(View.GONE);
            accountRateDivider.setVisibility(View.GONE);
        }

        outRateLayout.setVisibility(View.GONE);
        outRateDivider.setVisibility(View.GONE);
        inRateLayout.setVisibility(View.GONE);
        inRateDivider.setVisibility(View.GONE);
    }

    /**
     * Income uses the same row layout as expense; this method sets exactly the same visibilities
     * as showExpenseFields.
     */
    private void showIncomeFields() {
        accountLayout.setVisibility(View.VISIBLE);
        accountDivider.setVisibility(View.VISIBLE);
        outAccountLayout.setVisibility(View.GONE);
        outAccountDivider.setVisibility(View.GONE);
        inAccountLayout.setVisibility(View.GONE);
        inAccountDivider.setVisibility(View.GONE);

        accountRateLayout.setVisibility(View.VISIBLE);
        accountRateDivider.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(transaction.accountCurrencyCode) || transaction.currencyCode.equalsIgnoreCase(transaction.accountCurrencyCode)) {
            accountRateLayout.setVisibility(View.GONE);
            accountRateDivider.setVisibility(View.GONE);
        }

        outRateLayout.setVisibility(View.GONE);
        outRateDivider.setVisibility(View.GONE);
        inRateLayout.setVisibility(View.GONE);
        inRateDivider.setVisibility(View.GONE);
    }

    /**
     * Deletes by transactionId, not transaction.id, inside one SQLite transaction. The linked
     * handling charge is looked up before the transaction starts; if one exists, it and the link
     * rows for this transaction are deleted too. setTransactionSuccessful marks the work for
     * commit, and endTransaction in the finally block commits it, or rolls all of it back if a
     * delete threw first.
     */
    private void deleteTransaction() {
        SQLiteDatabase db = getMainDatabase();
        Transaction charge = TransactionLinkDao.findLinkedTransaction(getMainDatabase(), transactionId, HandingChargeType.HANDING_CHARGE);

        db.beginTransaction();
        try {
            TransactionDao.deleteById(db, transactionId);
            if (charge != null) {
                TransactionDao.deleteById(db, charge.id);
                TransactionLinkDao.deleteByTransaction(db, transactionId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * With no tags the placeholder text shows and the tag line hides. Otherwise the line is
     * emptied before inflating one transaction_tag_item per tag, so repeated refreshes do not
     * stack old chips.
     */
    private void showTags() {
        if (transaction == null) {
            return;
        }
        if (transaction.tags == null || transaction.tags.isEmpty()) {
            tagsText.setVisibility(View.VISIBLE);
            tagsLine.setVisibility(View.GONE);
            return;
        }
        tagsText.setVisibility(View.GONE);
        tagsLine.setVisibility(View.VISIBLE);
        tagsLine.removeAllViews();
        for (int i = 0; i < transaction.tags.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.transaction_tag_item, null);
            TextView textView = (TextView) view.findViewById(R.id.tag_tv);
            textView.setText(transaction.tags.get(i).name);
            tagsLine.addView(view);
        }
    }

    /**
     * The confirmation dialog is created once and reused. Its handler reads the transaction field
     * when tapped, so it acts on the currently loaded object rather than the one present when the
     * dialog was built.
     */
    private void showDeleteDialog() {
        if (transaction == null) {
            showToast(R.string.trans_not_exists);
            return;
        }
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog2(this);
            deleteDialog.setMessage(R.string.trans_delete_alert);
            deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();

                    // The order matters: the rows are deleted, the data manager gets a "delete"
                    // action with the removed transaction, refreshData runs, and the screen
                    // finishes before the toast.
                    deleteTransaction();

                    getDataManager().setAction("delete");
                    getDataManager().setData(transaction);
                    refreshData(true);
                    finish();
                    showToast(R.string.trans_deleted);
                }
            });
        }
        deleteDialog.show();
    }

    /**
     * The picker preselects transaction.revision, and setMerchant stores the chosen item's id back
     * into that same field, so revision holds the merchant id on this screen.
     */
    private void showMerchantDialog() {
        if (transaction == null) {
            return;
        }
        if (merchantDialog != null) {
            merchantDialog.dismiss();
        }
        merchantDialog = new MerchantDialog(this, getMainDatabase());
        merchantDialog.setListener(new MerchantDialog.OnMerchantSelectListener() {
            @Override
            public void onMerchantSelected(MerchantItem item) {
                setMerchant(item);
                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }
        });
        merchantDialog.selectMerchant(transaction.revision);
        merchantDialog.show();
    }

    /**
     * Stores the repayment date in milliseconds in refundOfId and saves the whole transaction; the
     * caller does the refresh.
     */
    private void setRepaymentDate(long repaymentDate) {
        transaction.refundOfId = repaymentDate;
        TransactionDao.update(getMainDatabase(), transaction);
    }

    /**
     * Saved state takes priority over the intent, so a recreated activity keeps its id; an intent
     * without the extra yields -1.
     */
    private void readTransactionId(Bundle savedInstanceState) {
        transactionId = savedInstanceState != null ?
                savedInstanceState.getLong("id")
                : getIntent().getLongExtra("id", -1);
    }

    /**
     * Builds a fresh EditRateDialog on each call, passing the raw amount and the two currency
     * codes. The amount field is preset to DecimalUtils.multiplyAbs(amount, rate), and the rate
     * field to the current rate, which may be -1 when unknown.
     */
    private void showRateDialog(String title, double amount, double rate, String baseCurrency, String accountCurrency, EditRateDialog.OnValueConfirmListener listener) {
        if (rateDialog != null) {
            rateDialog.dismiss();
        }
        rateDialog = new EditRateDialog(this, amount, baseCurrency, accountCurrency);
        rateDialog.setTitle(title);
        rateDialog.setAmount(DecimalUtils.multiplyAbs(amount, rate));
        rateDialog.setRate(rate);
        rateDialog.setListener(listener);
        rateDialog.show();
    }

    /**
     * The selected tags are written with TransactionDao.saveSplits under the transaction id; the
     * caller refreshes afterwards so the tag row is redrawn.
     */
    private void saveTags(List<Category> categories) {
        TransactionDao.saveSplits(getMainDatabase(), transaction.id, categories);
    }

    /**
     * A null account stores -1 as the id. For a real account, the access time is stamped in whole
     * seconds since the epoch, cast to int.
     */
    private void setAccount(Account account) {
        transaction.accountId = account == null ? -1 : account.id;
        TransactionDao.update(getMainDatabase(), transaction);

        if (account != null) {
            AccountDao.updateAccessTime(getMainDatabase(), account.id, (int) (System.currentTimeMillis() / 1000));
        }
    }

    private void setMerchant(MerchantItem item) {
        transaction.revision = item.id;
        TransactionDao.update(getMainDatabase(), transaction);
    }

    /**
     * project must not be null; both project callbacks check it before calling.
     */
    private void setProject(Project project) {
        transaction.projectId = project.id;
        TransactionDao.update(getMainDatabase(), transaction);
    }

    /**
     * The parameter shadows the field of the same name: the selection is preset from it and the
     * callbacks pass it to setData, while setProject writes to the field. A rename does not change
     * the transaction and only refreshes.
     */
    private void showProjectDialog(final Transaction transaction) {
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        projectDialog = new ProjectDialog(this, getMainDatabase());
        projectDialog.setListener(new ProjectDialog.OnProjectSelectListener() {
            @Override
            public void onProjectChosen(Project project) {
                if (project == null) {
                    return;
                }
                setProject(project);

                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }

            @Override
            public void onProjectCreated(Project project) {
                if (project == null) {
                    return;
                }
                setProject(project);

                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }

            @Override
            public void onProjectRenamed(Project project) {
                refreshData(true);
            }
        });
        projectDialog.selectProject(transaction.projectId);
        projectDialog.show();
    }

    /**
     * Maps the type to its row layout. PUBLIC throws UnsupportedOperationException and any other
     * unlisted type throws IllegalStateException, so showTransaction cannot finish for those
     * types.
     */
    private void showTransactionType(TransactionType transactionType) {
        switch (transactionType) {
            case EXPENSE:
                showExpenseFields();
                break;
            case INCOME:
                showIncomeFields();
                break;
            case PUBLIC:
                throw new UnsupportedOperationException("public type is deprecated.");
            case TRANSFER:
                showTransferFields();
                break;
            default:
                throw new IllegalStateException("unknown type:" + transactionType);
        }
    }

    /**
     * Saves the transaction first, then stamps the chosen category's access time in seconds and
     * saves the category too; category ids of 0 or less are not stamped.
     */
    private void setCategory(Category2 category) {
        transaction.categoryId = category.categoryId;
        TransactionDao.update(getMainDatabase(), transaction);
        if (category.categoryId > 0) {
            category.accessTime = (int) (System.currentTimeMillis() / 1000L);
            CategoryDao.update(getMainDatabase(), category);
        }
    }

    /**
     * The dialog is built for the transaction's type, so it offers categories matching expense,
     * income or transfer; a selection goes through setCategory and a refresh.
     */
    private void showCategoryDialog() {
        if (transaction == null) {
            return;
        }
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }
        categoryDialog = new CategoryDialog(this, getMainDatabase(), transaction.type, false);

        categoryDialog.setOnCategorySelectListener(new CategoryDialog.OnCategorySelectListener() {
            @Override
            public void onCategorySelected(Category2 category) {
                setCategory(category);
                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }
        });
        categoryDialog.show();
    }

    /**
     * The preselected id comes from the category the subtype resolves to; the chosen category is
     * saved through the same setCategory path as the general picker.
     */
    private void showRepaymentDialog() {
        if (repaymentDialog != null) {
            repaymentDialog.dismiss();
        }

        Category2 category = transaction.subtype.getCategory(getApplicationContext(), getMainDatabase());
        assert category != null;
        repaymentDialog = new CategorySelectDialog(this, getMainDatabase(), transaction.type, category.categoryId);
        repaymentDialog.setOnCategorySelectedListener(new CategorySelectDialog.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(Category2 category) {
                setCategory(category);
                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }
        });
        repaymentDialog.show();
    }

    /**
     * Unlike most dialogs here, the tag dialog is built once, and its done handler reads the
     * selection, saves it through saveTags and refreshes. The current tags are preselected only
     * when there are any.
     */
    private void showTagDialog() {
        if (transaction == null) {
            return;
        }
        if (tagDialog == null) {
            tagDialog = new TagSelectDialog(this, getMainDatabase());
            tagDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tagDialog.dismiss();
                    ArrayList<Category> categories = tagDialog.getSelectedTags();
                    saveTags(categories);
                    showToast(R.string.trans_updated);
                    getDataManager().setAction("update");
                    getDataManager().setData(transaction);
                    refreshData(true);
                }
            });
        }

        if (transaction.tags != null && !transaction.tags.isEmpty()) {
            tagDialog.setSelectedTags(transaction.tags);
        }

        tagDialog.show();
    }

    /**
     * The editor is capped at 256 characters and prefilled from notesText, the value on screen,
     * rather than from transaction.note; showTransaction keeps the two in step.
     */
    private void showNotesDialog() {
        if (transaction == null) {
            return;
        }
        if (notesDialog != null) {
            notesDialog.dismiss();
        }
        notesDialog = new EditDialog(this);
        notesDialog.setTitle(R.string.app_notes);
        notesDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        notesDialog.setText(notesText.getText());
        notesDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesDialog.dismiss();
                setNotes(notesDialog.getText());
                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }
        });
        // The cursor is moved to the end only for non-blank text; a failure there is printed and
        // ignored so the dialog still opens.
        if (!TextUtils.isEmpty(notesText.getText().toString().trim())) {
            try {
                notesDialog.setCursorPosition(notesText.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notesDialog.show();
    }

    /**
     * Only hour and minute change; the date and seconds come from the stored value. A stored
     * 09:15:42 with 18:30 chosen becomes 18:30:42 on the same day, then is converted back to whole
     * seconds for setTransactionTime.
     */
    private void showTimeDialog() {
        if (transaction == null) {
            return;
        }
        if (timeDialog != null) {
            timeDialog.dismiss();
        }
        timeDialog = new TimePickerDialog(this);
        Calendar calendar = Calendar.getInstance();
        // datePosted is in seconds. Casting to long before multiplying by 1000 keeps the
        // millisecond value from overflowing int.
        calendar.setTimeInMillis((long) transaction.datePosted * 1000L);
        timeDialog.setTime(true, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        timeDialog.setListener(new TimePickerDialog.TimeSelectListener() {
            @Override
            public void onTimeSelected(TimePicker timePicker, int hour, int minute) {
                timeDialog.dismiss();

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis((long) transaction.datePosted * 1000L);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                long time = calendar.getTimeInMillis();
                setTransactionTime((int) (time / 1000));
                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }
        });
        timeDialog.show();
    }

    /**
     * Only year, month and day are replaced, keeping the stored time of day. Calendar months are
     * zero-based, and setDate receives them from the same Calendar API, so no offset is applied
     * either way.
     */
    private void showDateDialog() {
        if (transaction == null) {
            return;
        }
        if (dateDialog != null) {
            dateDialog.dismiss();
        }
        dateDialog = new CalendarDialog(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) transaction.datePosted * 1000L);
        dateDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.setOnDateSelectedListener(new CalendarDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(CalendarDialog dialog, int year, int month, int dayOfMonth) {
                dateDialog.dismiss();

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis((long) transaction.datePosted * 1000L);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                long date = calendar.getTimeInMillis();
                setTransactionTime((int) (date / 1000));

                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }
        });
        dateDialog.show();
    }

    private void showRepaymentDateDialog() {
        if (transaction == null) {
            return;
        }
        if (repaymentDateDialog != null) {
            repaymentDateDialog.dismiss();
        }
        repaymentDateDialog = new DatePickerDialog(this);
        repaymentDateDialog.initView();
        Calendar calendar = Calendar.getInstance();
        // refundOfId is in milliseconds, unlike datePosted, which is in seconds. A value
        // of 0 or less means no repayment date, and the picker then opens on today.
        calendar.setTimeInMillis(transaction.refundOfId > 0 ? transaction.refundOfId : System.currentTimeMillis());
        repaymentDateDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        repaymentDateDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int month, int dayOfMonth) {
                repaymentDateDialog.dismiss();

                // The chosen day is set on a Calendar that starts from the current moment, then
                // passed through DateUtils.setStartOfDay before setRepaymentDate stores it in
                // milliseconds.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                DateUtils.setStartOfDay(calendar);

                long date = calendar.getTimeInMillis();
                setRepaymentDate(date);

                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }
        });
        repaymentDateDialog.show();
    }

    /**
     * Reached only from the charge row, which showTransaction shows only when handlingCharge is
     * set. A non-zero charge prefills the input with its absolute value through
     * roundToMinPrecision with precision 6. A zero charge leaves the input empty so the hint
     * shows.
     */
    private void showChargeDialog() {
        if (chargeDialog != null) {
            chargeDialog.dismiss();
        }
        chargeDialog = new AmountDialog(this);
        chargeDialog.setTitle(R.string.app_handling_charge);
        chargeDialog.setEmptyHintRes(R.string.trans_charge_input_null_hint);
        if (transaction.handlingCharge.amount != 0) {
            chargeDialog.setAmount(DecimalUtils.roundToMinPrecision(Math.abs(transaction.handlingCharge.amount), 6));
        }
        chargeDialog.setOnAmountListener(new AmountDialog.OnAmountListener() {
            @Override
            public void onAmount(double value) {
                // Charges are stored as negative whatever sign was typed: 5 and -5 both become -5.
                // Only the charge record is saved, and the data manager receives the charge rather
                // than the transfer.
                transaction.handlingCharge.amount = -Math.abs(value);
                TransactionDao.update(getMainDatabase(), transaction.handlingCharge);
                getDataManager().setAction("update");
                getDataManager().setData(transaction.handlingCharge);
                refreshData(true);
                showToast(R.string.trans_updated);
            }
        });
        chargeDialog.show();
    }


    /**
     * The amount is always replaced. A currency change, compared ignoring case, also resets all
     * four rates to -1, which showTransaction renders as the rate-failed text until new rates are
     * entered.
     */
    private void setAmountAndCurrency(String currency, double amount) {
        transaction.amount = amount;
        if (!currency.equalsIgnoreCase(transaction.currencyCode)) {
            transaction.currencyCode = currency;
            transaction.baseRate = -1L;
            transaction.accountRate = -1;
            transaction.outRate = -1;
            transaction.inRate = -1;
        }
        TransactionDao.update(getMainDatabase(), transaction);
    }

    /**
     * Same pattern as setAccount, for the transfer's source side: a null account stores -1, and a
     * real one gets its access time stamped.
     */
    private void setOutAccount(Account account) {
        transaction.outAccountId = account == null ? -1 : account.id;
        TransactionDao.update(getMainDatabase(), transaction);
        if (account != null) {
            AccountDao.updateAccessTime(getMainDatabase(), account.id, (int) (System.currentTimeMillis() / 1000));
        }
    }

    /**
     * Writes the rate to every slot whose currency matches, not only the one edited: if the base
     * and account currencies are both USD, editing either rate sets both. Slots with no currency
     * code never match. The transaction is then saved once.
     */
    private void setRate(String currency, double rate) {
        if (currency.equalsIgnoreCase(transaction.baseCurrencyCode)) {
            transaction.baseRate = rate;
        }
        if (currency.equalsIgnoreCase(transaction.accountCurrencyCode)) {
            transaction.accountRate = rate;
        }
        if (currency.equalsIgnoreCase(transaction.outCurrencyCode)) {
            transaction.outRate = rate;
        }
        if (currency.equalsIgnoreCase(transaction.inCurrencyCode)) {
            transaction.inRate = rate;
        }
        TransactionDao.update(getMainDatabase(), transaction);
    }

    private void setInAccount(Account account) {
        transaction.inAccountId = account == null ? -1 : account.id;
        TransactionDao.update(getMainDatabase(), transaction);
        if (account != null) {
            AccountDao.updateAccessTime(getMainDatabase(), account.id, (int) (System.currentTimeMillis() / 1000));
        }
    }

    /**
     * which picks the slot: 1 is the single account, 2 the out account, 3 the in account, and any
     * other value does nothing. A null selection clears the slot unless it is already empty (id 0
     * or less). A real account is refused for slot 2 or 3 when it is already the other side of the
     * transfer, and ignored when unchanged. Only an actual change reaches the update, refresh and
     * toast at the end.
     */
    private void showAccountSelector(final int which) {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new AccountPickerDialog(this, getMainDatabase());
        accountDialog.setOnAccountSelectedListener(new AccountPickerDialog.OnAccountSelectedListener() {
            @Override
            public void onAccountSelected(Account account) {
                if (account == null) {
                    if (which == 1) {
                        if (transaction.accountId <= 0) {
                            return;
                        }
                        setAccount(null);
                    } else if (which == 2) {
                        if (transaction.outAccountId <= 0) {
                            return;
                        }
                        setOutAccount(null);
                    } else if (which == 3) {
                        if (transaction.inAccountId <= 0) {
                            return;
                        }
                        setInAccount(null);
                    } else {
                        return;
                    }
                } else {
                    if (which == 1) {
                        if (transaction.accountId == account.id) {
                            return;
                        }
                        setAccount(account);
                    } else if (which == 2) {
                        if (account.id == transaction.inAccountId) {
                            showToast(R.string.trans_transfer_can_not_same_account);
                            return;
                        }
                        if (transaction.outAccountId == account.id) {
                            return;
                        }
                        setOutAccount(account);
                    } else if (which == 3) {
                        if (account.id == transaction.outAccountId) {
                            showToast(R.string.trans_transfer_can_not_same_account);
                            return;
                        }
                        if (transaction.inAccountId == account.id) {
                            return;
                        }
                        setInAccount(account);
                    } else {
                        return;
                    }
                }
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
                showToast(R.string.trans_updated);
            }
        });
        accountDialog.show();
    }

    /**
     * time is in seconds since the epoch, the unit that showTransaction and the date and time
     * dialogs multiply by 1000.
     */
    private void setTransactionTime(int time) {
        transaction.datePosted = time;
        TransactionDao.update(getMainDatabase(), transaction);
    }

    private void setNotes(String notes) {
        transaction.note = notes;
        TransactionDao.update(getMainDatabase(), transaction);
    }

    @Override
    public void onDataRefreshed() {
        // -1 is the value readTransactionId falls back to when the intent has no id; the rows then
        // stay empty.
        if (transactionId == -1) {
            showToast(R.string.trans_not_exists);
            return;
        }

        // The transaction is reloaded from the database on every refresh, replacing the field, so
        // handlers work on a fresh object after each refreshData. Transfers get their handling
        // charge attached through the link table, and image paths are read from the attachments of
        // this transaction id before showTransaction draws.
        transaction = TransactionDao.findById(getMainDatabase(), transactionId);
        if (transaction == null) {
            showToast(R.string.trans_not_exists);
            return;
        }
        if (transaction.type == TransactionType.TRANSFER) {
            Transaction charge = TransactionLinkDao.findLinkedTransaction(getMainDatabase(), transaction.id, HandingChargeType.HANDING_CHARGE);
            if (charge != null) {
                transaction.handlingCharge = charge;
            }
        }

        transaction.imagePaths = AttachFileDao.getFilePaths(getMainDatabase(), String.valueOf(transaction.id), AttachFile.TargetType.TRANSACTION, AttachFile.FileType.IMAGE);

        showTransaction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a loaded transaction nothing is forwarded, including results meant for the
        // account dialog and the image picker.
        if (transaction == null) {
            return;
        }

        if (accountDialog != null) {
            accountDialog.handleActivityResult(requestCode, resultCode, data);
        }

        if (imageSelector != null) {
            imageSelector.handleActivityResult(requestCode, resultCode, data);
        }

        // Request code 101 is the calculator opened from the amount row, and the sign is set by
        // type and subtype. An expense turns 25 into -25, but an expense refund keeps 25. An
        // income refund turns 25 into -25, and a transfer turns -25 into 25.
        if (resultCode == RESULT_OK) {
            if (requestCode == 101 && data != null) {
                double amount = data.getDoubleExtra("value", 0);
                String currencyCode = data.getStringExtra("currencyCode");
                if (transaction.type == TransactionType.EXPENSE) {
                    //不管如何输入，支出类型数值为负值。但是如果该支出是退款类型，则需要把面板中的负值转为正值
                    if (transaction.subtype == TransactionSubtype.EXPENSE_REFUND) {
                        amount = Math.abs(amount);
                    } else {
                        amount = -Math.abs(amount);
                    }
                } else if (transaction.type == TransactionType.INCOME) {
                    //收入类的交易如果不是退款类型，那将输入框的负值转为正值；如果是退款类型，支出值要变负
                    if (transaction.subtype == TransactionSubtype.INCOME_REFUND) {
                        amount = -Math.abs(amount);
                    } else {
                        amount = Math.abs(amount);
                    }
                } else if (transaction.type == TransactionType.TRANSFER) {
                    //转账类型数值为正值，如果输入框录入负值将其转换为正值
                    amount = Math.abs(amount);
                }
                // Nothing is saved when both the signed amount and the currency are unchanged.
                if (transaction.amount == amount && transaction.currencyCode.equalsIgnoreCase(currencyCode)) {
                    return;
                }
                setAmountAndCurrency(currencyCode, amount);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
                showToast(R.string.trans_updated);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the delete listener is registered and the id is read before initViews
        // binds the rows, and the image picker is set up afterwards. The transaction itself is
        // loaded later by onDataRefreshed.
        super.onCreate(savedInstanceState);
        setBitmapCache((BitmapCache) null);
        setContentView(R.layout.transaction_edit);
        registerImageDeleteListener();
        readTransactionId(savedInstanceState);
        initViews();

        imageSelector = new ImagePicker(this);
        imageSelector.setOutputDir(AttachStorage.getAttachDir(this));
        imageSelector.setListener(new ImagePicker.ResultListener() {
            @Override
            public void onPathsSelected(List<String> paths) {
                if (transaction == null) {
                    return;
                }
                if (paths == null || paths.isEmpty()) {
                    return;
                }
                // Picked image paths are saved as attachments of the transaction id, and the
                // refresh then re-reads them into transaction.imagePaths.
                AttachFileDao.saveTransactionImageList((LoniceraApplication) getApplication(), getMainDatabase(), transaction.id, paths);
                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);
                refreshData(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialogs it holds, then unregisters the image-delete listener before
        // super.onDestroy.
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        if (tagDialog != null) {
            tagDialog.dismiss();
        }
        if (notesDialog != null) {
            notesDialog.dismiss();
        }
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }
        if (merchantDialog != null) {
            merchantDialog.dismiss();
        }
        if (dateDialog != null) {
            dateDialog.dismiss();
        }
        if (timeDialog != null) {
            timeDialog.dismiss();
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (repaymentDateDialog != null) {
            repaymentDateDialog.dismiss();
        }
        if (repaymentDialog != null) {
            repaymentDialog.dismiss();
        }
        if (chargeDialog != null) {
            chargeDialog.dismiss();
        }
        unregisterImageDeleteListener();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to the picker; imageSelector is assigned in onCreate,
        // so it exists by the time a result arrives.
        imageSelector.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the id lets readTransactionId restore the same transaction after the activity is
        // recreated.
        outState.putLong("id", transactionId);
    }
}
