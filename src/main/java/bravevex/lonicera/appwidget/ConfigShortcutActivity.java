/*
 * Lets the user choose a home-screen shortcut action and, for some actions, a parameter, then pins
 * a shortcut that opens the matching screen. The whole choice lives in two fields, `action` and
 * `paramValue`. The action dialog changes `action`, resets `paramValue` to that action's default
 * and refreshes the rows. The parameter dialog rebuilds its list for the current action and stores
 * the picked item. Done calls requestPinShortcut, which combines createActionIntent,
 * createShortcutIcon and getShortcutLabel, each switching on the same `action` and casting
 * `paramValue` to the type that action expects. Both fields are saved across recreation and
 * restored before the views are set up.
 */
package bravevex.lonicera.appwidget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.AccountDetailActivity;
import bravevex.lonicera.activity.budget.BudgetActivity;
import bravevex.lonicera.activity.budget.BudgetDetailActivity;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.currency.ExchangeRateActivity;
import bravevex.lonicera.activity.cycle.CycleTransactionActivity;
import bravevex.lonicera.activity.filter.FilterActivity;
import bravevex.lonicera.activity.installment.InstallmentDetailActivity;
import bravevex.lonicera.activity.installment.InstallmentListActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.repayment.AddRepaymentTransactionActivity;
import bravevex.lonicera.activity.repayment.BlenderListActivity;
import bravevex.lonicera.activity.repayment.RepaymentDetailActivity;
import bravevex.lonicera.activity.repayment.RepaymentListActivity;
import bravevex.lonicera.activity.search.BoHeSearchActivity;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Account2;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.DateRange;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.SavingPeriod;
import bravevex.lonicera.model.StatType;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.BlenderDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.InstallmentDao;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.IdGenerator;
import bravevex.lonicera.util2.ImageUtils;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 快捷方式配置界面
 *
 */
public class ConfigShortcutActivity extends TitleActivity {
    /**
     * 对应的动作
     */
    private ShortcutAction action = ShortcutAction.ADD_TRANSACTION;
    /**
     * 对应的动作参数值
     */
    private Serializable paramValue = null;

    /**
     * 对应的动作选择框
     */
    private ListDialog2 actionDialog;
    /**
     * Tapping this row opens the action dialog, and actionText shows the name of the current
     * action.
     */
    private LinearLayout actionLayout;
    private TextView actionText;

    /**
     * 对应的动作参数选择框
     */
    private ListDialog2 paramDialog;
    /**
     * This row is shown only when the current action has a non-empty shortcut title (see
     * updateViews). Its value text shows getParamText(paramValue), so a null value reads as the
     * "all" string.
     */
    private LinearLayout paramLayout;
    private TextView paramNameText;
    private TextView paramValueText;

