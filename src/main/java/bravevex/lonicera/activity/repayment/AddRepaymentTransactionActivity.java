/*
 * Builds and saves one new transfer-type transaction for borrowing, lending, repayment, receipt or
 * reimbursement. onCreate reads the subtype and two record ids from the saved state or the launch
 * intent, creates a blank Transaction and hands it to a TransferRecordLoader. It then fills an
 * AttrListView with rows chosen by subtype and settings. Each row, dialog and the calculator
 * result writes straight into the shared transaction field and calls refresh, which makes every
 * row redraw itself from that same object. save checks the required link, may first insert a new
 * borrowing or lending record, then writes the transaction, its handling charge and its images
 * inside one database transaction before closing the screen.
 */
package bravevex.lonicera.activity.repayment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.buxiang.jizhang.R;

import net.simonvt.timepicker.TimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.android.sdk.image.BitmapCache;
import bravevex.android.sdk.image2.ImagePicker;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.AccountPickerDialog;
import bravevex.lonicera.activity.tag.TagSelectDialog;
import bravevex.lonicera.activity.transactions.MerchantDialog;
import bravevex.lonicera.activity.transactions.ProjectDialog;
import bravevex.lonicera.activity.transactions.add.AttrItem;
import bravevex.lonicera.activity.transactions.add.AttrListView;
import bravevex.lonicera.activity.transactions.add.AttrView;
import bravevex.lonicera.activity.transactions.add.ImageAttrItem;
import bravevex.lonicera.activity.transactions.add.ImageAttrView;
import bravevex.lonicera.activity.transactions.add.OnAttrClearListener;
import bravevex.lonicera.activity.transactions.add.OnAttrItemClickListener;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.image.AttachStorage;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Account2;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.MerchantItem;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.database.TransactionLinkDao;
import bravevex.lonicera.util2.DecimalUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.CalendarDialog;
import bravevex.lonicera.widget.DatePickerDialog;
import bravevex.lonicera.widget.EditRateDialog;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.TimePickerDialog;

/**
 * 还款转账
 */
public class AddRepaymentTransactionActivity extends TitleActivity {

    /**
     * The single record that every row edits and every row redraws from. It is created by
     * initTransaction, shared with the loader, and written to the database by save.
     */
    protected Transaction transaction;

    /**
     * Transfer subtype taken from the launch arguments. It decides the title, which rows exist,
     * what validate demands and which record type save creates. readArguments rejects a null or
     * non-transfer value, so the rest of the class can rely on it.
     */
    private TransactionSubtype subtype;

    /**
     * Container for every row; refresh only asks this view to redraw, and each row then pulls its
     * text from transaction.
     */
    private AttrListView attrListView;

    protected AccountPickerDialog accountDialog;

    /**
     * Contact picker used by the borrowing and lending contact row. It is kept in a field so a
     * second open dismisses the first and onDestroy can close it.
     */
    private RepaymentSearchDialog contactDialog;

    /**
     * Picker for existing records of the current repayment type, opened from the repayment row.
     */
    private SearchListDialog repaymentSelectDialog;

    /**
     * Expense category picker, reachable only from the category row that exists for
     * TRANSFER_REIMBURSEMENT_LENDING.
     */
    protected CategorySelectDialog categoryDialog;

    protected DatePickerDialog repaymentDateDialog;     //还款日期选择器
    protected CalendarDialog datePickerDialog;  //日期选择器
    protected TimePickerDialog timePickerDialog;    //时间选择器
    protected ProjectDialog projectDialog;   //项目选择器
    protected MerchantDialog merchantDialog;    //商家选择器
    protected TagSelectDialog tagDialog;    //标签选择器
    protected EditRateDialog rateDialog;    //汇率输入
    protected AmountDialog handlingChargeDialog;    //手续费金额输入

    /**
     * Account book whose currency code becomes the starting currency of the new transaction.
     */
    private AccountBook book;
    /**
     * Exchange rates loaded once in readArguments. If loading throws IOException this stays null
     * and is handed to the loader as it is.
     */
    private ExchangeRates repository;
    /**
     * Loader that works on the same transaction object; dialog callbacks ask it to reload just the
     * part they changed (label, project name, accounts, book) before calling refresh.
     */
    private TransferRecordLoader controller;

    /**
     * Launch id copied into transaction.installmentId, -1 when absent. A positive value with
     * borrowing or lending changes the title and drops the contact row, since the contact is then
     * already known.
     */
    private long blenderId = -1;
    /**
     * Launch id copied into transaction.debtId, -1 when absent. A positive value hides the
     * repayment selector row because the record is already chosen.
     */
    private long repaymentId = -1;

    /**
     * Listener for image deletions made in the preview screen. Once set it is non-null, which
     * stops registerImageDeleteListener from registering a second copy.
     */
    private EventListener imageDeleteListener;

    /**
     * Image picker for attachments; it also needs the activity results and permission results
     * forwarded at the end of the class.
     */
    private ImagePicker permissionHelper;

