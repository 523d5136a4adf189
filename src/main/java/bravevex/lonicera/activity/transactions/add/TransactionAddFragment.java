/*
 * Edits one Transaction, taken from the "t" argument, through pickers for account, category,
 * project, merchant, tags, date, time, exchange rates, handling charge and images, and builds
 * AttrItem rows for an AttrListView. Amount, date, note and image changes travel as
 * "transaction.add.*" events on the shared EventBus; the listeners registered in onResume write
 * the payload into the transaction, re-derive dependent fields and call onVisible so the list
 * re-reads its values. prepareTransaction fills derived fields in a fixed order: type, amount
 * sign, category, project, merchant, accounts, then rates. Each create*View factory returns a row
 * whose item callback writes the transaction's current value into it. Each dialog is kept in a
 * field so opening it again dismisses the earlier one, and onDestroy dismisses all of them and
 * removes the listeners.
 */
package bravevex.lonicera.activity.transactions.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import com.buxiang.jizhang.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.android.sdk.image2.ImagePicker;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.account.AccountPickerDialog;
import bravevex.lonicera.activity.tag.TagSelectDialog;
import bravevex.lonicera.activity.transactions.CategoryDialog;
import bravevex.lonicera.activity.transactions.MerchantDialog;
import bravevex.lonicera.activity.transactions.ProjectDialog;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.MerchantDao;
import bravevex.lonicera.database.ProjectDao;
import bravevex.lonicera.image.AttachStorage;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.MerchantItem;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.DecimalUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.AmountCheckedDialog;
import bravevex.lonicera.widget.CalendarDialog;
import bravevex.lonicera.widget.EditRateDialog;
import bravevex.lonicera.widget.TimePickerDialog;

import net.simonvt.timepicker.TimePicker;

/**
 * 添加交易页面
 */
public class TransactionAddFragment extends BaseFragment {
    //交易对象
    protected Transaction transaction;
    //汇率
    private ExchangeRates rateService;

    //选择账户弹出框
    protected AccountPickerDialog accountDialog;
    //选择分类的弹出框
    protected CategoryDialog categoryDialog;
    //选择日期的弹出框（年月日
    protected CalendarDialog dateDialog;
    //选择时间的弹出框（小时和分钟
    protected TimePickerDialog timeDialog;
    //选择项目的弹出框
    protected ProjectDialog projectDialog;
    //汇率编辑弹出框
    protected EditRateDialog rateDialog;
    //选择商家的弹出框
    protected MerchantDialog merchantDialog;
    //标签
    protected TagSelectDialog tagDialog;
    //手续费弹出框
    protected AmountCheckedDialog chargeDialog;

    //交易属性列表
    protected AttrListView attrListView;
    //图片选择
    private ImagePicker imagePicker;

    //交易金额监听器
    private EventListener amountListener;
    //交易时间监听器
    private EventListener postedListener;
    //交易备注监听器
    private EventListener noteListener;
    //view重建监听器
    private EventListener viewRecreateListener;
    //图片删除监听器
    private EventListener imageDeleteListener;
    //图片变化监听器
    private EventListener imageChangedListener;

    @Override
    protected void onContentReady() {
    }