    /**
     * 是否需要校验登录
     */
    @Override
    public boolean shouldCheckLogin() {
        return false;
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);
        setTitle(R.string.appwidget_shortcut_config);
        // The done button runs requestPinShortcut and then finish, in that order. The screen
        // therefore closes even when the pin request is not supported and nothing is sent.
        ImageView doneButton = addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_done));
        // Adds 16dp of horizontal padding, converted to pixels, on both sides. The top and bottom
        // are left at zero.
        doneButton.setPadding(DensityUtils.dpToPx(this, 16.0f), 0, DensityUtils.dpToPx(this, 16.0f), 0);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPinShortcut();
                finish();
            }
        });
        doneButton.setVisibility(View.VISIBLE);

        actionLayout = findViewById(R.id.action_ll);
        actionText = findViewById(R.id.action_tv);
        // Clicks arrive through ThrottledClickListener.onSingleClick, not onClick.
        actionLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showActionDialog();
            }
        });

        paramLayout = findViewById(R.id.param_ll);
        paramNameText = findViewById(R.id.param_name_tv);
        paramValueText = findViewById(R.id.param_value_tv);
        paramLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showParamDialog();
            }
        });
    }

    /**
     * 显示对应的动作选择
     */
    private void showActionDialog() {
        // The action dialog is built lazily on first use and then reused. Its items come from
        // ShortcutAction.values(), which never changes at runtime.
        if (actionDialog == null) {
            actionDialog = new ListDialog2(this);
            actionDialog.setTitle(R.string.appwidget_shortcut_action);
            final ShortcutAction[] actions = ShortcutAction.values();
            for (int i = 0; i < actions.length; i++) {
                final int index = i;
                actionDialog.addItem(actions[i].getActionName(this), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing the action that is already selected keeps the current
                        // parameter. Choosing a different action first resets the parameter to
                        // that action's default, so a value of the old type never reaches the
                        // casts in createActionIntent or getShortcutLabel. For example, an Account
                        // chosen under VIEW_ACCOUNT would otherwise be cast to Category2 under
                        // VIEW_BUDGET.
                        if (action != actions[index]) {
                            action = actions[index];
                            resetParamValue();
                            updateViews();
                        }
                    }
                });
            }
            actionDialog.setCancelable(true);
            actionDialog.setCanceledOnTouchOutside(true);
        }
        actionDialog.show();
    }

    /**
     * 显示对应的动作参数选择
     */
    private void showParamDialog() {
        // Unlike the action dialog, this one is rebuilt on every call. Its items depend on the
        // current action and on fresh database reads, so any previous instance is dismissed first.
        if (paramDialog != null) {
            paramDialog.dismiss();
        }

        paramDialog = new ListDialog2(this);
        paramDialog.setTitle(action.getShortcutTitle(this));

        // The list is a raw List because the element type differs per action: DateRange, StatType,
        // Account and so on. Each element is cast to Serializable when the dialog items are added.
        List values = new ArrayList<>();
        if (action == ShortcutAction.VIEW_TRANSACTION) {
            values = DateRange.listAll();
        } else if (action == ShortcutAction.VIEW_STATISTICS) {
            values = StatType.toList();
        } else if (action == ShortcutAction.VIEW_SAVING) {
            values = SavingPeriod.toList();
        } else if (action == ShortcutAction.VIEW_ACCOUNT) {
            // The leading null becomes the "all" entry through getParamText. In
            // createActionIntent, null opens the list or overview screen instead of a single
            // item's detail screen.
            values.add(null);
            List<Account> accounts = AccountDao.listShownByOrder(getMainDatabase());
            if (accounts != null && !accounts.isEmpty()) {
                values.addAll(accounts);
            }
        } else if (action == ShortcutAction.VIEW_BUDGET) {
            values.add(null);
            // The blank Category2 stands for the whole budget. getParamText and getShortcutLabel
            // show the total-budget text whenever a category's categoryId is zero or below.
            values.add(new Category2());
            // The list holds expense categories only. Whether secondary categories are included
            // follows the account manager's setting.
            List<Category2> expenseCategories = CategoryDao.listByType(getMainDatabase(), TransactionType.EXPENSE, getAccountManager().isUseSecondaryCategory());
            if (expenseCategories != null && !expenseCategories.isEmpty()) {
                values.addAll(expenseCategories);
            }
        } else if (action == ShortcutAction.VIEW_REIMBURSEMENT) {
            values.add(null);
            List<Transfer> reimbursements = RepaymentDao.getVisibleByType(getMainDatabase(), Transfer.TransferType.REIMBURSEMENT);
            if (reimbursements != null && !reimbursements.isEmpty()) {
                values.addAll(reimbursements);
            }
        } else if (action == ShortcutAction.VIEW_BORROWING) {
            values.add(null);
            List<Transfer> borrowings = RepaymentDao.getVisibleByType(getMainDatabase(), Transfer.TransferType.BORROWING);
            if (borrowings != null && !borrowings.isEmpty()) {
                values.addAll(borrowings);
            }
        } else if (action == ShortcutAction.VIEW_LENDING) {
            values.add(null);
            List<Transfer> lendings = RepaymentDao.getVisibleByType(getMainDatabase(), Transfer.TransferType.LENDING);
            if (lendings != null && !lendings.isEmpty()) {
                values.addAll(lendings);
            }
        } else if (action == ShortcutAction.FINANCIAL_CONTACT) {
            values.add(null);
            List<Account2> contacts = BlenderDao.getVisibleOrdered(getMainDatabase());
            if (contacts != null && !contacts.isEmpty()) {
                values.addAll(contacts);
            }
        } else if (action == ShortcutAction.VIEW_INSTALLMENT) {
            values.add(null);
            // Integer.MAX_VALUE is passed as the count, so the list is not cut short.
            List<Installment> installments = InstallmentDao.listRecent(getMainDatabase(), Integer.MAX_VALUE);
            if (installments != null && !installments.isEmpty()) {
                values.addAll(installments);
            }
        } else {
            // Reached for any action without a branch above. The parameter row is visible only
            // when getShortcutTitle is non-empty, so the actions with a title and the actions
            // handled here must stay the same set.
            throw new IllegalStateException("current action can not set value:" + action.getActionName(this));
        }

        for (int i = 0; i < values.size(); i++) {
            // Each item is captured as final by its listener. A click stores that item as
            // paramValue and refreshes the rows.
            final Serializable item = (Serializable) values.get(i);
            paramDialog.addItem(getParamText(item), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paramValue = item;
                    updateViews();
                }
            });
        }
        paramDialog.setCancelable(true);
        paramDialog.setCanceledOnTouchOutside(true);
        paramDialog.show();
    }

    /**
     * 更新界面
     */
    private void updateViews() {
        // Refreshes both rows from the two state fields. It is called after restoring state and
        // after each dialog choice.
        actionText.setText(action.getActionName(this));
        String shortcutTitle = action.getShortcutTitle(this);
        if (TextUtils.isEmpty(shortcutTitle)) {
            paramLayout.setVisibility(View.GONE);
        } else {
            paramLayout.setVisibility(View.VISIBLE);
            paramNameText.setText(shortcutTitle);
            paramValueText.setText(getParamText(paramValue));
        }
    }

    /**
     * 根据action设置对应的参数默认值
     */
    private void resetParamValue() {
        // Only the three enum-backed actions get a non-null default. createActionIntent and
        // getShortcutLabel cast and dereference their value without a null check. Every other
        // action starts at null, meaning "all".
        Serializable defaultValue = null;
        switch (action) {
            case VIEW_TRANSACTION:
                defaultValue = DateRange.ALL;
                break;
            case VIEW_STATISTICS:
                defaultValue = StatType.DAY_TREND;
                break;
            case VIEW_SAVING:
                defaultValue = SavingPeriod.TODAY;
                break;
            default:
                break;
        }
        paramValue = defaultValue;
    }

    /**
     * 创建action对应的intent
     */
    private Intent createActionIntent() {
        // Each case must find paramValue already holding the type its action expects.
        // showParamDialog and resetParamValue are what keep this true.
        Intent intent = null;
        switch (action) {
            case VIEW_TRANSACTION:
                intent = ((DateRange) paramValue).createIntent(this);
                break;
            case VIEW_STATISTICS:
                intent = ((StatType) paramValue).createIntent(this);
                break;
            case VIEW_SAVING:
                intent = ((SavingPeriod) paramValue).createIntent(this);
                break;
            case ADD_TRANSACTION:
                intent = new Intent(this, CalculatorActivity.class);
                intent.putExtra("hasNextStep", true);
                intent.putExtra("isNeedGuard", false);
                // NEW_TASK together with CLEAR_TASK starts the calculator as the root of a fresh
                // task. Any existing activities in that task are cleared.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case ADD_REIMBURSEMENT:
                intent = new Intent(this, AddRepaymentTransactionActivity.class);
                intent.putExtra("subtype", TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING.code);
                intent.putExtra("isNeedGuard", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case SEARCH_TRANSACTION:
                intent = new Intent(this, BoHeSearchActivity.class);
                break;
            case FILTER_TRANSACTION:
                intent = new Intent(this, FilterActivity.class);
                break;
            case VIEW_ACCOUNT:
                // With no account chosen, the intent returns to MainActivity, reusing an existing
                // instance through CLEAR_TOP and SINGLE_TOP, and passes initFragment 1. With an
                // account chosen, it opens that account's detail screen by id.
                if (paramValue == null) {
                    intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("initFragment", 1);
                } else {
                    intent = new Intent(this, AccountDetailActivity.class);
                    intent.putExtra("id", ((Account) paramValue).id);
                }
                break;
            case VIEW_BUDGET:
                if (paramValue == null) {
                    intent = new Intent(this, BudgetActivity.class);
                } else {
                    intent = new Intent(this, BudgetDetailActivity.class);
                    // The id of the blank total-budget category is passed through unchanged as
                    // categoryId.
                    intent.putExtra("categoryId", ((Category2) paramValue).categoryId);
                }
                break;
            case VIEW_INSTALLMENT:
                if (paramValue == null) {
                    intent = new Intent(this, InstallmentListActivity.class);
                } else {
                    intent = new Intent(this, InstallmentDetailActivity.class);
                    intent.putExtra("id", ((Installment) paramValue).id);
                }
                break;
            case VIEW_REIMBURSEMENT:
                if (paramValue == null) {
                    intent = new Intent(this, RepaymentListActivity.class);
                    intent.putExtra("type", Transfer.TransferType.REIMBURSEMENT.value);
                } else {
                    intent = new Intent(this, RepaymentDetailActivity.class);
                    intent.putExtra("repaymentId", ((Transfer) paramValue).id);
                }
                break;
            case VIEW_BORROWING:
                if (paramValue == null) {
                    intent = new Intent(this, RepaymentListActivity.class);
                    intent.putExtra("type", Transfer.TransferType.BORROWING.value);
                } else {
                    intent = new Intent(this, RepaymentDetailActivity.class);
                    intent.putExtra("repaymentId", ((Transfer) paramValue).id);
                }
                break;
            case VIEW_LENDING:
                if (paramValue == null) {
                    intent = new Intent(this, RepaymentListActivity.class);
                    intent.putExtra("type", Transfer.TransferType.LENDING.value);
                } else {
                    intent = new Intent(this, RepaymentDetailActivity.class);
                    intent.putExtra("repaymentId", ((Transfer) paramValue).id);
                }
                break;
            case CYCLE_TRANSACTION:
                intent = new Intent(this, CycleTransactionActivity.class);
                break;
            case FINANCIAL_CONTACT:
                if (paramValue == null) {
                    intent = new Intent(this, BlenderListActivity.class);
                } else {
                    // A chosen contact opens the repayment list filtered by that contact's id, not
                    // a separate detail screen.
                    intent = new Intent(this, RepaymentListActivity.class);
                    intent.putExtra("blenderId", ((Account2) paramValue).id);
                }
                break;
            case VIEW_EXCHANGE_RATE:
                intent = new Intent(this, ExchangeRateActivity.class);
                break;
            default:
                // Any action not handled by a case above throws instead of returning a null
                // intent.
                throw new IllegalArgumentException("unknown value:" + action);
        }
        return intent;
    }

    /**
     * 请求添加一个固定快捷方式
     */
    private void requestPinShortcut() {
        // Below API 25 (N_MR1) the legacy launcher broadcast is used instead. From API 25 on,
        // pinning happens only if ShortcutManagerCompat reports support. Otherwise the method does
        // nothing and the screen still closes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            installShortcutLegacy();
            return;
        }

        if (ShortcutManagerCompat.isRequestPinShortcutSupported(ConfigShortcutActivity.this)) {
            Intent intent = createActionIntent();
            // Shortcut intents must carry an action, or the shortcut builder rejects them.
            // ACTION_VIEW is therefore set on the intent, whatever its target.
            intent.setAction(Intent.ACTION_VIEW);

            // Each request uses a new id from IdGenerator. A composed bitmap icon and the
            // action-specific label are attached.
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, IdGenerator.generateId())
                    .setIcon(IconCompat.createWithBitmap(createShortcutIcon()))
                    .setShortLabel(getShortcutLabel())
                    .setIntent(intent)
                    .build();
            // The callback IntentSender is null, so no result is delivered back after the user
            // accepts or declines.
            ShortcutManagerCompat.requestPinShortcut(this, shortcut, null);
        }
    }

    /**
     * 创建快捷方式图标
     */
    private Bitmap createShortcutIcon() {
        // Both bitmaps are decoded only to read their larger side, then recycled right away. Only
        // the numbers are used afterwards.
        Bitmap appIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
        int appIconSize = Math.max(appIcon.getHeight(), appIcon.getWidth());

        Bitmap actionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_attach_money_black_24dp);
        int actionIconSize = Math.max(actionIcon.getHeight(), actionIcon.getWidth());

        appIcon.recycle();
        actionIcon.recycle();

        // The app icon's size is kept when it is larger than the action icon. Otherwise the size
        // is twice the action icon's, and the padding is half the difference. Example: app icon
        // 192px and action icon 72px give size 192 and padding 60. App icon 48px and action icon
        // 72px give size 144 and padding 36.
        appIconSize = appIconSize > actionIconSize ? appIconSize : 2 * actionIconSize;
        int paddingSize = (appIconSize - actionIconSize) / 2;

        // Every action shares the same size but passes its own padding (the base value, minus 4 or
        // minus 8) to ImageUtils, along with its drawable.
        switch (action) {
            case VIEW_TRANSACTION:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize, R.drawable.ic_format_list_bulleted_black_24dp);
            case VIEW_STATISTICS:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize - 4, R.drawable.ic_nav_trends_black);
            case VIEW_SAVING:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize - 4, R.drawable.ic_nav_advice_black);
            case ADD_TRANSACTION:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize - 4, R.drawable.ic_add_black_24dp);
            case ADD_REIMBURSEMENT:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize - 4, R.drawable.ic_note_add_black_24dp);
            case SEARCH_TRANSACTION:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize - 4, R.drawable.ic_search_black_24dp);
            case FILTER_TRANSACTION:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize, R.drawable.ic_filter_24dp);
            case VIEW_ACCOUNT:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize, R.drawable.ic_nav_accounts_black);
            case VIEW_BUDGET:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize, R.drawable.ic_nav_budgets_black);
            case VIEW_INSTALLMENT:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize - 4, R.drawable.ic_schedule_black_24dp);
            case VIEW_REIMBURSEMENT:
                // The three repayment kinds use a letter drawn in a circle instead of a drawable.
                return ImageUtils.createCircleText(this, appIconSize, paddingSize, "R");
            case VIEW_BORROWING:
                return ImageUtils.createCircleText(this, appIconSize, paddingSize, "B");
            case VIEW_LENDING:
                return ImageUtils.createCircleText(this, appIconSize, paddingSize, "L");
            case CYCLE_TRANSACTION:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize - 4, R.drawable.ic_schedule_black_24dp);
            case FINANCIAL_CONTACT:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize - 8, R.drawable.ic_person_black_24dp);
            case VIEW_EXCHANGE_RATE:
                return ImageUtils.createCircleAvatar(this, appIconSize, paddingSize - 8, R.drawable.ic_attach_money_black_24dp);
            default:
                throw new IllegalArgumentException("unknown value:" + action);
        }
    }

    /**
     * 创建快捷方式文字提示
     */
    private String getShortcutLabel() {
        // Builds the same wording the parameter row shows, but VIEW_BUDGET adds the category name
        // through budget_of instead of the display name.
        String label = null;
        switch (action) {
            case VIEW_TRANSACTION:
                label = getString(R.string.app_transaction_of, ((DateRange) paramValue).getLabel(this));
                break;
            case VIEW_STATISTICS:
                label = (((StatType) paramValue).getLabel(this));
                break;
            case VIEW_SAVING:
                label = (((SavingPeriod) paramValue).getLabel(this));
                break;
            case ADD_TRANSACTION:
                label = ("+" + getString(R.string.app_transaction));
                break;
            case ADD_REIMBURSEMENT:
                label = ("+" + getString(R.string.app_transfer_reimbursement));
                break;
            case SEARCH_TRANSACTION:
                label = (getString(R.string.com_search));
                break;
            case FILTER_TRANSACTION:
                label = getString(R.string.com_filter);
                break;
            case VIEW_ACCOUNT:
                if (paramValue == null) {
                    label = getString(R.string.app_account);
                } else {
                    label = ((Account) paramValue).name;
                }
                break;
            case VIEW_BUDGET:
                if (paramValue == null) {
                    label = getString(R.string.app_budget);
                } else {
                    Category2 category = (Category2) paramValue;
                    // A categoryId of zero or below marks the total-budget entry added in
                    // showParamDialog.
                    if (category.categoryId <= 0) {
                        label = getString(R.string.budget_total);
                    } else {
                        label = getString(R.string.budget_of, category.name);
                    }
                }
                break;
            case VIEW_INSTALLMENT:
                if (paramValue == null) {
                    label = getString(R.string.installment);
                } else {
                    // formatSummaryWithAccount is given the main database, so building this label
                    // can involve a database read.
                    label = ((Installment) paramValue).formatSummaryWithAccount(this, getMainDatabase());
                }
                break;
            case VIEW_REIMBURSEMENT:
                if (paramValue == null) {
                    label = getString(R.string.app_transfer_reimbursement);
                } else {
                    label = ((Transfer) paramValue).name;
                }
                break;
            case VIEW_BORROWING:
                if (paramValue == null) {
                    label = getString(R.string.app_transfer_borrowing);
                } else {
                    label = ((Transfer) paramValue).name;
                }
                break;
            case VIEW_LENDING:
                if (paramValue == null) {
                    label = getString(R.string.app_transfer_lending);
                } else {
                    label = ((Transfer) paramValue).name;
                }
                break;
            case CYCLE_TRANSACTION:
                label = getString(R.string.app_cycle_transaction);
                break;
            case FINANCIAL_CONTACT:
                if (paramValue == null) {
                    label = getString(R.string.app_blender);
                } else {
                    label = ((Account2) paramValue).name;
                }
                break;
            case VIEW_EXCHANGE_RATE:
                label = getString(R.string.currency_exchange_rate);
                break;
            default:
                throw new IllegalArgumentException("unknown value:" + action);
        }
        return label;
    }

    /**
     * 根据参数值获取对应的描述文字
     *
     * @param value 参数值
     * @return 返回对应的描述文字
     */
    private String getParamText(Serializable value) {
        // Null is the "all" choice that showParamDialog places first for every action that has a
        // parameter list.
        if (value == null) {
            return getResources().getString(R.string.com_all);
        }

        if (value instanceof DateRange) {
            return getString(R.string.app_transaction_of, ((DateRange) value).getLabel(this));
        } else if (value instanceof Account) {
            return ((Account) value).name;
        } else if (value instanceof Category2) {
            Category2 category = (Category2) value;
            if (category.categoryId <= 0) {
                return getString(R.string.budget_total);
            }
            return category.getDisplayName();
        } else if (value instanceof StatType) {
            return ((StatType) value).getLabel(this);
        } else if (value instanceof SavingPeriod) {
            return ((SavingPeriod) value).getLabel(this);
        } else if (value instanceof Transfer) {
            return ((Transfer) value).name;
        } else if (value instanceof Installment) {
            return ((Installment) value).formatSummaryWithAccount(this, getMainDatabase());
        } else if (value instanceof Account2) {
            return ((Account2) value).name;
        } else {
            // Any type not listed above throws, and its toString is included in the message.
            throw new IllegalArgumentException("value:" + value.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appwidget_config_shortcut);

        // State is restored before initViews and updateViews, so the rows show the restored action
        // and parameter.
        restoreState(savedInstanceState);
        initViews();
        updateViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed and released here, so none is left showing once the activity
        // is gone.
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }
        if (paramDialog != null) {
            paramDialog.dismiss();
            paramDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The action is stored by its code. The parameter is stored as a Serializable, which is
        // why every parameter type must implement Serializable.
        outState.putInt("action", action.code);
        outState.putSerializable("paramValue", paramValue);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // A missing key falls back to ADD_TRANSACTION, the same as the field's initial value.
        action = ShortcutAction.fromCode(savedInstanceState.getInt("action", ShortcutAction.ADD_TRANSACTION.code));
        paramValue = savedInstanceState.getSerializable("paramValue");
    }

    /**
     * 旧版本系统通过广播安装快捷方式
     */
    public void installShortcutLegacy() {
        // Older launchers listen for this broadcast. The duplicate extra is set to false. The icon
        // is the plain app icon resource, not the composed bitmap used on newer systems.
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra("duplicate", false);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getShortcutLabel());
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.app_icon));
        Intent shortcutIntent = createActionIntent();
        // As on newer systems, the target intent gets ACTION_VIEW.
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        sendBroadcast(intent);
    }

}