    /**
     * Reads the three launch values, preferring the saved state so a recreated activity keeps the
     * values it started with, then builds the transaction and the loader. Must run before
     * setupTitleBar, because the rows read both subtype and transaction.
     */
    private void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // fromCode with NONE as default; a null or non-transfer result is rejected just below.
            subtype = TransactionSubtype.fromCode(savedInstanceState.getInt("subtype", TransactionSubtype.NONE.code));
            blenderId = savedInstanceState.getLong("blenderId", -1);
            repaymentId = savedInstanceState.getLong("repaymentId", -1);
        } else {
            subtype = TransactionSubtype.fromCode(getIntent().getIntExtra("subtype", TransactionSubtype.NONE.code));
            blenderId = getIntent().getLongExtra("blenderId", -1);
            repaymentId = getIntent().getLongExtra("repaymentId", -1);
        }
        // Throwing IllegalArgumentException here stops onCreate, so no row or save path ever sees
        // a subtype such as NONE.
        if (subtype == null || !subtype.isTransfer()) {
            throw new IllegalArgumentException("subtype must be transfer!");
        }

        this.book = getAccountBook();
        // A failed load is only printed; the activity continues with repository still null.
        try {
            this.repository = ExchangeRates.load(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // initTransaction needs book (set above) and subtype; the loader is built afterwards
        // because it receives that new transaction instance.
        initTransaction();
        controller = new TransferRecordLoader((LoniceraApplication) getApplication(), book, getMainDatabase(), repository, transaction);
        // Asks the loader to load all of its data for the fresh transaction before any row is
        // created, so the first refresh has something to show.
        controller.loadAll();
    }

    /**
     * Replaces any open rate dialog with a new one built from the base amount and both currency
     * codes, prefilled with DecimalUtils.multiplyAbs of amount and rate and with the rate itself.
     * The caller's listener decides what a confirmed rate does; every caller here rejects values
     * at or below zero.
     */
    private void showRateDialog(String title, double baseAmount, double rate, String baseCurrencyCode, String targetCurrencyCode, final EditRateDialog.OnValueConfirmListener listener) {
        if (rateDialog != null) {
            rateDialog.dismiss();
        }
        rateDialog = new EditRateDialog(this, baseAmount, baseCurrencyCode, targetCurrencyCode);
        rateDialog.setTitle(title);
        rateDialog.setAmount(DecimalUtils.multiplyAbs(baseAmount, rate));
        rateDialog.setRate(rate);
        rateDialog.setListener(listener);
        rateDialog.show();
    }

    /**
     * Fills a default note only when the note is empty and tradeNo is set, using one of four
     * subtype-specific strings with tradeNo as the format argument. Any other subtype leaves the
     * note untouched. save calls it just before the insert, so the note typed by the user always
     * wins.
     */
    private void fillDefaultNote(Transaction transaction) {
        if (transaction == null) {
            return;
        }

        if (!TextUtils.isEmpty(transaction.note)) {
            return;
        }

        if (TextUtils.isEmpty(transaction.tradeNo)) {
            return;
        }

        // -1 means no string chosen; resource ids are positive, so the check below only stops the
        // default branch.
        int stringRed = -1;
        Object[] stringValues = null;
        switch (transaction.subtype) {
            case TRANSFER_BORROWING:
                stringRed = R.string.repayment_lent_me;
                stringValues = new Object[]{transaction.tradeNo};
                break;
            case TRANSFER_LENDING:
                stringRed = R.string.repayment_i_lent;
                stringValues = new Object[]{transaction.tradeNo};
                break;
            case TRANSFER_REPAYMENT:
                stringRed = R.string.repayment_i_return;
                stringValues = new Object[]{transaction.tradeNo};
                break;
            case TRANSFER_RECEIPT:
                stringRed = R.string.repayment_return_me;
                stringValues = new Object[]{transaction.tradeNo};
                break;
            default:
                break;
        }

        // Reached only for subtypes outside the four cases above.
        if (stringRed <= 0) {
            return;
        }
        transaction.note = getString(stringRed, stringValues);
    }

    /**
     * The picker writes chosen images into the attachment directory. Returned paths are appended
     * to the transaction's list, which is created on first use, and refresh makes the amount row
     * redraw its thumbnails.
     */
    private void initImagePicker() {
        permissionHelper = new ImagePicker(this);
        permissionHelper.setOutputDir(AttachStorage.getAttachDir(getApplicationContext()));
        permissionHelper.setListener(new ImagePicker.ResultListener() {
            @Override
            public void onPathsSelected(List<String> paths) {
                if (transaction.imagePaths == null) {
                    transaction.imagePaths = new ArrayList<String>();
                }

                // A null or empty selection adds nothing but still refreshes.
                if (paths != null && !paths.isEmpty()) {
                    transaction.imagePaths.addAll(paths);
                }

                refresh();
            }
        });
    }

    /**
     * The field guard makes registration happen once. The event key must match the one passed to
     * openImagePreview in createAmountAttrView, and the event carries the deleted file path under
     * "path".
     */
    private void registerImageDeleteListener() {
        if (imageDeleteListener != null) {
            return;
        }

        imageDeleteListener = new EventListener() {

            @Override
            public void onEvent(Event event) {
                // Events with no path, no transaction, no images or a path not in the list are
                // ignored, so a deletion event for some other image leaves this transaction alone.
                String imagePath = (String) event.getExtra("path");
                if (TextUtils.isEmpty(imagePath)) {
                    return;
                }
                if (transaction == null) {
                    return;
                }
                if (transaction.imagePaths == null || transaction.imagePaths.isEmpty()) {
                    return;
                }

                if (!transaction.imagePaths.contains(imagePath)) {
                    return;
                }

                // List.remove(Object) drops the first equal entry only; refresh then redraws the
                // amount row without it.
                transaction.imagePaths.remove(imagePath);
                refresh();
            }
        };

        EventBus.getInstance().register("repayment.add.image.delete", imageDeleteListener);
    }

    /**
     * Called from onDestroy so the event bus stops calling into a finished activity; does nothing
     * if registration never happened.
     */
    private void unregisterImageDeleteListener() {
        if (imageDeleteListener == null) {
            return;
        }

        EventBus.getInstance().unregister("repayment.add.image.delete", imageDeleteListener);
    }

    /**
     * Sets the title, wires both save controls and builds the rows. The layout must already be
     * set, since views are found by id here.
     */
    private void setupTitleBar() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);

        // Example: blenderId 7 with TRANSFER_BORROWING gives the append-borrowing title; blenderId
        // -1 with the same subtype falls through to the subtype's own name.
        if (blenderId > 0 && subtype == TransactionSubtype.TRANSFER_BORROWING) {
            setTitle(R.string.app_transfer_append_borrowing);
        } else if (blenderId > 0 && subtype == TransactionSubtype.TRANSFER_LENDING) {
            setTitle(R.string.app_transfer_append_lending);
        } else {
            setTitleText(subtype.getName(getApplicationContext()));
        }

        // Toolbar action with 16dp horizontal padding, tinted with the title foreground colour.
        ImageView menuView = addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        menuView.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        // This action button and save_btn below both route into the same save method.
        menuView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                save();
            }
        });
        menuView.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        Button saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                save();
            }
        });

        // setupAttrs reads transaction and subtype, which readArguments has set by this point.
        attrListView = (AttrListView) findViewById(R.id.attr_lv);
        setupAttrs();
    }

    /**
     * Adds rows one by one; which rows appear depends on the subtype, the two launch ids and the
     * display settings.
     */
    private void setupAttrs() {
        attrListView.addAttr(createAmountAttrView());   //交易金额
        attrListView.addAttr(createRateAttrView());

        // Trace: TRANSFER_LENDING with installmentId -1 takes the else branch and gets a contact
        // row; with installmentId 5 it takes the first branch, where the repayment row is added
        // only for reimbursement-transfer subtypes without a repaymentId. TRANSFER_REPAYMENT
        // launched with repaymentId 3 gets no selector row.
        if ((subtype != TransactionSubtype.TRANSFER_BORROWING && subtype != TransactionSubtype.TRANSFER_LENDING)
                || transaction.installmentId > 0) {
            if (subtype.isReimbursementTransfer() && repaymentId <= 0) {
                attrListView.addAttr(createRepaymentAttrView());   //还款和收款
            }
        } else {
            attrListView.addAttr(createContactAttrView());   //借款人和出借人
        }

        // Only this subtype has a category row; showCategoryDialog starts from the subtype's
        // default category.
        if (subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
            attrListView.addAttr(createCategoryAttrView()); //报销（管理费用）
        }

        // A subtype may be both outgoing and incoming, in which case it gets both account rows,
        // each followed by its rate row.
        if (subtype.isOutgoingTransfer()) { //是否为转出账户
            attrListView.addAttr(createTransferOutAttrView());  //转出账户
            attrListView.addAttr(createRateOutAttrView());  //转出汇率
        }

        if (subtype.isIncomingTransfer()) { //是否为转入账户
            attrListView.addAttr(createTransferInAttrView());   //转入账户
            attrListView.addAttr(createRateInAttrView());   //转入汇率
        }

        attrListView.addAttr(createDateAttrView()); //账单日期
        if (getSettings().isDisplayTransactionTime()) {    //是否显示交易时间
            attrListView.addAttr(createTimeAttrView()); //时间
        }

        // The expected repayment or receipt date is kept in transaction.refundOfId as
        // milliseconds.
        if (subtype == TransactionSubtype.TRANSFER_BORROWING || subtype == TransactionSubtype.TRANSFER_LENDING) {
            attrListView.addAttr(createRepaymentDateAttrView());    //预期还款/收款日期
        }

        if (getSettings().isDisplayProject()) {    //是否显示与交易相关的项目
            attrListView.addAttr(createProjectAttrView());   //项目名称
        }

        // transaction.subtype is the same value as subtype, copied in initTransaction.
        if (getSettings().isDisplayMerchant() && transaction.subtype.isReimbursementTransfer()) {    //是否显示商家名称
            attrListView.addAttr(createMerchantAttrView());   //商家名称
        }

        attrListView.addAttr(createNotesAttrView());

        if (getSettings().isDisplayTag()) {    //是否显示与交易相关的标签
            attrListView.addAttr(createTagsAttrView()); //标签
        }

        // initTransaction always sets type to TRANSFER, so in this screen the subtype's
        // isReimbursement alone decides whether the handling charge row appears.
        if (transaction.type == TransactionType.TRANSFER && !subtype.isReimbursement()) { //转账类型 && 不是报销账户
            AttrItem chargeAttr = createHandlingChargeAttrView();   //手续费
            chargeAttr.setPrimaryId(2);
            chargeAttr.setSecondaryId(2);
            attrListView.addAttr(chargeAttr);
        }
    }

    /**
     * Maps the subtype to the record type used by the selector, the default record lookup and the
     * validation message. Checks run in order, so the first matching predicate wins. Every caller
     * here is reached only when isReimbursementTransfer is true, which at worst hits the third
     * branch, so the exception is not thrown from this class's own paths.
     */
    private Transfer.TransferType currentRepaymentType() {  //当前还款类型
        Transfer.TransferType result;
        if (subtype.isBorrowRepayment()) {
            result = Transfer.TransferType.BORROWING;   //借款类型
        } else if (subtype.isLendingReceipt()) {
            result = Transfer.TransferType.LENDING; //出借类型
        } else if (subtype.isReimbursementTransfer()) {
            result = Transfer.TransferType.REIMBURSEMENT;   //报销类型
        } else {
            throw new RuntimeException("subtype cannot for repaymentType:" + subtype.getName(this));
        }
        return result;
    }

    /**
     * 显示还款选择对话框
     */
    private void showRepaymentSelectDialog() {
        // A new dialog each time, listing records of the current repayment type.
        if (repaymentSelectDialog != null) {
            repaymentSelectDialog.dismiss();
        }
        repaymentSelectDialog = new SearchListDialog(this, getMainDatabase(), currentRepaymentType());
        repaymentSelectDialog.setOnItemSelectedListener(new SearchListDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Transfer repayment) {
                // An id of zero or less is the none entry and clears the link; otherwise the
                // picked record is stored, and the loader rebuilds its label before the rows
                // redraw.
                if (repayment.id <= 0) {
                    transaction.debt = null;
                    transaction.debtId = -1;
                } else {
                    transaction.debt = repayment;
                }
                controller.loadLabel();
                refresh();
            }
        });
        repaymentSelectDialog.show();
    }

    /**
     * 显示类目
     */
    private void showCategoryDialog() {
        // Opens with the subtype's default category preselected.
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }
        Category2 category = transaction.subtype.getCategory(getApplicationContext(), getMainDatabase());
        // A Java assert only runs when assertions are enabled; otherwise a null category fails on
        // the next line when categoryId is read.
        assert category != null;    //category不能为null
        categoryDialog = new CategorySelectDialog(this, getMainDatabase(), transaction.type, category.categoryId);
        categoryDialog.setOnCategorySelectedListener(new CategorySelectDialog.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(Category2 category) {
                // The loader reloads transaction-derived data for the new category before the rows
                // redraw.
                transaction.category = category;
                controller.loadTransaction();
                refresh();
            }
        });
        categoryDialog.show();
    }

    /**
     * Changes only the hour and minute of datePosted, which is in seconds since the epoch; the
     * date part and the seconds stay as they were.
     */
    private void showTimeDialog() {
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
        }
        timePickerDialog = new TimePickerDialog(this);
        Calendar calendar = Calendar.getInstance();
        // The 1000L makes the product a long; with int arithmetic a current timestamp such as
        // 1,700,000,000 seconds times 1000 would overflow.
        calendar.setTimeInMillis(transaction.datePosted * 1000L);
        timePickerDialog.setTime(true, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        timePickerDialog.setListener(new TimePickerDialog.TimeSelectListener() {
            @Override
            public void onTimeSelected(TimePicker tp, int hour, int minute) {
                // A selection arriving after finish has started is ignored.
                if (isFinishing()) {
                    return;
                }
                timePickerDialog.dismiss();

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(transaction.datePosted * 1000L);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                // Example: a datePosted at 09:15:30 with 18:05 picked becomes 18:05:30 on the same
                // day, divided back into seconds and cast to int.
                transaction.datePosted = (int) (calendar.getTimeInMillis() / 1000);
                refresh();
            }
        });
        timePickerDialog.show();
    }

    /**
     * Opens the project picker with the current project id, or -1 when there is none, preselected.
     */
    private void showProjectDialog() {
        if (projectDialog != null) {
            projectDialog.dismiss();
        }

        projectDialog = new ProjectDialog(this, getMainDatabase());
        projectDialog.setListener(new ProjectDialog.OnProjectSelectListener() {
            @Override
            public void onProjectChosen(Project project) {
                // A null project is ignored; an id of zero or less means no project and clears
                // both fields.
                if (project == null) {
                    return;
                }

                if (project.id <= 0) {
                    transaction.projectId = -1;
                    transaction.project = null;
                } else {
                    transaction.project = project;
                }
                controller.loadProjectName();
                refresh();
            }

            @Override
            public void onProjectCreated(Project project) {
                if (project == null) {
                    return;
                }

                transaction.project = project;
                controller.loadProjectName();
                refresh();
            }

            // A rename is applied only when it is the project currently on the transaction,
            // matched by id.
            @Override
            public void onProjectRenamed(Project project) {
                if (project == null) {
                    return;
                }

                if (transaction.project == null) {
                    return;
                }
                if (transaction.project.id != project.id) {
                    return;
                }

                transaction.project = project;
                controller.loadProjectName();
                refresh();
            }
        });
        projectDialog.selectProject(transaction.project != null ? transaction.project.id : -1);
        projectDialog.show();
    }


    /**
     * Opens the merchant picker with the current merchant id, or -1, preselected.
     */
    private void showMerchantDialog() {
        if (merchantDialog != null) {
            merchantDialog.dismiss();
        }

        merchantDialog = new MerchantDialog(this, getMainDatabase());
        merchantDialog.setListener(new MerchantDialog.OnMerchantSelectListener() {
            @Override
            public void onMerchantSelected(MerchantItem item) {
                // An id of zero or less clears the merchant and resets revision to -1, the same
                // reset the merchant row's clearer does; the loader then reloads through
                // loadAccountName.
                if (item.id <= 0) {
                    transaction.merchantItem = null;
                    transaction.revision = -1;
                } else {
                    transaction.merchantItem = item;
                }
                controller.loadAccountName();
                refresh();
            }
        });
        merchantDialog.selectMerchant(transaction.merchantItem != null ? transaction.merchantItem.id : -1);
        merchantDialog.show();
    }

    /**
     * Unlike the other dialogs, the tag dialog is created once and reused, so its done button is
     * attached only once. Current tags are preselected only when the list is non-empty.
     */
    private void showTagDialog() {
        if (tagDialog == null) {
            tagDialog = new TagSelectDialog(this, getMainDatabase());
            tagDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tagDialog.dismiss();

                    // Pressing done replaces the transaction's tags with the dialog's whole
                    // selection.
                    transaction.tags = tagDialog.getSelectedTags();
                    refresh();
                }
            });
        }
        if (transaction.tags != null && !transaction.tags.isEmpty()) {
            tagDialog.setSelectedTags(transaction.tags);
        }

        tagDialog.show();
    }

    /**
     * The handling charge is stored in exchangeRateOverride as a negative number. The dialog is
     * prefilled with its absolute value, rounded to at most six decimals, only when it is non-null
     * and non-zero.
     */
    private void showHandlingChargeDialog() {
        if (handlingChargeDialog != null) {
            handlingChargeDialog.dismiss();
        }

        handlingChargeDialog = new AmountDialog(this);
        handlingChargeDialog.setTitle(R.string.app_handling_charge);
        handlingChargeDialog.setEmptyHintRes(R.string.trans_charge_input_null_hint);

        if (transaction.exchangeRateOverride != null && transaction.exchangeRateOverride != 0) {
            handlingChargeDialog.setAmount(DecimalUtils.roundToMinPrecision(Math.abs(transaction.exchangeRateOverride), 6));
        }
        handlingChargeDialog.setOnAmountListener(new AmountDialog.OnAmountListener() {
            @Override
            public void onAmount(double amount) {
                // Non-paid members are sent to the membership screen and the entered amount is
                // dropped.
                if (!getSettings().isPaidMember()) {
                    ActivityNavigator.openVipMember(AddRepaymentTransactionActivity.this);
                    return;
                }

                // Example: entering 3.5 or -3.5 both store -3.5.
                transaction.exchangeRateOverride = -Math.abs(amount);

                // enabled becomes false for TRANSFER_BORROWING and TRANSFER_RECEIPT and true for
                // every other subtype.
                if (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING
                        || transaction.subtype == TransactionSubtype.TRANSFER_RECEIPT) {
                    transaction.enabled = false;
                } else {
                    transaction.enabled = true;
                }
                refresh();
            }
        });
        handlingChargeDialog.show();
    }

    /**
     * Steps run in order: validate, allocate an id, possibly create the borrowing or lending
     * record, clear location, fill the default note, then write everything inside one database
     * transaction.
     */
    private void save() {
        if (!validate(transaction)) {
            return;
        }
        KeyboardUtils.hideKeyboard(getWindow().getDecorView());

        // The new id is set before any write, so the three writes below all receive the
        // transaction carrying it.
        transaction.id = TransactionDao.newId(getMainDatabase());

        String reimbursementLabel;
        // Borrowing or lending without an existing record creates one named with the contact's
        // name, typed LENDING for lending and BORROWING otherwise, and tied to installmentId. Its
        // createTime converts datePosted seconds to milliseconds. It is inserted before the
        // database transaction below begins, then its id is stored as debtId.
        if (transaction.debtId <= 0 && (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING
                || transaction.subtype == TransactionSubtype.TRANSFER_LENDING)) {
            long repaymentId = RepaymentDao.newId(getMainDatabase());
            Transfer.TransferType type = Transfer.TransferType.BORROWING;
            reimbursementLabel = getString(R.string.repayment_lent_me, transaction.reimbursement.name);
            if (transaction.subtype == TransactionSubtype.TRANSFER_LENDING) {
                type = Transfer.TransferType.LENDING;
                reimbursementLabel = getString(R.string.repayment_i_lent, transaction.reimbursement.name);
            }

            Transfer repayment = new Transfer(repaymentId, reimbursementLabel, type, transaction.installmentId);
            repayment.createTime = transaction.datePosted * 1000L;
            RepaymentDao.insert(getMainDatabase(), repayment);
            transaction.debtId = repayment.id;
        }

        // -1 for both coordinates and a null address mean the transaction is saved without a
        // location.
        transaction.latitude = -1D;
        transaction.longitude = -1D;
        transaction.address = null;

        // Runs after the optional record creation and before the insert, so any default note is
        // part of the stored row.
        fillDefaultNote(transaction);

        SQLiteDatabase db = getMainDatabase();
        // endTransaction in finally commits only if setTransactionSuccessful was reached; an
        // exception in any of the three writes rolls all of them back and propagates out of save.
        db.beginTransaction();
        try {
            TransactionDao.insert(db, transaction);

            TransactionLinkDao.addHandlingCharge((LoniceraApplication) getApplication(), db, transaction, getAccountManager().isUseSecondaryCategory());

            AttachFileDao.saveTransactionImages((LoniceraApplication) getApplication(), db, transaction);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Reached only after a commit; the screen reports success, refreshes data and closes.
        trackSaveEvent();
        showToast(R.string.trans_saved);
        refreshData(true);

        finish();
    }

    private void trackSaveEvent() {
        AnalyticsManager.logEvent(getApplicationContext(), "event_add_repayment_transaction");
    }

    /**
     * Each row redraws itself from transaction through its item listener; every change in this
     * class ends with this call.
     */
    private void refresh() {
        attrListView.refresh();
    }

    /**
     * Creates a blank transfer: amount 0 in the book's currency, created and posted now in
     * seconds, no note, no parent, no repayment date (refundOfId -1), linked to the two launch
     * ids.
     */
    private void initTransaction() {
        transaction = new Transaction();
        transaction.type = TransactionType.TRANSFER;
        transaction.subtype = subtype;
        transaction.amount = 0d;
        transaction.currencyCode = book.currencyCode;
        transaction.createTime = (int) (System.currentTimeMillis() / 1000);
        transaction.datePosted = transaction.createTime;
        transaction.note = null;
        transaction.deleted = false;
        transaction.parentId = -1;
        transaction.refundOfId = -1;
        transaction.debtId = repaymentId;
        transaction.installmentId = blenderId;

        // Without a given record, reimbursement-transfer subtypes preselect the latest unfinished
        // record of the same type; when there is none, debtId keeps the launch value.
        if (transaction.debtId <= 0 && transaction.subtype.isReimbursementTransfer()) {
            Transfer lastUnfinishedRepayment
                    = RepaymentDao.getLastUnfinishedByType(getMainDatabase(), currentRepaymentType());
            if (lastUnfinishedRepayment != null) {
                transaction.debtId = lastUnfinishedRepayment.id;
            }
        }
    }

    /**
     * 更新与币种对应的汇率
     */
    private void updateRate(String currencyCode, double rate) {
        // One currency code can match several fields, and each match is updated. Example: base
        // currency CNY and an out account in CNY, so a confirmed CNY rate sets both baseRate and
        // outRate. Comparison ignores case, and a missing account is skipped.
        if (currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)) {
            transaction.baseRate = rate;
        }
        if (transaction.toAccount != null && currencyCode.equalsIgnoreCase(transaction.toAccount.currencyCode)) {
            transaction.outRate = rate;
        }
        if (transaction.relatedAccount != null && currencyCode.equalsIgnoreCase(transaction.relatedAccount.currencyCode)) {
            transaction.inRate = rate;
        }
    }

    /**
     * Checks only the required link for the subtype; amount, accounts and date are not checked
     * here. On the first failure it shows a toast and returns false. Borrowing and lending are
     * matched first, so those subtypes never reach the reimbursement branch.
     */
    private boolean validate(Transaction transaction) {
        if (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING) {
            if (transaction.installmentId <= 0) {
                showToast(R.string.repayment_select_lender);
                return false;
            }
        } else if (transaction.subtype == TransactionSubtype.TRANSFER_LENDING) {
            if (transaction.installmentId <= 0) {
                showToast(R.string.repayment_select_borrower);
                return false;
            }
        } else if (transaction.subtype.isReimbursementTransfer()) {
            if (transaction.debtId <= 0) {
                // The message names the record type, as the repayment row's hint does.
                showToast(getString(R.string.com_please_select_of, currentRepaymentType().getProjectName(this)));
                return false;
            }
        }

        return true;
    }

    /**
     * 显示账户信息
     *
     * @param accountType 账户类型
     */
    private void showAccountDialog(final int accountType) {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new AccountPickerDialog(this, getMainDatabase(), true);
        accountDialog.setOnAccountSelectedListener(new AccountPickerDialog.OnAccountSelectedListener() {
            @Override
            public void onAccountSelected(Account account) {
                if (account == null) {
                    if (accountType == 2) {
                        transaction.outAccountId = -1;
                        transaction.toAccount = null;
                        controller.loadPrimaryAccount(false);
                    } else if (accountType == 3) {
                        transaction.inAccountId = -1;
                        transaction.relatedAccount = null;
                        controller.loadCounterpartAccount(false);
                    }
                } else if (accountType == 2) {
                    transaction.toAccount = account;
                    controller.loadPrimary();
                } else if (accountType == 3) {
                    transaction.relatedAccount = account;
                    controller.loadCounterpart();
                }
                refresh();
            }
        });
        accountDialog.show();
    }

    /**
     * 联系人对话框（借款人和出借人）
     *
     * @param repaymentLabel 联系人标签显示
     */
    private void showContactDialog(String repaymentLabel) {
        // Opens the contact picker titled with the row's label.
        if (contactDialog != null) {
            contactDialog.dismiss();
        }
        contactDialog = new RepaymentSearchDialog(this, getMainDatabase(), repaymentLabel);
        contactDialog.setOnRecordSelectedListener(new RepaymentSearchDialog.OnRecordSelectedListener() {
            @Override
            public void onRecordSelected(Account2 account2) {
                // An id of zero or less clears the contact and installmentId; afterwards the
                // loader's loadBook runs before the rows redraw.
                if (account2.id <= 0) {
                    transaction.reimbursement = null;
                    transaction.installmentId = -1;
                } else {
                    transaction.reimbursement = account2;
                }
                controller.loadBook();
                refresh();
            }
        });
        contactDialog.show();
    }

    /**
     * 创建联系人对话框（借款人和出借人）
     */
    protected AttrItem createContactAttrView() {
        // Label and hint depend on the subtype; any other subtype leaves the label null.
        AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        String contactLabel = null;
        if (subtype == TransactionSubtype.TRANSFER_BORROWING) {      //借款类型
            contactLabel = getString(R.string.app_lender);
            attrItem.setHint(R.string.repayment_select_lender);
        } else if (subtype == TransactionSubtype.TRANSFER_LENDING) {     //出借类型
            contactLabel = getString(R.string.app_borrower);
            attrItem.setHint(R.string.repayment_select_borrower);
        }
        attrItem.setName(contactLabel);
        // contactLabel is reassigned above, so it is copied into a final local that the anonymous
        // click listener can capture.
        final String repaymentLabel = contactLabel;
        attrItem.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactDialog(repaymentLabel);
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                // Shows the contact's name, or null when no contact is set.
                item.setValue(model.reimbursement == null ? null : model.reimbursement.name);
            }
        });
        return attrItem;
    }

    /**
     * 构建显示 还款和收款 对话框
     */
    protected AttrItem createRepaymentAttrView() {
        // Name and hint both come from the current type's getProjectName; this row is only built
        // for reimbursement-transfer subtypes, so currentRepaymentType does not throw here.
        AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        attrItem.setName(currentRepaymentType().getProjectName(this));
        attrItem.setHint(getString(R.string.com_please_select_of, currentRepaymentType().getProjectName(this)));
        attrItem.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepaymentSelectDialog();    //还款和收款对话框
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                item.setValue(model.debt == null ? null : model.debt.name);
            }
        });
        return attrItem;
    }

    /**
     * 创建View显示交易金额
     */
    protected ImageAttrItem createAmountAttrView() {
        // The amount row also hosts the image attachments for the transaction.
        ImageAttrItem attrItem = new ImageAttrItem(this, transaction);
        attrItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 101 must match the check in onActivityResult. The calculator opens
                // with the absolute amount, so a negative stored amount is edited as a positive
                // one.
                ActivityNavigator.startCalculatorForResult(AddRepaymentTransactionActivity.this,
                        101,
                        Math.abs(transaction.amount),
                        Currencies.getCurrency(getApplicationContext(), transaction.currencyCode),
                        true,
                        shouldCheckLogin());
            }
        });
        attrItem.setImageActionListener(new ImageAttrView.ImageActionListener() {

            @Override
            public void onEmptyClick() {
                // Adding images is for paid members only, and the picker is limited to the account
                // manager's maximum image count.
                if (!getSettings().isPaidMember()) {
                    ActivityNavigator.openVipMember(AddRepaymentTransactionActivity.this);
                    return;
                }
                permissionHelper.showOptionDialog(getAccountManager().getMaxImageCount());
            }

            @Override
            public void onImageClick(View imageView, List<String> paths, int position, String deleteEventKey) {
                // Passes a copy of the paths and the same delete key registerImageDeleteListener
                // listens on, so deletions made in the preview come back as events.
                ActivityNavigator.openImagePreview(AddRepaymentTransactionActivity.this,
                        new ArrayList<String>(paths),
                        position,
                        "repayment.add.image.delete", imageView);
            }
        });
        attrItem.setImageTouchHelper(new ImageAttrItem.ImageItemClickListener() {

            @Override
            public void onItemClick(ImageAttrItem item, Transaction model) {
                // Formats the amount with two decimals and the symbol of the transaction's
                // currency, which the calculator result may have changed.
                Currency currency = Currencies.getCurrency(getApplicationContext(), model.currencyCode);
                item.setValue(FormatUtils.formatCurrency(getApplicationContext(), model.amount, 2, currency.symbol));
                item.setImages(AddRepaymentTransactionActivity.this, model.imagePaths);
            }
        });

        return attrItem;
    }

    /**
     * 创建View显示汇率
     */
    protected AttrItem createRateAttrView() {
        // Rate row from the transaction currency to the base currency.
        AttrItem attrItem = new AttrItem(this, transaction, true, false, false);
        attrItem.setName(getApplicationContext().getString(R.string.trans_rate_to_base));
        attrItem.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateDialog(getResources().getString(R.string.trans_rate_to_base),
                        transaction.amount, transaction.baseRate, transaction.currencyCode,
                        transaction.baseCurrencyCode, new EditRateDialog.OnValueConfirmListener() {
                            @Override
                            public void onValueConfirm(double rate) {
                                // A rate of zero or less is rejected with a toast; a positive one
                                // goes through updateRate, which sets every rate whose currency
                                // matches.
                                if (rate > 0) {
                                    updateRate(transaction.baseCurrencyCode, rate);
                                    refresh();
                                } else {
                                    showToast(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                // Hidden when there is no base currency or it equals the transaction currency
                // ignoring case. A negative baseRate shows the failure text instead of a number.
                // Example: USD against base CNY with baseRate 7.1 makes the row visible with the
                // formatted rate.
                if (TextUtils.isEmpty(model.baseCurrencyCode)
                        || model.currencyCode.equalsIgnoreCase(model.baseCurrencyCode)) {
                    item.getAttrView().setVisibility(View.GONE);
                } else {
                    item.getAttrView().setVisibility(View.VISIBLE);
                    if (model.baseRate >= 0) {
                        item.setValue(formatRateText(model.baseCurrencyCode, model.baseRate));
                    } else {
                        item.setValue(getString(R.string.trans_get_rate_failed));
                    }

                }
            }
        });
        return attrItem;
    }

    /**
     * 创建 费用类目 显示界面
     */
    protected AttrItem createCategoryAttrView() {
        AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        attrItem.setName(getApplicationContext().getString(R.string.app_reimbursement_category));
        attrItem.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryDialog();   //显示类目
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                // No category shows the no-categories text; otherwise the full path or just the
                // name, depending on the setting.
                if (model.category == null) {
                    item.setValue(R.string.trans_no_categories);
                } else {
                    String text = getSettings().isShowCategoryPath() ? model.category.getDisplayName() : model.category.name;
                    item.setValue(text);
                }
            }
        });
        return attrItem;
    }

    /**
     * 创建View来安排转出账号信息
     */
    protected AttrItem createTransferOutAttrView() {
        // Transfer-out account row, opening the account picker with type 2.
        AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        attrItem.setName(R.string.app_transfer_out);
        attrItem.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountDialog(2);
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                if (model.toAccount == null) {
                    item.setValue(R.string.trans_no_accounts);
                } else {
                    String text;
                    if (!getSettings().isShowAccountBalance()) {
                        text = model.toAccount.name;
                    } else {
                        Currency currency = Currencies.getCurrency(getApplicationContext(), model.toAccount.currencyCode);
                        // When balances are shown, an account with sortIndex above 0 shows its
                        // income field instead of its balance, formatted with two decimals and its
                        // currency symbol.
                        double balance = model.toAccount.sortIndex > 0 ? model.toAccount.income : model.toAccount.balance;
                        text = model.toAccount.name + " (" +
                                FormatUtils.formatCurrency(getApplicationContext(), balance, 2, currency.symbol) +
                                ")";
                    }
                    item.setValue(text);
                }
            }
        });

        return attrItem;
    }

    /**
     * 转入账户对话框
     */
    protected AttrItem createTransferInAttrView() {
        // Transfer-in account row, opening the account picker with type 3 and mirroring the out
        // row's display.
        AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        attrItem.setName(R.string.app_transfer_in);
        attrItem.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountDialog(3);
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                if (model.relatedAccount == null) {
                    item.setValue(R.string.trans_no_accounts);
                } else {
                    String text;
                    if (!getSettings().isShowAccountBalance()) {
                        text = model.relatedAccount.name;
                    } else {
                        Currency currency = Currencies.getCurrency(getApplicationContext(), model.relatedAccount.currencyCode);
                        double balance = model.relatedAccount.sortIndex > 0 ? model.relatedAccount.income : model.relatedAccount.balance;
                        text = model.relatedAccount.name + " (" +
                                FormatUtils.formatCurrency(getApplicationContext(), balance, 2, currency.symbol) +
                                ")";
                    }
                    item.setValue(text);
                }
            }
        });
        return attrItem;
    }

    /**
     * 转出账户汇率
     */
    protected AttrItem createRateOutAttrView() {
        // Rate row towards the transfer-out account's currency. Its click handler reads
        // toAccount.currencyCode; the item listener below hides the row whenever toAccount is
        // null.
        AttrItem attrItem = new AttrItem(this, transaction, true, false, false);
        attrItem.setName(R.string.trans_rate_to_out);
        attrItem.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateDialog(getResources().getString(R.string.trans_rate_to_out),
                        transaction.amount, transaction.outRate, transaction.currencyCode,
                        transaction.toAccount.currencyCode, new EditRateDialog.OnValueConfirmListener() {
                            @Override
                            public void onValueConfirm(double rate) {
                                if (rate > 0) {
                                    updateRate(transaction.toAccount.currencyCode, rate);
                                    refresh();
                                } else {
                                    showToast(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                // With no account the value is left unchanged, but the row is hidden by the
                // visibility check that follows.
                if (model.toAccount != null) {
                    if (model.outRate >= 0) {
                        item.setValue(formatRateText(model.toAccount.currencyCode, model.outRate));
                    } else {
                        item.setValue(R.string.trans_get_rate_failed);
                    }
                }

                // Visible only when an out account is chosen and its currency differs from the
                // transaction currency.
                if (model.toAccount != null && !model.currencyCode.equalsIgnoreCase(model.toAccount.currencyCode)) {
                    item.getAttrView().setVisibility(View.VISIBLE);
                } else {
                    item.getAttrView().setVisibility(View.GONE);
                }
            }
        });
        return attrItem;
    }

    /**
     * 转入账户汇率
     */
    protected AttrItem createRateInAttrView() {
        // Rate row towards the transfer-in account's currency, mirroring the out rate row with
        // relatedAccount and inRate.
        AttrItem attrItem = new AttrItem(this, transaction, true, false, false);
        attrItem.setName(R.string.trans_rate_to_in);
        attrItem.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateDialog(getResources().getString(R.string.trans_rate_to_in),
                        transaction.amount, transaction.inRate, transaction.currencyCode,
                        transaction.relatedAccount.currencyCode, new EditRateDialog.OnValueConfirmListener() {
                            @Override
                            public void onValueConfirm(double rate) {
                                if (rate > 0) {
                                    updateRate(transaction.relatedAccount.currencyCode, rate);
                                    refresh();
                                } else {
                                    showToast(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                if (model.relatedAccount != null) {
                    if (model.inRate >= 0) {
                        item.setValue(formatRateText(model.relatedAccount.currencyCode, model.inRate));
                    } else {
                        item.setValue(R.string.trans_get_rate_failed);
                    }
                }

                if (model.relatedAccount != null && !model.currencyCode.equalsIgnoreCase(model.relatedAccount.currencyCode)) {
                    item.getAttrView().setVisibility(View.VISIBLE);
                } else {
                    item.getAttrView().setVisibility(View.GONE);
                }
            }
        });
        return attrItem;
    }

    protected AttrItem createRepaymentDateAttrView() {
        // refundOfId holds milliseconds, unlike datePosted in seconds; a value of zero or less
        // means no date, and the clearer resets it to -1.
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(R.string.app_repayment_date);
        attrItem.setHint(R.string.repayment_no_repayment_date);

        attrItem.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepaymentDatePicker();
            }
        });

        attrItem.setClearer(new OnAttrClearListener() {
            @Override
            public void onClear(Transaction model) {
                model.refundOfId = -1;
            }
        });

        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                // No date gives null; otherwise a relative date text for the stored milliseconds.
                item.setValue(model.refundOfId <= 0 ? null : FormatUtils.formatRelativeDate(getApplicationContext(), model.refundOfId));
            }
        });

        return attrItem;
    }

    protected AttrItem createDateAttrView() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(R.string.app_date);
        attrItem.setOnAttrClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                // datePosted is in seconds, converted to milliseconds; the same text serves as
                // value and handle text.
                String dateText = FormatUtils.formatRelativeDate(getApplicationContext(), model.datePosted * 1000L);
                item.setValue(dateText);
                item.setHandleText(dateText);
            }
        });
        return attrItem;
    }

    protected AttrItem createTimeAttrView() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(R.string.app_time);
        attrItem.setOnAttrClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                // Hour and minute of datePosted, again converted from seconds.
                item.setValue(FormatUtils.formatHourMinute(model.datePosted * 1000L));
                item.setHandleText(FormatUtils.formatHourMinute(model.datePosted * 1000L));
            }
        });
        return attrItem;
    }

    /**
     * 格式化输出汇率
     */
    protected String formatRateText(String targetCurrencyCode, double rate) {
        // Shows the rate with four decimals, then the transaction amount converted by
        // DecimalUtils.multiply2 and formatted with two decimals and the target currency's symbol
        // inside trans_amount_to. Example: amount 100 and rate 7.1234 give 7.1234 followed by the
        // converted 712.34 in parentheses. It always uses transaction.amount, not a parameter.
        return DecimalUtils.formatNumber(rate, 4) + " (" +
                getResources().getString(R.string.trans_amount_to,
                        FormatUtils.formatCurrency(this,
                                DecimalUtils.multiply2(transaction.amount, rate), 2,
                                Currencies.getCurrency(this, targetCurrencyCode).symbol)) +
                ")";
    }

    /**
     * 格式化输出金额
     */
    protected String formatConvertedAmount(String currencyCode, double amount, String targetCurrencyCode, double rate) {
        // Shows the given amount with two decimals in its own currency, then the same amount
        // converted with the rate into the target currency. Example: -3.5 USD at rate 7 gives
        // -3.50 followed by the converted -24.50.
        return FormatUtils.formatCurrency(this, amount, 2,
                Currencies.getCurrency(this, currencyCode).symbol) + " (" +
                getResources().getString(R.string.trans_amount_to,
                        FormatUtils.formatCurrency(this,
                                DecimalUtils.multiply2(amount, rate), 2,
                                Currencies.getCurrency(this, targetCurrencyCode).symbol
                        )
                ) + ")";
    }

    /**
     * 构建AttrItem显示与交易相关的项目
     */
    protected AttrItem createProjectAttrView() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(getApplicationContext().getString(R.string.trans_project));
        attrItem.setHint(R.string.trans_no_projects);
        // Clearing resets projectId to -1 and also clears title and the project object.
        attrItem.setClearer(new OnAttrClearListener() {
            @Override
            public void onClear(Transaction model) {
                model.projectId = -1;
                model.title = null;
                model.project = null;
            }
        });
        attrItem.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProjectDialog();    //显示与交易相关的项目
            }
        });

        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                item.setValue(model.project == null ? null : model.project.name);
            }
        });

        return attrItem;
    }

    /**
     * 构建AttrItem显示商家名字
     */
    protected AttrItem createMerchantAttrView() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(R.string.app_merchant);
        attrItem.setHint(R.string.trans_no_merchant);
        // Clearing resets revision to -1 and drops both the merchant text and the merchant item.
        attrItem.setClearer(new OnAttrClearListener() {
            @Override
            public void onClear(Transaction model) {
                model.revision = -1;
                model.merchant = null;
                model.merchantItem = null;
            }
        });

        attrItem.setOnAttrClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMerchantDialog(); //选择商家
            }
        });

        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                item.setValue(model.merchantItem == null ? null : model.merchantItem.name);
            }
        });

        return attrItem;
    }

    /**
     * 构建Attribute 显示 交易注释说明
     */
    protected AttrItem createNotesAttrView() {
        // Editable, multi-line and capped at 256 characters. Each edit goes straight into
        // transaction.note, so save sees the latest text; fillDefaultNote only fills a note left
        // empty.
        AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        attrItem.setEditable(true);
        attrItem.setName(R.string.app_notes);
        attrItem.setHint(R.string.trans_add_notes);
        attrItem.setSingleLine(false);
        attrItem.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        attrItem.setOnValueChangedListener(new AttrView.OnValueChangedListener() {
            @Override
            public void onValueChanged(String value) {
                transaction.note = value;
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                item.setValue(model.note);
            }
        });

        return attrItem;
    }

    /**
     * 构建标签
     */
    protected AttrItem createTagsAttrView() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(R.string.app_label);
        attrItem.setHint(R.string.trans_add_tags);
        attrItem.setSingleLine(false);
        // Clearing sets tags to null; the tag dialog then keeps whatever selection it last had.
        attrItem.setClearer(new OnAttrClearListener() {
            @Override
            public void onClear(Transaction model) {
                model.tags = null;
            }
        });
        attrItem.setOnAttrClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTagDialog();    //打开标签界面
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                // Tag names are joined with four spaces, with no separator after the last one; no
                // tags gives an empty string. Example: Food and Trip give Food    Trip.
                StringBuilder positiveValue = new StringBuilder();
                if (model.tags != null && !model.tags.isEmpty()) {
                    for (int i = 0; i < model.tags.size(); i++) {
                        positiveValue.append(model.tags.get(i).name);
                        if (i < model.tags.size() - 1) {
                            positiveValue.append("    ");
                        }
                    }
                }
                item.setValue(positiveValue.toString());
            }
        });
        return attrItem;
    }

    /**
     * 创建手续费对象
     */
    protected AttrItem createHandlingChargeAttrView() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(getResources().getString(R.string.app_handling_charge));
        attrItem.setHint(R.string.app_no_handling_charge);
        // Clearing sets the charge to null, which also stops showHandlingChargeDialog from
        // prefilling it; dividers are recalculated both here and before the dialog opens.
        attrItem.setClearer(new OnAttrClearListener() {
            @Override
            public void onClear(Transaction model) {
                model.exchangeRateOverride = null;
                attrListView.updateDividers();
            }
        });
        attrItem.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attrListView.updateDividers();
                showHandlingChargeDialog();
            }
        });
        attrItem.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem item, Transaction model) {
                // The converted form is used only when the base currency differs and its rate is
                // known (>= 0). The value shown is the stored value, which onAmount keeps
                // negative.
                if (model.exchangeRateOverride == null) {
                    item.setValue(null);
                } else if (!TextUtils.isEmpty(model.baseCurrencyCode)
                        && !model.currencyCode.equalsIgnoreCase(model.baseCurrencyCode)
                        && model.baseRate >= 0) {
                    String text
                            = formatConvertedAmount(model.currencyCode, model.exchangeRateOverride, model.baseCurrencyCode, model.baseRate);
                    item.setValue(text);
                } else {
                    // Same currency, no base currency or an unknown rate: just the stored negative
                    // amount with the transaction currency's symbol.
                    Currency currency = Currencies.getCurrency(getApplicationContext(), model.currencyCode);
                    String text = FormatUtils.formatCurrency(getApplicationContext(), model.exchangeRateOverride, 2, currency.symbol);
                    item.setValue(text);
                }
            }
        });
        return attrItem;
    }

    /**
     * 显示还款日期
     */
    protected void showRepaymentDatePicker() {
        // Opens on today when no date is set. A pick keeps the time of day of the existing date,
        // or the current time for a first pick, and stores milliseconds in refundOfId.
        if (repaymentDateDialog != null) {
            repaymentDateDialog.dismiss();
        }
        repaymentDateDialog = new DatePickerDialog(this);
        repaymentDateDialog.initView();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(transaction.refundOfId <= 0 ? System.currentTimeMillis() : transaction.refundOfId);
        repaymentDateDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        repaymentDateDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog picker, int year, int month, int dayOfMonth) {
                if (isFinishing()) {
                    return;
                }
                repaymentDateDialog.dismiss();

                Calendar calendar = Calendar.getInstance();
                if (transaction.refundOfId > 0) {
                    calendar.setTimeInMillis(transaction.refundOfId);
                }
                // Calendar months start at 0, the same form the picker passes in; set with three
                // arguments leaves hour and minute as they were.
                calendar.set(year, month, dayOfMonth);
                transaction.refundOfId = calendar.getTimeInMillis();
                refresh();
            }
        });
        repaymentDateDialog.show();
    }

    /**
     * Changes only the date part of datePosted, keeping its time of day, then stores it back as
     * seconds.
     */
    protected void showDatePicker() {
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }
        datePickerDialog = new CalendarDialog(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(transaction.datePosted * 1000L);
        datePickerDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setOnDateSelectedListener(new CalendarDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(CalendarDialog calendarDialog, int year, int month, int dayOfMonth) {
                if (isFinishing()) {
                    return;
                }
                datePickerDialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(transaction.datePosted * 1000L);
                calendar.set(year, month, dayOfMonth);
                transaction.datePosted = (int) (calendar.getTimeInMillis() / 1000);
                refresh();
            }
        });
        datePickerDialog.show();
    }

    @Override
    public boolean shouldCheckLogin() {
        // Reads the launch extra isNeedGuard, true when absent; the same value is passed to the
        // calculator.
        return getIntent().getBooleanExtra("isNeedGuard", true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes first to the account picker and the image picker, each of which
        // receives all results whatever the code.
        if (accountDialog != null) {
            accountDialog.handleActivityResult(requestCode, resultCode, data);
        }
        if (permissionHelper != null) {
            permissionHelper.handleActivityResult(requestCode, resultCode, data);
        }
        // Calculator result for request 101: a missing value gives 0. After the amount and
        // currency are set, the loader's absAmount and formatTexts run before the rows redraw.
        if (resultCode == RESULT_OK && requestCode == 101 && data != null) {
            double amount = data.getDoubleExtra("value", 0);
            String currencyCode = data.getStringExtra("currencyCode");
            transaction.amount = amount;
            transaction.currencyCode = currencyCode;
            controller.absAmount();
            controller.formatTexts();
            refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before setupTitleBar looks up views; readArguments comes before
        // setupTitleBar because the rows read subtype and transaction, and refresh comes last so
        // the rows show their values.
        setContentView(R.layout.repayment_add_transaction);

        initImagePicker();
        registerImageDeleteListener();
        setBitmapCache((BitmapCache) null);

        readArguments(savedInstanceState);
        setupTitleBar();
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Dismisses each dialog field that is set so none outlives the activity; only the contact,
        // rate and category fields are also nulled. The delete listener is unregistered last.
        super.onDestroy();
        if (contactDialog != null) {
            contactDialog.dismiss();
            contactDialog = null;
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }
        if (categoryDialog != null) {
            categoryDialog.dismiss();
            categoryDialog = null;
        }
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        if (repaymentDateDialog != null) {
            repaymentDateDialog.dismiss();
        }
        if (repaymentSelectDialog != null) {
            repaymentSelectDialog.dismiss();
        }
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
        }
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        if (merchantDialog != null) {
            merchantDialog.dismiss();
        }
        if (tagDialog != null) {
            tagDialog.dismiss();
        }
        if (handlingChargeDialog != null) {
            handlingChargeDialog.dismiss();
        }
        unregisterImageDeleteListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to the image picker, which onCreate creates before any
        // request can be made.
        permissionHelper.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the three launch values are saved; edits to the transaction are not, so a recreated
        // activity builds a fresh transaction from them in readArguments.
        super.onSaveInstanceState(outState);

        if (subtype != null) {
            outState.putInt("subtype", subtype.code);
        }
        outState.putLong("blenderId", blenderId);
        outState.putLong("repaymentId", repaymentId);
    }
}