    @Override
    public void initViews() {
        // If loading the rate table throws IOException, rateService stays null, and every rate
        // derived afterwards through convert becomes -1, which the rate rows display as the "get
        // rate failed" text instead of a number.
        try {
            rateService = ExchangeRates.load(getContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initData() {
        // attrListView is looked up before refreshViews and onVisible run, because onVisible
        // dereferences it; any handler calling onVisible before initData would find it null.
        attrListView = (AttrListView) findRootView(R.id.attr_lv);

        refreshViews();

        onVisible();
    }

    @Override
    public int getLayoutId() {
        return R.layout.transaction_add_fragment;
    }

    @Override
    public void onVisible() {
        // Most handlers that change the transaction finish by calling this method, so the
        // attribute list re-reads amounts, accounts, rates and the other values from the same
        // transaction object.
        attrListView.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns here before any forwarding, so neither the image picker nor
        // the account dialog ever sees a cancelled request; only the toast appears.
        if (resultCode == Activity.RESULT_CANCELED) {
            showToast(R.string.com_cancelled);
            return;
        }

        // Non-cancelled results are offered to the image picker and, if one was created, to the
        // account dialog, before the calculator request below is checked.
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data);
        }
        if (accountDialog != null) {
            accountDialog.handleActivityResult(requestCode, resultCode, data);
        }
        // Request code 101 is the one createImageAttrView passes to the calculator. Its "value"
        // and "currencyCode" extras are reposted as an amount-changed event, so the amount
        // listener applies the sign rule and recomputes rates; a missing "value" extra gives 0.
        if (resultCode == Activity.RESULT_OK && requestCode == 101 && data != null) {
            postAmountChanged(data.getDoubleExtra("value", 0), data.getStringExtra("currencyCode"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the transaction stays null here; prepareTransaction creates a new one
        // when it finds it null.
        Bundle args = getArguments();
        if (args != null) {
            transaction = (Transaction) args.getSerializable("t");
        }
        // The picker is created in onCreate so it exists before any activity result or permission
        // result is forwarded to it; files it produces go to the attachment directory from
        // AttachStorage.
        imagePicker = new ImagePicker((BaseActivity) getActivity(), this);
        imagePicker.setOutputDir(AttachStorage.getAttachDir(getContext()));
        imagePicker.setListener(new ImagePicker.ResultListener() {
            @Override
            public void onPathsSelected(List<String> paths) {
                // The image list is created on first use, so a transaction that had no images can
                // still receive picked paths.
                if (transaction.imagePaths == null) {
                    transaction.imagePaths = new ArrayList<>();
                }
                // A null or empty selection appends nothing and posts no event, but the onVisible
                // call below still refreshes the rows.
                if (paths != null && !paths.isEmpty()) {
                    transaction.imagePaths.addAll(paths);
                    postImagesChanged(transaction.imagePaths);
                }

                onVisible();
            }
        });
    }

    @Override
    public void onDestroy() {
        // All nine dialogs are dismissed so none stays shown on the activity after the fragment is
        // destroyed; the six EventBus listeners are then removed before super.onDestroy.
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }
        if (dateDialog != null) {
            dateDialog.dismiss();
        }
        if (timeDialog != null) {
            timeDialog.dismiss();
        }
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        if (merchantDialog != null) {
            merchantDialog.dismiss();
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
        }
        if (tagDialog != null) {
            tagDialog.dismiss();
        }
        if (chargeDialog != null) {
            chargeDialog.dismiss();
        }
        unregisterAmountListener();
        unregisterPostedListener();
        unregisterNoteListener();
        unregisterViewRecreateListener();
        unregisterImageDeleteListener();
        unregisterImageListener();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // imagePicker is always assigned in onCreate, so permission results reaching this point
        // are forwarded to it after the base class has seen them.
        imagePicker.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // Listeners are registered in onResume, replacing any earlier copy, and removed in onDestroy.
        super.onResume();

        // The delete listener is not unregistered here, unlike the other five:
        // registerImageDeleteListener returns early once its field is set, so it stays registered
        // from the first resume until onDestroy.
        unregisterAmountListener();
        unregisterPostedListener();
        unregisterNoteListener();
        unregisterViewRecreateListener();
        unregisterImageListener();
        registerAmountListener();
        registerPostedListener();
        registerNoteListener();
        registerViewRecreateListener();
        registerImageDeleteListener();
        registerImageListener();

    }

    //设置交易金额
    private void registerAmountListener() {
        // The handler ignores events once the activity is gone or finishing. Otherwise it stores
        // amount and currency, lets normalizeAmountSign set the sign from type and subtype, and
        // lets refreshRates recompute every rate for the possibly new currency, so rates typed
        // earlier in the rate dialogs are replaced. Example: an expense arriving with amount 30 is
        // stored as -30.
        amountListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                transaction.amount = (Double) event.getExtra("amount");
                transaction.currencyCode = (String) event.getExtra("currencyCode");

                normalizeAmountSign();
                refreshRates();

                onVisible();
            }
        };
        EventBus.getInstance().register("transaction.add.amount.changed", amountListener);
    }

    private void unregisterAmountListener() {
        // Before the first registration the field is null and nothing is unregistered.
        if (amountListener != null) {
            EventBus.getInstance().unregister("transaction.add.amount.changed", amountListener);
        }
    }

    //设置交易时间
    private void registerPostedListener() {
        postedListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // The event carries milliseconds while datePosted holds whole seconds in an int,
                // so 90,500 ms becomes 90 and the sub-second part is dropped.
                long datePosted = (Long) event.getExtra("datePosted");
                transaction.datePosted = (int) (datePosted / 1000);

                onVisible();
            }
        };
        EventBus.getInstance().register("transaction.add.posted.changed", postedListener);
    }

    private void unregisterPostedListener() {
        if (postedListener != null) {
            EventBus.getInstance().unregister("transaction.add.posted.changed", postedListener);
        }
    }

    /**
     * post a 'transaction.add.amount.changed' event
     */
    private void postAmountChanged(double amount, String currencyCode) {
        // Used for the calculator result, so that result goes through the amount listener's sign
        // and rate handling rather than being written into the transaction directly.
        Event event = new Event("transaction.add.amount.changed");
        event.putExtra("amount", amount);
        event.putExtra("currencyCode", currencyCode);
        EventBus.getInstance().post(event);
    }

    //汇率编辑返回框
    private void showRateDialog(String rateName, double amount, double rate, String from, String to,
                                EditRateDialog.OnValueConfirmListener listener) {
        // Nothing is shown once the activity is gone or finishing; an open rate dialog is
        // dismissed so only one exists.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
        }
        rateDialog = new EditRateDialog((BaseActivity) getActivity(), amount, from, to);
        rateDialog.setTitle(rateName);
        // The dialog starts from DecimalUtils.multiplyAbs of the amount and the current rate, and
        // from the rate itself; the listener decides what to do with the confirmed value, and the
        // rate rows reject values not above zero.
        rateDialog.setAmount(DecimalUtils.multiplyAbs(amount, rate));
        rateDialog.setRate(rate);
        rateDialog.setListener(listener);
        rateDialog.show();
    }

    //刷新默认账户，或者说改变账户
    private void refreshDefaultAccount(boolean autoChange) {
        //如果转账不需要账户
        if (transaction.type == TransactionType.TRANSFER) {
            // Transfers use toAccount and relatedAccount instead, so the single account's object,
            // id, currency, rate, name and baseAmount are all reset and the method returns before
            // any lookup.
            transaction.fromAccount = null;
            transaction.accountId = -1;
            transaction.accountCurrencyCode = null;
            transaction.accountRate = 0;
            transaction.accountName = null;
            transaction.baseAmount = 0;
            return;
        }
        //如果原账户不存在或隐藏
        if (!isAccountVisible(transaction.fromAccount) && transaction.accountId > 0) {
            // An account object that is missing or not VISIBLE is first reloaded by accountId. If
            // it is still not VISIBLE and autoChange is true, the most recently accessed account
            // replaces it; with autoChange false a hidden account found by id is kept.
            transaction.fromAccount = AccountDao.findById(getMainDatabase(), transaction.accountId);
        }
        //允许时改用最近使用的账户
        if (!isAccountVisible(transaction.fromAccount) && autoChange) {
            // prepareTransaction reaches this with autoChange true through refreshAccountFrom;
            // clearing the account in the picker passes false after setting accountId to -1, so
            // neither lookup runs and the transaction ends with no account.
            transaction.fromAccount = AccountDao.findLastAccessed(getMainDatabase());
        }
        //如果依旧无可替换账户
        if (transaction.fromAccount == null) {
            // No account at all: every account-derived field is reset and accountId -1 marks the
            // empty state, the same convention the category, project and merchant ids use.
            transaction.accountId = -1;
            transaction.accountCurrencyCode = null;
            transaction.accountRate = 0;
            transaction.accountName = null;
            transaction.baseAmount = 0;
            return;
        }

        //有账户
        transaction.accountId = transaction.fromAccount.id;
        transaction.accountName = transaction.fromAccount.name;
        // Outside recurring plans the posting time is moved to one second after the account's
        // balanceTime when it is earlier: datePosted 1000 with balanceTime 1500 becomes 1501. The
        // two transfer refreshes apply the same rule, so after both run datePosted lies after both
        // accounts' balance times.
        if (!(transaction instanceof RecurringPlan)) {
            if (transaction.datePosted < transaction.fromAccount.balanceTime) {
                transaction.datePosted = transaction.fromAccount.balanceTime + 1;
            }
        }

        //账户货币发生变化
        if (!transaction.fromAccount.currencyCode.equals(transaction.accountCurrencyCode)) {
            // The rate is recomputed only when the account currency differs from the stored
            // accountCurrencyCode, so choosing another account with the same currency keeps the
            // current accountRate; the conversion runs from the transaction currency to the
            // account currency, or gives -1 without a rate table.
            transaction.accountCurrencyCode = transaction.fromAccount.currencyCode;
            //更新汇率
            transaction.accountRate = rateService != null ? rateService.convert(transaction.currencyCode, transaction.fromAccount.currencyCode) : -1;
        }
    }

    //账户是否可见
    private boolean isAccountVisible(Account account) {
        // Only Visibility.VISIBLE counts; null and every other visibility return false, which is
        // what triggers the reload and fallback steps in the account refresh methods.
        if (account == null) {
            return false;
        }
        if (account.visibility == Visibility.VISIBLE) {
            return true;
        }

        return false;
    }

    //分类是否可见
    private boolean isCategoryVisible(Category2 category) {
        // Besides being VISIBLE and not deprecated, the category must have the transaction's
        // current type, so after a type change the old category fails here and refreshCategory
        // chooses another one.
        if (category == null) {
            return false;
        }
        //保证分类类型，以及可见性
        return category.type == transaction.type && category.visibility == Visibility.VISIBLE && !category.deprecated;
    }

    //设置备注
    private void registerNoteListener() {
        // This handler stores the note without calling onVisible; the notes row has already set
        // transaction.note and shows the text itself before it posts this event.
        noteListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                transaction.note = (String) event.getExtra("note");
            }
        };
        EventBus.getInstance().register("transaction.add.note.changed", noteListener);
    }

    private void unregisterNoteListener() {
        if (noteListener != null) {
            EventBus.getInstance().unregister("transaction.add.note.changed", noteListener);
        }
    }

    //设置图片
    private void registerImageListener() {
        // The "paths" extra is cast to ArrayList<String> and replaces imagePaths. The fragment
        // posts this event from onPathsSelected and from the delete listener, and both call
        // onVisible themselves, so this handler does not refresh.
        imageChangedListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                transaction.imagePaths = (ArrayList<String>) event.getExtra("paths");
            }
        };
        EventBus.getInstance().register("transaction.add.image.changed", imageChangedListener);
    }

    private void unregisterImageListener() {
        if (imageChangedListener != null) {
            EventBus.getInstance().unregister("transaction.add.image.changed", imageChangedListener);
        }
    }

    //手续费弹出框
    private void showChargeDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Only one charge dialog exists at a time; an earlier one is dismissed before a new one is
        // built.
        if (chargeDialog != null) {
            chargeDialog.dismiss();
        }
        chargeDialog = new AmountCheckedDialog((BaseActivity) getActivity());
        chargeDialog.setTitle(R.string.app_handling_charge);
        chargeDialog.setTrueLabel(R.string.trans_charge_from_out);
        chargeDialog.setFalseLabel(R.string.trans_charge_from_in);
        chargeDialog.setEmptyHintRes(R.string.trans_charge_input_null_hint);
        // With no charge recorded the checkbox starts checked; otherwise it shows
        // transaction.enabled.
        chargeDialog.setChecked(transaction.exchangeRateOverride == null ? true : transaction.enabled);
        // An existing nonzero charge is prefilled as its absolute value rounded by
        // roundToMinPrecision with 6, so a stored -2.5 appears as 2.5; a zero charge leaves the
        // field empty.
        if (transaction.exchangeRateOverride != null && transaction.exchangeRateOverride != 0) {
            chargeDialog.setAmount(DecimalUtils.roundToMinPrecision(Math.abs(transaction.exchangeRateOverride), 6));
        }

        chargeDialog.setOnAmountListener(new AmountCheckedDialog.OnCheckedAmountListener() {
            @Override
            public void onAmountChecked(double amount, boolean checked) {
                // Non-members are sent to the membership page and the entered charge is discarded
                // without touching the transaction.
                if (!getSettingsStore().isPaidMember()) {
                    ActivityNavigator.openVipMember(getActivity());
                    return;
                }

                // The charge is always stored as a negative number whatever sign was typed: 5 and
                // -5 both become -5. The checkbox state goes to transaction.enabled.
                transaction.exchangeRateOverride = -Math.abs(amount);
                transaction.enabled = checked;
                onVisible();
            }
        });
        chargeDialog.show();
    }

    private void showTagDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (tagDialog != null) {
            tagDialog.dismiss();
        }

        // A fresh tag dialog is built each time from the main database; the earlier one, if any,
        // was dismissed above.
        tagDialog = new TagSelectDialog((BaseActivity) getActivity(), getMainDatabase());
        tagDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagDialog.dismiss();
                // The selection is read from tagDialog.getSelectedTags() after the dialog is dismissed.
                transaction.tags = tagDialog.getSelectedTags();
                onVisible();
            }
        });
        // The current tags are preselected only when the list is non-empty, so a null or empty
        // list opens the dialog with its own defaults.
        if (transaction.tags != null && !transaction.tags.isEmpty()) {
            tagDialog.setSelectedTags(transaction.tags);
        }

        tagDialog.show();
    }

    private void showMerchantDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (merchantDialog != null) {
            merchantDialog.dismiss();
        }
        // A fresh merchant dialog replaces any earlier one and starts on the current merchant's
        // id, or -1 when there is none.
        merchantDialog = new MerchantDialog(getActivity(), getMainDatabase());
        merchantDialog.setListener(new MerchantDialog.OnMerchantSelectListener() {
            @Override
            public void onMerchantSelected(MerchantItem merchant) {
                // An id of 0 or below means "no merchant". revision is set to -1 before
                // refreshMerchant so that it cannot reload the previous merchant by its id; a real
                // merchant goes through refreshMerchant, which copies its id and name into
                // revision and merchant.
                if (merchant.id <= 0) {
                    transaction.merchantItem = null;
                    transaction.revision = -1;
                } else {
                    transaction.merchantItem = merchant;
                }
                refreshMerchant();
                onVisible();
            }
        });
        merchantDialog.selectMerchant(transaction.merchantItem != null ? transaction.merchantItem.id : -1);
        merchantDialog.show();
    }

    private void showTimeDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (timeDialog != null) {
            timeDialog.dismiss();
        }
        // The picker opens on the hour and minute of datePosted in the device's default time zone,
        // in 24-hour mode as the first argument of setTime.
        timeDialog = new TimePickerDialog(getActivity());
        Calendar calendar = Calendar.getInstance();
        // datePosted is in seconds; multiplying by 1000L makes the product a long, whereas int
        // multiplication would overflow for any value above about 2.1 million seconds.
        calendar.setTimeInMillis(transaction.datePosted * 1000L);
        timeDialog.setTime(true, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        timeDialog.setListener(new TimePickerDialog.TimeSelectListener() {
            @Override
            public void onTimeSelected(TimePicker view, int hour, int minute) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                timeDialog.dismiss();
                // Only hour and minute are replaced; the date and the seconds come from the
                // current datePosted. The dialog is dismissed first, and the result is posted in
                // milliseconds for the posted listener to convert and refresh.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(transaction.datePosted * 1000L);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                postDateChanged(calendar.getTimeInMillis());
            }
        });
        timeDialog.show();
    }

    /**
     * post a 'transaction.add.posted.changed' event
     */
    protected void postDateChanged(long timestamp) {
        // The timestamp is in milliseconds; the posted listener divides it by 1000 before storing.
        Event event = new Event("transaction.add.posted.changed");
        event.putExtra("datePosted", timestamp);
        EventBus.getInstance().post(event);
    }

    private void showProjectDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        // A fresh project dialog is built each time and starts on the current project's id, or -1
        // when there is none.
        projectDialog = new ProjectDialog(getActivity(), getMainDatabase());
        projectDialog.setListener(new ProjectDialog.OnProjectSelectListener() {
            @Override
            public void onProjectCreated(Project project) {
                // A newly created project becomes the selected one right away; a null project
                // changes nothing.
                if (project == null) {
                    return;
                }
                transaction.project = project;
                refreshProject();
                onVisible();
            }

            @Override
            public void onProjectChosen(Project project) {
                if (project == null) {
                    return;
                }
                // An id of 0 or below means "no project". projectId is set to -1 together with the
                // null object so refreshProject cannot reload the old project by id.
                if (project.id <= 0) {
                    transaction.projectId = -1;
                    transaction.project = null;
                } else {
                    transaction.project = project;
                }
                refreshProject();
                onVisible();
            }

            @Override
            public void onProjectRenamed(Project project) {
                if (project == null) {
                    return;
                }
                // A rename only matters when it hits the project currently on the transaction;
                // renames of other projects leave the transaction unchanged.
                if (transaction.project != null && transaction.project.id == project.id) {
                    transaction.project = project;
                    refreshProject();
                    onVisible();
                }
            }
        });
        projectDialog.selectProject(transaction.project != null ? transaction.project.id : -1);
        projectDialog.show();
    }

    private void showCategoryDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }

        // The ids of transaction.categories are passed as the dialog's selection; the loop
        // re-checks for null on each pass, so a null list yields an empty selection.
        List<Long> selectedCategoryIds = new ArrayList<>();
        for (int i = 0; transaction.categories != null && i < transaction.categories.size(); i++) {
            selectedCategoryIds.add(transaction.categories.get(i).categoryId);
        }
        // The dialog is built for the transaction's current type and amount, so a type change
        // shows a different category set the next time it opens.
        categoryDialog = new CategoryDialog((BaseActivity) getActivity(), getMainDatabase(), transaction.type,
                transaction.amount, selectedCategoryIds, true, false);
        categoryDialog.setOnCategorySelectListener(new CategoryDialog.OnCategorySelectListener() {
            @Override
            public void onCategorySelected(Category2 category) {
                // The chosen category then goes through refreshCategory, which may replace it with
                // its parent or clear it when it fails the checks there.
                transaction.category = category;
                refreshCategory();
                onVisible();
            }
        });
        categoryDialog.show();
    }

    //更新交易对象单
    protected void prepareTransaction() {
        // A missing transaction is created first. The type is settled before anything else because
        // the amount sign, the category check and the account branches all depend on it; the
        // account refreshes run before refreshRates so the currency codes they set are present
        // when all rates are recomputed.
        if (transaction == null) {
            transaction = new Transaction();
        }

        ensureTransactionType();
        normalizeAmountSign();
        refreshCategory();
        refreshProject();
        refreshMerchant();
        prepareDefaults();
        refreshAccountFrom();
        refreshTransferOutAccount();
        refreshTransferInAccount();
        refreshRates();
    }

    private void prepareDefaults() {

    }

    //确认/纠正交易类型
    private void ensureTransactionType() {
        // A missing type defaults to EXPENSE.
        if (transaction.type == null) {
            transaction.type = TransactionType.EXPENSE;
        }
    }

    //根据交易类型修正金额正负
    private void normalizeAmountSign() {
        // Expenses are negative and incomes positive, except that the refund subtypes flip the
        // sign; transfers are always positive. Example: an income refund of 8 becomes -8, an
        // expense of 8 becomes -8, an expense refund of 8 stays 8. Other types keep their amount
        // as is.
        if (transaction.type == TransactionType.EXPENSE) {
            if (transaction.subtype == TransactionSubtype.EXPENSE_REFUND) {
                transaction.amount = Math.abs(transaction.amount);
            } else {
                transaction.amount = -Math.abs(transaction.amount);
            }
        } else if (transaction.type == TransactionType.INCOME) {
            if (transaction.subtype == TransactionSubtype.INCOME_REFUND) {
                transaction.amount = -Math.abs(transaction.amount);
            } else {
                transaction.amount = Math.abs(transaction.amount);
            }
        } else if (transaction.type == TransactionType.TRANSFER) {
            transaction.amount = Math.abs(transaction.amount);
        }
    }

    //更新分类
    private void refreshCategory() {
        // A missing or unsuitable category object is first reloaded by categoryId. If it still
        // fails isCategoryVisible, the first entry of transaction.categories is taken without
        // being re-checked, or else the first category of the type from the database.
        if (!isCategoryVisible(transaction.category) && transaction.categoryId > 0) {
            transaction.category = CategoryDao.findById(getMainDatabase(), transaction.categoryId);
        }
        if (!isCategoryVisible(transaction.category)) {
            if (transaction.categories != null && !transaction.categories.isEmpty()) {
                transaction.category = transaction.categories.get(0);
            } else {
                transaction.category = CategoryDao.getFirstByType(getMainDatabase(), transaction.type);
            }
        }
        //未启用子分类时改用父分类
        if (transaction.category != null && !getConfigManager().isUseSecondaryCategory() && transaction.category.parentId > 0) {
            Category2 parent = CategoryDao.findById(getMainDatabase(), transaction.category.parentId);
            if (isCategoryVisible(parent)) {
                transaction.category = parent;
            } else {
                transaction.category = null;
            }
        }
        // The derived fields follow the chosen object: with none, categoryId and syncVersion are
        // -1 and both names null; otherwise categoryId and name are copied, parentId goes into
        // syncVersion and code into parentCategoryName.
        if (transaction.category == null) {
            transaction.categoryId = -1;
            transaction.categoryName = null;
            transaction.syncVersion = -1;
            transaction.parentCategoryName = null;
        } else {
            transaction.categoryId = transaction.category.categoryId;
            transaction.categoryName = transaction.category.name;
            transaction.syncVersion = transaction.category.parentId;
            transaction.parentCategoryName = transaction.category.code;
        }
    }

    //更新项目
    private void refreshProject() {
        // The project is reloaded by id only when the object is missing; unlike accounts and
        // categories no visibility check is applied.
        if (transaction.project == null && transaction.projectId > 0) {
            transaction.project = ProjectDao.getById(getMainDatabase(), transaction.projectId);
        }

        // With no project, projectId -1 and a null title mark the empty state; otherwise title
        // carries the project name.
        if (transaction.project == null) {
            transaction.projectId = -1;
            transaction.title = null;
        } else {
            transaction.projectId = transaction.project.id;
            transaction.title = transaction.project.name;
        }
    }

    //更新商家
    private void refreshMerchant() {
        // The merchant object lives in transaction.merchantItem, with its id in revision and its name
        // in merchant. A revision of -1 means there is no merchant.
        if (transaction.merchantItem == null && transaction.revision > 0) {
            // As with projects, a reload by id happens only when the object is missing and
            // revision is positive.
            transaction.merchantItem = MerchantDao.getById(getMainDatabase(), transaction.revision);
        }

        if (transaction.merchantItem == null) {
            transaction.revision = -1;
            transaction.merchant = null;
        } else {
            transaction.revision = transaction.merchantItem.id;
            transaction.merchant = transaction.merchantItem.name;
        }
    }

    //更新账户
    private void refreshAccountFrom() {
        // autoChange is true here, so a missing or hidden account can be replaced by the most
        // recently accessed one; prepareTransaction and a picker selection for the main account
        // both come through this path.
        refreshDefaultAccount(true);
    }

    //转出账户更新
    private void refreshTransferOutAccount() {
        //转账
        if (transaction.type != TransactionType.TRANSFER) {
            // Outside transfers the transfer-out fields are cleared, including accountBalance, and
            // the method returns.
            transaction.toAccount = null;
            transaction.outAccountId = -1;
            transaction.outCurrencyCode = null;
            transaction.outRate = 0;
            transaction.outAccountName = null;
            transaction.accountBalance = 0;
            return;
        }

        //账户不可见时按ID重新查询
        if (!isAccountVisible(transaction.toAccount) && transaction.outAccountId > 0) {
            // A toAccount that is missing or not VISIBLE is reloaded by outAccountId; unlike the
            // main account there is no fallback to the last accessed account.
            transaction.toAccount = AccountDao.findById(getMainDatabase(), transaction.outAccountId);
        }
        // With no transfer-out account every field from outAccountId to accountBalance is reset,
        // and outAccountId -1 marks the empty state.
        if (transaction.toAccount == null) {
            transaction.outAccountId = -1;
            transaction.outCurrencyCode = null;
            transaction.outRate = 0;
            transaction.outAccountName = null;
            transaction.accountBalance = 0;
            return;
        }

        transaction.outAccountId = transaction.toAccount.id;
        transaction.outAccountName = transaction.toAccount.name;
        // Same posting-time rule as for the main account: datePosted moves to one second after
        // toAccount's balanceTime when earlier, except for recurring plans.
        if (!(transaction instanceof RecurringPlan)) {
            if (transaction.datePosted < transaction.toAccount.balanceTime) {
                transaction.datePosted = transaction.toAccount.balanceTime + 1;
            }
        }

        //货币变化
        if (!transaction.toAccount.currencyCode.equals(transaction.outCurrencyCode)) {
            // outRate is recomputed only when the account currency differs from outCurrencyCode,
            // so a same-currency account keeps the current rate.
            transaction.outCurrencyCode = transaction.toAccount.currencyCode;
            transaction.outRate = rateService != null ? rateService.convert(transaction.currencyCode, transaction.toAccount.currencyCode) : -1;
        }
    }

    //转入账户更新
    private void refreshTransferInAccount() {
        //转账
        if (transaction.type != TransactionType.TRANSFER) {
            // Outside transfers the transfer-in fields, including inBalance, are cleared; the rest
            // mirrors the transfer-out refresh using relatedAccount and the in* fields.
            transaction.relatedAccount = null;
            transaction.inAccountId = -1;
            transaction.inCurrencyCode = null;
            transaction.inRate = 0;
            transaction.inAccountName = null;
            transaction.inBalance = 0;
            return;
        }

        //账户不可见时按ID重新查询
        if (!isAccountVisible(transaction.relatedAccount) && transaction.inAccountId > 0) {
            transaction.relatedAccount = AccountDao.findById(getMainDatabase(), transaction.inAccountId);
        }
        if (transaction.relatedAccount == null) {
            transaction.inAccountId = -1;
            transaction.inCurrencyCode = null;
            transaction.inRate = 0;
            transaction.inAccountName = null;
            transaction.inBalance = 0;
            return;
        }

        transaction.inAccountId = transaction.relatedAccount.id;
        transaction.inAccountName = transaction.relatedAccount.name;
        // After this step and the transfer-out one, datePosted lies after the balanceTime of both
        // transfer accounts unless the transaction is a recurring plan.
        if (!(transaction instanceof RecurringPlan)) {
            if (transaction.datePosted < transaction.relatedAccount.balanceTime) {
                transaction.datePosted = transaction.relatedAccount.balanceTime + 1;
            }
        }

        //货币变化
        if (!transaction.relatedAccount.currencyCode.equals(transaction.inCurrencyCode)) {
            // inRate is recomputed only on a currency change, converting from the transaction
            // currency to the account currency.
            transaction.inCurrencyCode = transaction.relatedAccount.currencyCode;
            transaction.inRate = rateService != null ? rateService.convert(transaction.currencyCode, transaction.relatedAccount.currencyCode) : -1;
        }
    }

    private void refreshRates() {
        // The base currency code is taken from getAccountBookCurrencyCode().
        transaction.baseCurrencyCode = getAccountBookCurrencyCode();
        transaction.baseRate = rateService != null ? rateService.convert(transaction.currencyCode, transaction.baseCurrencyCode) : -1;

        if (!TextUtils.isEmpty(transaction.accountCurrencyCode)) {
            transaction.accountRate = rateService != null ? rateService.convert(transaction.currencyCode, transaction.accountCurrencyCode) : -1;
        }

        if (!TextUtils.isEmpty(transaction.outCurrencyCode)) {
            transaction.outRate = rateService != null ? rateService.convert(transaction.currencyCode, transaction.outCurrencyCode) : -1;
        }

        if (!TextUtils.isEmpty(transaction.inCurrencyCode)) {
            transaction.inRate = rateService != null ? rateService.convert(transaction.currencyCode, transaction.inCurrencyCode) : -1;
        }
    }

    /**
     * Sets the transaction rate for the specified currency code
     */
    private void updateRate(String currencyCode, double rate) {
        //如果货币名相同，则更新汇率
        if (currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)) {
            transaction.baseRate = rate;
        }

        if (transaction.fromAccount != null && currencyCode.equalsIgnoreCase(transaction.fromAccount.currencyCode)) {
            transaction.accountRate = rate;
        }

        if (transaction.toAccount != null && currencyCode.equalsIgnoreCase(transaction.toAccount.currencyCode)) {
            transaction.outRate = rate;
        }

        if (transaction.relatedAccount != null && currencyCode.equalsIgnoreCase(transaction.relatedAccount.currencyCode)) {
            transaction.inRate = rate;
        }
    }

    //显示账户对话框
    private void showAccountDialog(final int accountType) {
        //如果当前活动不存在或者已死亡
        if (getActivity() == null || getActivity().isFinishing()) {
            // Nothing opens once the activity is gone or finishing, since the dialog needs it as a
            // BaseActivity.
            return;
        }

        //如果账户对话框存在，关闭账户对话框
        if (accountDialog != null) {
            accountDialog.dismiss();
        }

        //创建账户对话框
        accountDialog = new AccountPickerDialog(this, ((BaseActivity) getActivity()).getMainDatabase());
        //监听账户选择
        accountDialog.setOnAccountSelectedListener(new AccountPickerDialog.OnAccountSelectedListener() {
            @Override
            public void onAccountSelected(Account account) {
                //如果选择的账户不存在
                if (account == null) {
                    // A null selection clears the slot: the id is set to -1 before the refresh so
                    // the previous account cannot be reloaded by id, and the main account uses
                    // autoChange false so no recently used account is substituted.
                    if (accountType == 1) {
                        transaction.accountId = -1;
                        transaction.fromAccount = null;
                        //刷新默认账户
                        refreshDefaultAccount(false);
                    } else if (accountType == 2) {
                        transaction.outAccountId = -1;
                        transaction.toAccount = null;
                        refreshTransferOutAccount();
                    } else if (accountType == 3) {
                        transaction.inAccountId = -1;
                        transaction.relatedAccount = null;
                        refreshTransferInAccount();
                    }
                } else {
                    if (accountType == 1) {
                        //记录选择的账户
                        transaction.fromAccount = account;
                        refreshAccountFrom();
                    } else if (accountType == 2) {
                        transaction.toAccount = account;
                        refreshTransferOutAccount();
                    } else if (accountType == 3) {
                        transaction.relatedAccount = account;
                        refreshTransferInAccount();
                    }
                }
                //修改账户视图
                onVisible();
            }
        });
        //显示账户对话框
        accountDialog.show();
    }

    private void registerImageDeleteListener() {
        // Registration happens once; later calls return while the field is set. Unlike the other
        // handlers this one has no activity check.
        if (imageDeleteListener != null) {
            return;
        }
        imageDeleteListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Empty paths, a missing transaction, no images or an unknown path are all
                // ignored. Otherwise List.remove(Object) drops the first matching entry, the new
                // list is posted as an image-changed event and the rows refresh.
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
                transaction.imagePaths.remove(imagePath);

                postImagesChanged(transaction.imagePaths);
                onVisible();
            }
        };
        EventBus.getInstance().register("transaction.add.image.delete", imageDeleteListener);
    }

    private void unregisterImageDeleteListener() {
        if (imageDeleteListener != null) {
            EventBus.getInstance().unregister("transaction.add.image.delete", imageDeleteListener);
        }
    }

    private void registerViewRecreateListener() {
        viewRecreateListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // A recreate event rebuilds the whole list through reload unless the activity is
                // gone or finishing.
                reload();
            }
        };
        EventBus.getInstance().register("transaction.add.view.recreate", viewRecreateListener);
    }

    private void unregisterViewRecreateListener() {
        if (viewRecreateListener != null) {
            EventBus.getInstance().unregister("transaction.add.view.recreate", viewRecreateListener);
        }
    }

    public void reload() {
        // When the picture setting is off, the images are dropped from the transaction before the
        // rows are rebuilt.
        if (!getSettingsStore().isDisplayPicture()) {
            transaction.imagePaths = null;
        }

        // Rows are cleared first so refreshViews starts from an empty list, then onVisible fills
        // in the values.
        attrListView.clearAttrs();
        refreshViews();
        onVisible();
    }

    /**
     * post a 'transaction.add.image.changed' event
     */
    protected void postImagesChanged(ArrayList<String> imagePaths) {
        // The list goes out under "paths"; the fragment's own image listener stores it back into
        // transaction.imagePaths.
        Event event = new Event("transaction.add.image.changed");
        event.putExtra("paths", imagePaths);
        EventBus.getInstance().post(event);
    }

    /**
     * post a 'transaction.add.note.changed' event
     */
    protected void postNoteChanged(String note) {
        // The text goes out under "note", the key the note listener reads.
        Event event = new Event("transaction.add.note.changed");
        event.putExtra("note", note);
        EventBus.getInstance().post(event);
    }

    /**
     * Called from initData and, after the rows are cleared, from reload, in both cases just before
     * onVisible; here it adds no rows.
     */
    protected void refreshViews() {

    }

    protected ImageAttrItem createImageAttrView() {
        ImageAttrItem view = new ImageAttrItem(getContext(), transaction);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row opens the calculator with the absolute amount, the transaction's
                // currency and request code 101; the result returns through onActivityResult as an
                // amount-changed event.
                ActivityNavigator.openCalculatorForFragment(TransactionAddFragment.this, 101, Math.abs(transaction.amount),
                        Currencies.getCurrency(getContext(), transaction.currencyCode), true);
            }
        });

        view.setImageActionListener(new ImageAttrView.ImageActionListener() {
            @Override
            public void onEmptyClick() {
                // Adding images is limited to paid members; others go to the membership page. The
                // picker is capped at getMaxImageCount images.
                if (!getSettingsStore().isPaidMember()) {
                    ActivityNavigator.openVipMember(getActivity());
                    return;
                }

                imagePicker.showOptionDialog(getConfigManager().getMaxImageCount());
            }

            @Override
            public void onImageClick(View v, List<String> imagePaths, int position, String imagePath) {
                // The preview gets a new list built from the paths, the tapped position and the
                // event name that registerImageDeleteListener listens for, so deletions made there
                // reach the transaction.
                ActivityNavigator.openImagePreview(getActivity(), new ArrayList<String>(imagePaths), position,
                        "transaction.add.image.delete", v);
            }
        });
        view.setImageTouchHelper(new ImageAttrItem.ImageItemClickListener() {
            @Override
            public void onItemClick(ImageAttrItem view, Transaction transaction) {
                // Binding shows the amount with 2 decimals and the currency's symbol, coloured by
                // transaction.getColor, plus the current images.
                view.setValue(FormatUtils.formatCurrency(getContext(), transaction.amount, 2,
                        Currencies.getCurrency(getContext(), transaction.currencyCode).symbol));
                view.setValueColor(transaction.getColor(getContext()));
                //更新对应金额、图片
                view.setImages((BaseActivity) getActivity(), transaction.imagePaths);
            }
        });

        return view;
    }

    protected AttrItem createRateToBaseView() {
        AttrItem view = new AttrItem(getContext(), transaction, true, false, false);
        view.setName(getContext().getString(R.string.trans_rate_to_base));
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateDialog(getResources().getString(R.string.trans_rate_to_base),
                        transaction.amount, transaction.baseRate, transaction.currencyCode, transaction.baseCurrencyCode,
                        new EditRateDialog.OnValueConfirmListener() {
                            @Override
                            public void onValueConfirm(double value) {
                                // Only rates above zero are stored, through updateRate keyed by
                                // the base currency; zero or negative input shows a toast and
                                // leaves the rates as they were.
                                if (value > 0) {
                                    updateRate(transaction.baseCurrencyCode, value);
                                    onVisible();
                                } else {
                                    showToast(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // The row is hidden when there is no base currency or it equals the transaction
                // currency ignoring case. Otherwise it shows formatRateText, or the failure text
                // when baseRate is negative, as it is after a missing rate table.
                if (TextUtils.isEmpty(transaction.baseCurrencyCode)
                        || transaction.currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)) {
                    view.getAttrView().setVisibility(View.GONE);
                    return;
                }

                view.getAttrView().setVisibility(View.VISIBLE);
                String value = transaction.baseRate >= 0 ? formatRateText(transaction.baseCurrencyCode, transaction.baseRate)
                        : getString(R.string.trans_get_rate_failed);
                view.setValue(value);
            }
        });

        return view;
    }

    protected AttrItem createCategoryAttrView() {
        AttrItem view = new AttrItem(getContext(), transaction, true, false, true);
        view.setName(getContext().getString(R.string.app_category));
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryDialog();
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // With no category the row shows the "no categories" text; otherwise the full path
                // or the plain name, depending on the settings store.
                if (transaction.category == null) {
                    view.setValue(R.string.trans_no_categories);
                } else {
                    view.setValue(getSettingsStore().isShowCategoryPath() ? transaction.category.getDisplayName() : transaction.category.name);
                }
            }
        });

        return view;
    }

    protected CategoryItem createCategoryListView() {
        CategoryItem view = new CategoryItem(getContext(), transaction);
        view.setName(getContext().getString(R.string.app_category));
        // The inline list starts from transaction.categories and the current type; choosing "all"
        // opens the full category dialog instead.
        view.setCategories(transaction.categories, transaction.type);
        view.setOnCategorySelectedListener(new CategoryAttrView.OnCategorySelectedListener() {
            @Override
            public void onAllSelected() {
                showCategoryDialog();
            }

            @Override
            public void onCategorySelected(Category2 category) {
                // An inline pick takes the same route as a pick from the dialog: refreshCategory
                // validates it before the rows refresh.
                transaction.category = category;
                refreshCategory();
                onVisible();
            }
        });
        view.setListener(new CategoryItem.ItemClickListener() {
            @Override
            public void onItemClick(CategoryItem view, Transaction transaction) {
                view.setCategory(transaction.category);
            }
        });
        return view;
    }

    protected AttrItem createProjectView() {
        AttrItem view = new AttrItem(getContext(), transaction, false, false, false);
        view.setName(getContext().getString(R.string.trans_project));
        view.setHint(R.string.trans_no_projects);
        view.setClearer(new OnAttrClearListener() {
            @Override
            public void onClear(Transaction transaction) {
                // Clearing sets projectId to -1 along with the object so a later refreshProject
                // cannot reload the old project by id.
                transaction.projectId = -1;
                transaction.title = null;
                transaction.project = null;
            }
        });
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProjectDialog();
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // A null value leaves the row empty when there is no project.
                view.setValue(transaction.project == null ? null : transaction.project.name);
            }
        });
        return view;
    }

    protected AttrItem createMerchantView() {
        AttrItem view = new AttrItem(getContext(), transaction, false, false, false);
        view.setName(R.string.app_merchant);
        view.setHint(R.string.trans_no_merchant);
        view.setClearer(new OnAttrClearListener() {
            @Override
            public void onClear(Transaction transaction) {
                // Clearing sets revision to -1 along with the object so a later refreshMerchant
                // cannot reload the old merchant.
                transaction.revision = -1;
                transaction.merchant = null;
                transaction.merchantItem = null;
            }
        });
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMerchantDialog();
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                view.setValue(transaction.merchantItem == null ? null : transaction.merchantItem.name);
            }
        });
        return view;
    }

    protected AttrItem createNotesView() {
        AttrItem view = new AttrItem(getContext(), transaction, true, false, true);
        view.setEditable(true);
        view.setName(R.string.app_notes);
        view.setHint(R.string.trans_add_notes);
        view.setSingleLine(false);
        // Notes are multi-line and capped at 256 characters by the input filter.
        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        view.setOnValueChangedListener(new AttrView.OnValueChangedListener() {
            @Override
            public void onValueChanged(String value) {
                // An unchanged value is skipped, so no event is posted for text that already
                // matches the transaction; a real change is stored and then posted for the note
                // listener.
                if (TextUtils.equals(value, transaction.note)) {
                    return;
                }
                transaction.note = value;
                postNoteChanged(value);
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // The row is filled with setValueSilently rather than setValue when binding.
                view.setValueSilently(transaction.note);
            }
        });
        return view;
    }

    protected AttrItem createDateView() {
        AttrItem view = new AttrItem(getContext(), transaction, false, false, false);
        view.setName(R.string.app_date);
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // The posting time is converted from seconds to milliseconds and shown as a
                // relative date both as the value and as the handle text.
                String relativeDate = FormatUtils.formatRelativeDate(getContext(), transaction.datePosted * 1000L);
                view.setValue(relativeDate);
                view.setHandleText(relativeDate);
            }
        });
        return view;
    }

    protected AttrItem createTimeView() {
        AttrItem view = new AttrItem(getContext(), transaction, false, false, false);
        view.setName(R.string.app_time);
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // Hour and minute of datePosted are shown as the value and the handle text.
                view.setValue(FormatUtils.formatHourMinute(transaction.datePosted * 1000L));
                view.setHandleText(FormatUtils.formatHourMinute(transaction.datePosted * 1000L));
            }
        });
        return view;
    }

    protected AttrItem createBudgetView() {
        AttrItem view = AttrItem.create(getContext(), transaction);
        view.setHandleText(getString(R.string.trans_not_included_in_the_budget));
        view.setOnCheckedChangeListener(new CheckableHandleView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableHandleView view, boolean isChecked) {
                // Checking the box sets transaction.deleted and unchecking clears it; no refresh
                // follows.
                transaction.deleted = isChecked;
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                view.setChecked(transaction.deleted);
            }
        });
        return view;
    }

    protected AttrItem createRefundView() {
        AttrItem view = AttrItem.create(getContext(), transaction);
        view.setHandleText(getString(R.string.app_refund));
        view.setOnCheckedChangeListener(new CheckableHandleView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableHandleView view, boolean isChecked) {
                // Checking switches expenses and incomes to their refund subtype with the sign
                // flipped as normalizeAmountSign expects: an expense of -40 becomes an
                // EXPENSE_REFUND of 40. Unchecking restores subtype NONE and the normal sign.
                // Transfers and other types keep their subtype and amount, but the rows still
                // refresh.
                if (isChecked) {
                    if (transaction.type == TransactionType.EXPENSE) {
                        transaction.subtype = TransactionSubtype.EXPENSE_REFUND;
                        transaction.amount = Math.abs(transaction.amount);
                    } else if (transaction.type == TransactionType.INCOME) {
                        transaction.subtype = TransactionSubtype.INCOME_REFUND;
                        transaction.amount = -Math.abs(transaction.amount);
                    }
                } else {
                    if (transaction.type == TransactionType.EXPENSE) {
                        transaction.subtype = TransactionSubtype.NONE;
                        transaction.amount = -Math.abs(transaction.amount);
                    } else if (transaction.type == TransactionType.INCOME) {
                        transaction.subtype = TransactionSubtype.NONE;
                        transaction.amount = Math.abs(transaction.amount);
                    }
                }
                onVisible();
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // The box reads checked for either refund subtype.
                view.setChecked(transaction.subtype == TransactionSubtype.EXPENSE_REFUND
                        || transaction.subtype == TransactionSubtype.INCOME_REFUND);
            }
        });
        return view;
    }

    protected AttrItem createAccountView() {
        AttrItem view = new AttrItem(getContext(), transaction, true, false, true);
        view.setName(R.string.app_account);
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // accountType 1 targets fromAccount.
                showAccountDialog(1);
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // Without an account the row shows the "no accounts" text. With the balance
                // setting on, the name is followed by the income figure when sortIndex is above 0
                // and by balance otherwise, formatted with 2 decimals and the account currency's
                // symbol inside parentheses.
                if (transaction.fromAccount == null) {
                    view.setValue(R.string.trans_no_accounts);
                } else {
                    //是否显示账户余额
                    if (!getSettingsStore().isShowAccountBalance()) {
                        view.setValue(transaction.fromAccount.name);
                    } else {
                        Currency currency = Currencies.getCurrency(getContext(), transaction.fromAccount.currencyCode);
                        double balance = transaction.fromAccount.sortIndex > 0 ? transaction.fromAccount.income
                                : transaction.fromAccount.balance;
                        String balanceAmount = FormatUtils.formatCurrency(getContext(), balance, 2, currency.symbol);
                        view.setValue(transaction.fromAccount.name + " (" + balanceAmount + ")");
                    }
                }
            }
        });

        return view;
    }

    protected AttrItem createRateToAccountView() {
        AttrItem view = new AttrItem(getContext(), transaction, true, false, false);
        view.setName(R.string.trans_rate_to_account);
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog converts into fromAccount's currency; a confirmed rate above zero
                // goes to updateRate under that code, so base or transfer rates sharing the code
                // change as well.
                showRateDialog(getResources().getString(R.string.trans_rate_to_account),
                        transaction.amount, transaction.accountRate,
                        transaction.currencyCode, transaction.fromAccount.currencyCode,
                        new EditRateDialog.OnValueConfirmListener() {
                            @Override
                            public void onValueConfirm(double value) {
                                if (value > 0) {
                                    updateRate(transaction.fromAccount.currencyCode, value);
                                    onVisible();
                                } else {
                                    showToast(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // The value is filled only when there is an account; a negative accountRate shows
                // the failure text.
                if (transaction.fromAccount != null) {
                    if (transaction.accountRate >= 0) {
                        view.setValue(formatRateText(transaction.fromAccount.currencyCode, transaction.accountRate));
                    } else {
                        view.setValue(R.string.trans_get_rate_failed);
                    }
                }

                // The row is hidden with no account or when the account uses the transaction
                // currency, ignoring case.
                if (transaction.fromAccount == null ||
                        transaction.currencyCode.equalsIgnoreCase(transaction.fromAccount.currencyCode)) {
                    view.getAttrView().setVisibility(View.GONE);
                } else {
                    view.getAttrView().setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    protected AttrItem createTransferOutView() {
        AttrItem view = new AttrItem(getContext(), transaction, true, false, true);
        view.setName(R.string.app_transfer_out);
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // accountType 2 targets toAccount, the account this row labels as transfer-out.
                showAccountDialog(2);
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // Same display rules as the main account row, applied to toAccount.
                if (transaction.toAccount == null) {
                    view.setValue(R.string.trans_no_accounts);
                } else {
                    if (!getSettingsStore().isShowAccountBalance()) {
                        view.setValue(transaction.toAccount.name);
                    } else {
                        Currency currency = Currencies.getCurrency(getContext(), transaction.toAccount.currencyCode);
                        double balance = transaction.toAccount.sortIndex > 0 ? transaction.toAccount.income
                                : transaction.toAccount.balance;
                        String balanceAmount = FormatUtils.formatCurrency(getContext(), balance, 2, currency.symbol);
                        view.setValue(transaction.toAccount.name + " (" + balanceAmount + ")");
                    }
                }
            }
        });

        return view;
    }

    protected AttrItem createTransferInView() {
        AttrItem view = new AttrItem(getContext(), transaction, true, false, true);
        view.setName(R.string.app_transfer_in);
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // accountType 3 targets relatedAccount, the account this row labels as
                // transfer-in.
                showAccountDialog(3);
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // Same display rules as the main account row, applied to relatedAccount.
                if (transaction.relatedAccount == null) {
                    view.setValue(R.string.trans_no_accounts);
                } else {
                    if (!getSettingsStore().isShowAccountBalance()) {
                        view.setValue(transaction.relatedAccount.name);
                    } else {
                        Currency currency = Currencies.getCurrency(getContext(), transaction.relatedAccount.currencyCode);
                        double balance = transaction.relatedAccount.sortIndex > 0 ? transaction.relatedAccount.income
                                : transaction.relatedAccount.balance;
                        String balanceAmount = FormatUtils.formatCurrency(getContext(), balance, 2, currency.symbol);
                        view.setValue(transaction.relatedAccount.name + " (" + balanceAmount + ")");
                    }
                }
            }
        });

        return view;
    }

    protected AttrItem createRateToOutView() {
        AttrItem view = new AttrItem(getContext(), transaction, true, false, false);
        view.setName(R.string.trans_rate_to_out);
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts into toAccount's currency; a confirmed rate above zero is stored
                // through updateRate under that code.
                showRateDialog(getResources().getString(R.string.trans_rate_to_out),
                        transaction.amount, transaction.outRate,
                        transaction.currencyCode, transaction.toAccount.currencyCode,
                        new EditRateDialog.OnValueConfirmListener() {
                            @Override
                            public void onValueConfirm(double value) {
                                if (value > 0) {
                                    updateRate(transaction.toAccount.currencyCode, value);
                                    onVisible();
                                } else {
                                    showToast(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // Shows outRate, or the failure text when it is negative; hidden with no toAccount
                // or when its currency matches the transaction's.
                if (transaction.toAccount != null) {
                    if (transaction.outRate >= 0) {
                        view.setValue(formatRateText(transaction.toAccount.currencyCode, transaction.outRate));
                    } else {
                        view.setValue(R.string.trans_get_rate_failed);
                    }
                }

                if (transaction.toAccount == null ||
                        transaction.currencyCode.equalsIgnoreCase(transaction.toAccount.currencyCode)) {
                    view.getAttrView().setVisibility(View.GONE);
                } else {
                    view.getAttrView().setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    protected AttrItem createRateToInView() {
        AttrItem view = new AttrItem(getContext(), transaction, true, false, false);
        view.setName(R.string.trans_rate_to_in);
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts into relatedAccount's currency; a confirmed rate above zero is stored
                // through updateRate under that code.
                showRateDialog(getResources().getString(R.string.trans_rate_to_in),
                        transaction.amount, transaction.inRate,
                        transaction.currencyCode, transaction.relatedAccount.currencyCode,
                        new EditRateDialog.OnValueConfirmListener() {
                            @Override
                            public void onValueConfirm(double value) {
                                if (value > 0) {
                                    updateRate(transaction.relatedAccount.currencyCode, value);
                                    onVisible();
                                } else {
                                    showToast(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // Shows inRate, or the failure text when it is negative; hidden with no
                // relatedAccount or when its currency matches the transaction's.
                if (transaction.relatedAccount != null) {
                    if (transaction.inRate >= 0) {
                        view.setValue(formatRateText(transaction.relatedAccount.currencyCode, transaction.inRate));
                    } else {
                        view.setValue(R.string.trans_get_rate_failed);
                    }
                }

                if (transaction.relatedAccount == null ||
                        transaction.currencyCode.equalsIgnoreCase(transaction.relatedAccount.currencyCode)) {
                    view.getAttrView().setVisibility(View.GONE);
                } else {
                    view.getAttrView().setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    protected AttrItem createTagView() {
        AttrItem view = new AttrItem(getContext(), transaction, false, false, false);
        view.setName(R.string.app_label);
        view.setHint(R.string.trans_add_tags);
        view.setSingleLine(false);
        view.setClearer(new OnAttrClearListener() {
            @Override
            public void onClear(Transaction transaction) {
                // Clearing leaves tags null, which the tag dialog treats as no preselection.
                transaction.tags = null;
            }
        });
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagDialog();
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                // Tag names are joined with four spaces between them and none at the end: tags A,
                // B, C give "A    B    C"; no tags give an empty string.
                StringBuilder tags = new StringBuilder();
                if (transaction.tags != null && !transaction.tags.isEmpty()) {
                    for (int i = 0; i < transaction.tags.size(); i++) {
                        tags.append(transaction.tags.get(i).name);
                        if (i < transaction.tags.size() - 1) {
                            tags.append("    ");
                        }
                    }
                }

                view.setValue(tags.toString());
            }
        });

        return view;
    }

    protected void showDatePicker() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (dateDialog != null) {
            dateDialog.dismiss();
        }
        dateDialog = new CalendarDialog(getActivity());
        Calendar calendar = Calendar.getInstance();
        // The calendar opens on the date of datePosted, converted from seconds with a long
        // multiplication.
        calendar.setTimeInMillis(transaction.datePosted * 1000L);
        dateDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.setOnDateSelectedListener(new CalendarDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(CalendarDialog dialog, int year, int month, int dayOfMonth) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                dateDialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(transaction.datePosted * 1000L);
                // Calendar.set(year, month, dayOfMonth) replaces only the date, so the time of day
                // is kept; month is zero-based, as Calendar.MONTH supplies it above. The result is
                // posted in milliseconds.
                calendar.set(year, month, dayOfMonth);
                postDateChanged(calendar.getTimeInMillis());
            }
        });
        dateDialog.show();
    }

    protected String formatRateText(String currencyCode, double rate) {
        // The rate is formatted with 4 decimals, followed in parentheses by the trans_amount_to
        // text holding DecimalUtils.multiply2 of the transaction amount and the rate, with 2
        // decimals and the target currency's symbol; an expense's negative sign carries into that
        // converted figure.
        return DecimalUtils.formatNumber(rate, 4) + " (" + getResources().getString(R.string.trans_amount_to,
                FormatUtils.formatCurrency(getContext(),
                        DecimalUtils.multiply2(transaction.amount, rate),
                        2,
                        Currencies.getCurrency(getContext(), currencyCode).symbol)) + ")";
    }

    protected String formatConvertedAmount(String fromCurrencyCode, double amount, String toCurrencyCode, double rate) {
        // Like formatRateText but for an explicit amount: the source amount in its own currency
        // first, then the converted figure in the target currency in parentheses.
        return FormatUtils.formatCurrency(getContext(), amount, 2, Currencies.getCurrency(getContext(), fromCurrencyCode).symbol)
                + " (" + getResources().getString(R.string.trans_amount_to,
                FormatUtils.formatCurrency(getContext(),
                        DecimalUtils.multiply2(amount, rate),
                        2,
                        Currencies.getCurrency(getContext(), toCurrencyCode).symbol)) + ")";
    }

    protected AttrItem createChargeView() {
        AttrItem view = new AttrItem(getContext(), transaction, false, false, false);
        view.setName(getContext().getString(R.string.app_handling_charge));
        view.setHint(R.string.app_no_handling_charge);
        view.setClearer(new OnAttrClearListener() {
            @Override
            public void onClear(Transaction transaction) {
                // Clearing sets exchangeRateOverride to null, which the bind callback below shows
                // as no charge and the charge dialog treats as unset.
                transaction.exchangeRateOverride = null;
                attrListView.updateDividers();
            }
        });
        view.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attrListView.updateDividers();
                showChargeDialog();
            }
        });
        view.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem view, Transaction transaction) {
                //未设置手续费
                if (transaction.exchangeRateOverride == null) {
                    view.setValue(null);
                    return;
                }

                String charge = null;
                //无需换算时只显示原币金额
                if (TextUtils.isEmpty(transaction.baseCurrencyCode) ||
                        transaction.currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode) || transaction.baseRate < 0) {
                    Currency currency = Currencies.getCurrency(getContext(), transaction.currencyCode);
                    charge = FormatUtils.formatCurrency(getContext(), transaction.exchangeRateOverride, 2, currency.symbol);
                } else {
                    charge = formatConvertedAmount(transaction.currencyCode, transaction.exchangeRateOverride,
                            transaction.baseCurrencyCode, transaction.baseRate);
                }

                view.setValue(charge);
            }
        });

        return view;
    }

    public Transaction getTransaction() {
        // Returns the fragment's own object rather than a copy, so changes made by the caller
        // appear in the rows at the next refresh.
        return transaction;
    }
}
