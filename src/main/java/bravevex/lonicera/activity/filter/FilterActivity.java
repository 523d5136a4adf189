/*
 * Lets the user pick transaction filter conditions and opens the transaction list with them: date
 * range, amount range, type, category, account, project, merchant, tags and a note keyword.
 * onCreate first reads an optional incoming TransactionFilter. It then loads the choice lists from
 * the main database, moving entries chosen earlier to the front, and initViews builds every
 * section with those entries pre-selected. Any change in a section calls refreshResultCount, which
 * builds a fresh filter from the current view state and counts matches in a background task to
 * show on the OK button. The loaded lists, currentLabels, startTime and endTime are shared by the
 * loaders, the view listeners and buildFilterCriteria, so the loaders must run before the views
 * are set up.
 */
package bravevex.lonicera.activity.filter;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.MerchantItem;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.MerchantDao;
import bravevex.lonicera.database.ProjectDao;
import bravevex.lonicera.database.TagDao;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.IntRange;
import bravevex.lonicera.util2.LocaleUtils2;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.DatePickerDialog;
import bravevex.lonicera.widget.LabelSelectView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * Database access, settings and the account book come from inherited helpers: getMainDatabase,
 * getAccountManager, getAccountBook, setTitle and setMoreEnabled.
 */
public class FilterActivity extends TitleActivity {

    private LabelSelectView accountLsv;
    private LinearLayout projectItemLl;
    private LabelSelectView projectLsv;
    private ImageView projectArrowIv;
    private LabelSelectView merchantLsv;
    private ImageView merchantArrowIv;
    private LinearLayout merchantItemLl;
    private LinearLayout tagItemLl;
    private ImageView tagArrowIv;
    private TextView okTv;
    private LabelSelectView typeLsv;
    private LabelSelectView dateLsv;
    private LabelSelectView categoryLsv;
    private LabelSelectView amountLsv;
    private LabelSelectView tagLsv;

    private LinearLayout typeLl;
    private LinearLayout categoryLl;
    private LinearLayout accountLl;
    private LinearLayout projectLl;
    private LinearLayout merchantLl;
    private LinearLayout tagLl;

    private TextView clearTv;
    private LinearLayout typeItemLl;
    private LinearLayout categoryItemLl;
    private LinearLayout accountItemLl;

    private ImageView typeArrowIv;
    private ImageView categoryArrowIv;
    private ImageView accountArrowIv;

    private EditText minAmountEt;
    private EditText maxAmountEt;
    private EditText startDateEt;
    private EditText endDateEt;
    private EditText noteEt;

    private DatePickerDialog startDatePicker;
    private DatePickerDialog endDatePicker;

    /**
     * Index 0 is always the default account added by loadAccounts, followed by database accounts;
     * initAccountViews relies on this when it skips index 0 while counting pre-selected accounts.
     * The lists are typed as Object so they can be passed straight to LabelSelectView.setLabels.
     */
    private List<Object> accounts = new ArrayList<>();
    private List<Object> incomeCategories = new ArrayList<>();
    private List<Object> expenseCategories = new ArrayList<>();
    private List<Object> transferCategories = new ArrayList<>();
    /**
     * Refers to one of the three category lists rather than a copy, so the swaps in loadCategories
     * reorder that list itself, and the type listener reassigns it when a different type is
     * checked.
     */
    private List<Object> currentLabels;

    /**
     * Holds Category objects returned by TagDao; buildFilterCriteria casts selected tag labels
     * back to Category and reads their id.
     */
    private List<Object> tags = new ArrayList<>();

    private List<Object> merchants = new ArrayList<>();
    private List<Object> projects = new ArrayList<>();

    /**
     * Filled with IntRange entries where an end of -1 means no upper limit, matching the -1 that
     * readAmountRange returns for an empty maximum field. The position just after the last range
     * holds the clear label.
     */
    private List<Object> amountRanges = new ArrayList<>();

    /**
     * -1 means the bound is unset; buildFilterCriteria passes -1 through unchanged. Pickers and
     * presets set startTime to a start of day and endTime to an end of day.
     */
    private long startTime = -1;
    private long endTime = -1;

    // 传入的筛选条件
    private TransactionFilter criteria = null;

    // 加载筛选条件
    private void loadCriteria() {
        // Null when the screen is opened without a filter; every loader then keeps its database
        // order and no section is pre-selected.
        criteria = (TransactionFilter) getIntent().getSerializableExtra("tv");
        if (criteria != null) {
            //将单个账户字段合并到账户ID列表中
            if (criteria.sequence > 0) {
                criteria.addAccountId(criteria.sequence);
                criteria.sequence = -1;
            }
            if (criteria.accountId > 0) {
                criteria.addAccountId(criteria.accountId);
                criteria.accountId = -1;
            }
            if (criteria.outAccountId > 0) {
                criteria.addAccountId(criteria.outAccountId);
                criteria.outAccountId = -1;
            }
            if (criteria.inAccountId > 0) {
                criteria.addAccountId(criteria.inAccountId);
                criteria.inAccountId = -1;
            }
        }
        // These calls must come after criteria is read, because each loader orders its list by the
        // incoming selections.
        addAmountRanges();
        loadAccounts();
        loadCategories();
        loadProjects();
        loadMerchants();
        loadTags();
    }

    // 金额快捷选择范围
    private void addAmountRanges() {
        // Four quick choices: 0–100, 100–500, 500–1000, and 1000 upward (end -1, no limit).
        // Neighbouring ranges share their boundary value.
        amountRanges.add(new IntRange(0, 100));
        amountRanges.add(new IntRange(100, 500));
        amountRanges.add(new IntRange(500, 1000));
        amountRanges.add(new IntRange(1000, -1));
    }

    /**
     * Puts the default account first, then the database accounts in the order returned by
     * listByAccessTime.
     */
    private void loadAccounts() {
        //添加默认账户
        Account defaultAccount = Account.createDefault(getApplicationContext());
        accounts.add(defaultAccount);

        //加载账户列表
        List<Account> userCreatedAccounts = AccountDao.listByAccessTime(getMainDatabase());
        if (userCreatedAccounts != null && !userCreatedAccounts.isEmpty()) {
            // Sorting is skipped when there is no incoming filter or only one account, because
            // then there is nothing to reorder.
            if (criteria != null && userCreatedAccounts.size() > 1) {
                //之前条件中选中的排到前面
                Collections.sort(userCreatedAccounts, new Comparator<Account>() {
                    @Override
                    public int compare(Account lhs, Account rhs) {
                        boolean lhsSelected = criteria.containsAccountId(lhs.id);
                        boolean rhsSelected = criteria.containsAccountId(rhs.id);

                        if (lhsSelected && !rhsSelected) {
                            return -1;
                        }

                        if (!lhsSelected && rhsSelected) {
                            return 1;
                        }

                        return 0;
                    }
                });
            }

            // Appended after the default account, so database account positions in accounts are
            // one higher than in userCreatedAccounts.
            accounts.addAll(userCreatedAccounts);
        }
    }

    // 加载分类数据，包括支出、收入、转账的分类
    private void loadCategories() {
        // 加载支出分类
        List<Category2> expenseCategoryList = CategoryDao.listByType(getMainDatabase(),
                TransactionType.EXPENSE, getAccountManager().isUseSecondaryCategory());
        // Each listByType call passes the secondary-category setting from the account manager. A
        // null or empty result leaves that type's list empty.
        if (expenseCategoryList != null && !expenseCategoryList.isEmpty()) {
            expenseCategories.addAll(expenseCategoryList);
        }
        // 加载收入分类
        List<Category2> incomeCategoryList = CategoryDao.listByType(getMainDatabase(),
                TransactionType.INCOME, getAccountManager().isUseSecondaryCategory());
        if (incomeCategoryList != null && !incomeCategoryList.isEmpty()) {
            incomeCategories.addAll(incomeCategoryList);
        }
        // 加载转账分类
        List<Category2> transferCategoryList = CategoryDao.listByType(getMainDatabase(),
                TransactionType.TRANSFER, getAccountManager().isUseSecondaryCategory());
        if (transferCategoryList != null && !transferCategoryList.isEmpty()) {
            transferCategories.addAll(transferCategoryList);
        }

        // The initial category list follows the incoming type so the shown categories match the
        // type that initTypeViews pre-selects. With no type, expense categories are shown.
        if (criteria != null && criteria.type == TransactionType.EXPENSE) {
            //如果筛选条件指定了支出类型，那么打开筛选器时，显示支出分类
            currentLabels = expenseCategories;
        } else if (criteria != null && criteria.type == TransactionType.INCOME) {
            //如果筛选条件指定了收入类型，那么打开筛选器时，显示收入分类
            currentLabels = incomeCategories;
        } else if (criteria != null && criteria.type == TransactionType.TRANSFER) {
            //如果筛选条件指定了转账类型，那么打开筛选器时，显示转账分类
            currentLabels = transferCategories;
        } else {
            //如果筛选条件未指定类型，那么打开筛选器时，默认显示支出分类
            currentLabels = expenseCategories;
        }

        if (criteria != null && criteria.categoryIds != null && !criteria.categoryIds.isEmpty()) {
            //筛选条件中指定了分类，那么保证这些分类位于列表前面
            if (currentLabels != null && currentLabels.size() > 1) {
                // index is the next front slot to fill. For example, [a, b, c, d] with c and d
                // selected becomes [c, b, a, d] and then [c, d, a, b]. Selected entries keep their
                // relative order, but unselected ones can change order: [a, b, c] with c selected
                // gives [c, b, a]. Only the list chosen as currentLabels is reordered.
                int index = 0;
                for (int i = 0; i < currentLabels.size(); i++) {
                    Category2 category = (Category2) currentLabels.get(i);
                    if (criteria.categoryIds.contains(category.categoryId)) {
                        if (index != i) {//通过交换的方法，使选中的分类按目前次序排到前面
                            Collections.swap(currentLabels, index, i);
                        }
                        index++;
                    }
                }
            }
        }
    }

    //加载项目数据
    private void loadProjects() {
        Project defaultProject = Project.createDefault(getApplicationContext());
        projects.add(defaultProject);
        List<Project> projectList = ProjectDao.getVisibleByTransactionCount(getMainDatabase());
        if (projectList != null && !projectList.isEmpty()) {
            //如果筛选条件中指定了项目，那么保证该项目位于列表前面
            if (criteria != null && criteria.projectId != null && criteria.projectId > 0
                    && projectList.size() > 1) {
                // Moves the one matching project to index 0 of projectList. After the default
                // project is prepended, that becomes index 1 of projects, which is the only index
                // initProjectViews checks. For example, [P1, P2, P3] with P3 selected becomes [P3,
                // P2, P1].
                for (int i = 0; i < projectList.size(); i++) {
                    if (projectList.get(i).id == criteria.projectId) {
                        if (0 != i) {
                            Collections.swap(projectList, 0, i);
                        }
                        break;
                    }
                }
            }

            projects.addAll(projectList);
        }
    }

    // 加载商家数据
    private void loadMerchants() {
        MerchantItem defaultItem = MerchantItem.createDefault(getApplicationContext());
        merchants.add(defaultItem);
        // The default merchant comes first; the database merchants follow in the order
        // getActiveByTransactionCount returns them.
        List<MerchantItem> merchantItems = MerchantDao.getActiveByTransactionCount(getMainDatabase());
        if (merchantItems != null && !merchantItems.isEmpty()) {
            //如果筛选条件中指定了商家，那么保证该商家位于列表前面
            if (criteria != null && criteria.merchantId != null && criteria.merchantId > 0
                    && merchantItems.size() > 1) {
                // Same single-swap scheme as for projects: the matching merchant ends up at index
                // 1 of merchants, which initMerchantViews checks.
                for (int i = 0; i < merchantItems.size(); i++) {
                    if (merchantItems.get(i).id == criteria.merchantId) {
                        if (0 != i) {
                            Collections.swap(merchantItems, 0, i);
                        }
                        break;
                    }
                }
            }

            merchants.addAll(merchantItems);
        }
    }

    // 加载标签数据
    private void loadTags() {
        List<Category> tagList = TagDao.listAll(getMainDatabase());
        if (tagList != null && !tagList.isEmpty()) {
            // Tag pre-selection is keyed by criteria.ids. The front-swap loop matches the category
            // one, so selected tags keep their relative order while unselected tags may be
            // shuffled.
            if (criteria != null && criteria.ids != null && !criteria.ids.isEmpty()
                    && tagList.size() > 1) {
                //如果筛选条件中指定了标签，那么保证这些标签位于列表前面
                int index = 0;
                for (int i = 0; i < tagList.size(); i++) {
                    Category tag = tagList.get(i);
                    if (criteria.ids.contains(tag.id)) {
                        if (index != i) {//通过交换的方法，使选中的标签按目前次序排到前面
                            Collections.swap(tagList, index, i);
                        }
                        index++;
                    }
                }
            }
            tags.addAll(tagList);
        }
    }

    // 初始化视图
    private void initViews() {
        setMoreEnabled(false);

        setTitle(R.string.com_filter);

        ((ImageView) findViewById(R.id.type_item_arrow_iv)).setColorFilter(getResources().getColor(
                R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.category_item_arrow_iv)).setColorFilter(getResources().getColor(
                R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.account_item_arrow_iv)).setColorFilter(getResources().getColor(
                R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.project_item_arrow_iv)).setColorFilter(getResources().getColor(
                R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.merchant_item_arrow_iv)).setColorFilter(getResources().getColor(
                R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.tag_item_arrow_iv)).setColorFilter(getResources().getColor(
                R.color.skin_content_foreground_secondary));
        ((ImageView) findViewById(R.id.more_arrow_iv)).setColorFilter(getResources().getColor(
                R.color.skin_content_foreground_secondary));
        // initMoreView must run last because it hides every section whose list reports no
        // selection, and that is only known once the other init methods have applied
        // pre-selections. The type listener uses categoryLsv, which initCategoryViews assigns, but
        // that listener only runs on later user input.
        initAmountViews();
        initDateViews();
        initAccountViews();
        initTypeViews();
        initCategoryViews();
        initProjectViews();
        initMerchantViews();
        initTagViews();
        initNoteView();
        initMoreView();

        clearTv = (TextView) findViewById(R.id.clear_tv);
        okTv = (TextView) findViewById(R.id.ok_tv);

        // Resets every section and both date bounds to the unset -1. Setting text on the amount
        // and note fields fires their TextWatchers, which start count refreshes. The last step
        // sets the OK label back to its plain text without a count.
        clearTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                typeLsv.clearSelection();
                typeLsv.layoutChildren();

                categoryLsv.clearSelection();
                categoryLsv.layoutChildren();

                accountLsv.clearSelection();
                accountLsv.layoutChildren();

                projectLsv.clearSelection();
                projectLsv.layoutChildren();

                merchantLsv.clearSelection();
                merchantLsv.layoutChildren();

                tagLsv.clearSelection();
                tagLsv.layoutChildren();

                startDateEt.setText(null);
                endDateEt.setText(null);
                startTime = -1;
                endTime = -1;
                dateLsv.clearSelection();
                dateLsv.layoutChildren();

                minAmountEt.setText(null);
                maxAmountEt.setText(null);
                amountLsv.clearSelection();
                amountLsv.layoutChildren();

                noteEt.setText(null);

                okTv.setText(R.string.com_ok);
            }
        });

        // Builds a new filter from the views at click time instead of reusing the incoming
        // criteria, so every edit on this screen is reflected.
        okTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openTransactions(FilterActivity.this, buildFilterCriteria());
            }
        });
    }

    // 初始化金额视图，包括金额范围的输入框、快捷选择视图
    private void initAmountViews() {
        minAmountEt = (EditText) findViewById(R.id.min_amount_et);
        maxAmountEt = (EditText) findViewById(R.id.max_amount_et);
        amountLsv = (LabelSelectView) findViewById(R.id.amount_lsv);

        //把定义好的一些金额范围加到快捷选择中
        amountLsv.setLabels(amountRanges);
        //在金额范围之后添加“清空”
        amountLsv.addLabel(getString(R.string.com_clear));
        amountLsv.disablePosition(amountRanges.size());
        //设置点击事件，使得点击“清空”能够清空选择和输入框的文字
        amountLsv.setOnLabelClickListener(new LabelSelectView.OnLabelClickListener() {
            @Override
            public boolean onLabelClick(LabelSelectView lsv, TextView labelView, Object label, int position) {
                // Only the clear label is handled here; range positions return false and are not
                // handled by this listener.
                if (position != amountRanges.size()) {//如果点击的是金额范围列表中的选项
                    return false;//不予理会
                }

                minAmountEt.setText(null);
                maxAmountEt.setText(null);
                lsv.clearSelection();
                lsv.layoutChildren();
                refreshResultCount();

                return true;
            }
        });

        // -1 means no bound, so only stored amounts fill the fields. This happens before the
        // TextWatchers are added, so restoring the values does not run the amount watchers'
        // re-select and refresh.
        if (criteria != null && criteria.minAmount != -1) {
            minAmountEt.setText(String.valueOf(criteria.minAmount));
        }

        if (criteria != null && criteria.maxAmount != -1) {
            maxAmountEt.setText(String.valueOf(criteria.maxAmount));
        }

        // Matches the quick-choice selection against the range read back from the fields, so it
        // uses the same parsing as the watchers and buildFilterCriteria.
        amountLsv.selectLabel(readAmountRange());

        //为最小金额输入框添加监听器，当最小金额变化时，更新金额快捷输入视图
        minAmountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so typing 1, 10, then 100 into the minimum re-evaluates
                // the quick choice and starts a count refresh three times.
                amountLsv.selectLabel(readAmountRange());
                amountLsv.layoutChildren();

                refreshResultCount();
            }
        });

        //为最大金额输入框添加监听器，当最大金额变化时，更新金额快捷输入视图
        maxAmountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                amountLsv.selectLabel(readAmountRange());
                amountLsv.layoutChildren();

                refreshResultCount();
            }
        });

        //为金额快捷输入添加监听器，当金额快捷选指变化时，更新最小金额和最大金额输入框
        amountLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView labelSelectView, int position, Object obj, View view, boolean isChecked) {
                if (!isChecked) {//如果用户取消选择
                    minAmountEt.setText(null);
                    maxAmountEt.setText(null);
                } else {
                    // None of the defined ranges has a negative start, so the minimum field is
                    // filled for every quick choice. An end of -1 clears the maximum: choosing the
                    // last range gives minimum 1000 and an empty maximum.
                    IntRange range = (IntRange) obj;
                    if (range.getStart() < 0) {
                        minAmountEt.setText(null);
                    } else {
                        ViewUtils.setTextAndSelectEnd(minAmountEt, String.valueOf(range.getStart()));
                    }

                    if (range.getEnd() >= 0) {
                        ViewUtils.setTextAndSelectEnd(maxAmountEt, String.valueOf(range.getEnd()));
                    } else {
                        maxAmountEt.setText(null);
                    }
                }

                refreshResultCount();
            }
        });

        amountLsv.layoutChildren();
    }

    // 初始化日期视图
    private void initDateViews() {
        startDateEt = (EditText) findViewById(R.id.start_date_et);
        endDateEt = (EditText) findViewById(R.id.end_date_et);
        dateLsv = (LabelSelectView) findViewById(R.id.date_lsv);

        // Date presets come from a string array resource; the clear label is appended at position
        // labels.length and disabled, in the same way as in the amount section.
        final String[] labels = getResources().getStringArray(R.array.filter_date_labels);
        dateLsv.setLabels(labels);
        dateLsv.addLabel(getString(R.string.com_clear));
        dateLsv.disablePosition(labels.length);
        dateLsv.setOnLabelClickListener(new LabelSelectView.OnLabelClickListener() {
            @Override
            public boolean onLabelClick(LabelSelectView lsv, TextView labelView, Object label, int position) {
                if (position != labels.length) {//如果点击的不是“清空”
                    return false;
                }

                startDateEt.setText(null);
                endDateEt.setText(null);
                startTime = -1;
                endTime = -1;
                lsv.clearSelection();
                lsv.layoutChildren();
                refreshResultCount();

                return true;
            }
        });

        // Only positive timestamps are restored, so 0 and -1 both count as unset. The date fields
        // have no TextWatcher, so filling them here starts no refresh.
        if (criteria != null && criteria.minDatePosted > 0) {
            startTime = criteria.minDatePosted;
            startDateEt.setText(FormatUtils.formatDateOnly(startTime, LocaleUtils2.getLocale(getApplicationContext())));
        }

        if (criteria != null && criteria.maxDatePosted > 0) {
            endTime = criteria.maxDatePosted;
            endDateEt.setText(FormatUtils.formatDateOnly(endTime, LocaleUtils2.getLocale(getApplicationContext())));
        }

        // Both date fields open a picker on click instead of taking typed input.
        startDateEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });

        endDateEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDatePicker();
            }
        });

        //为日期选择快捷视图添加监听器，根据选择的不同设置开始日期与结束日期，并更新到日期输入框
        dateLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView labelSelectView, int position, Object obj, View view, boolean isChecked) {
                if (!isChecked) {//取消选择
                    startDateEt.setText(null);
                    endDateEt.setText(null);
                    startTime = -1;
                    endTime = -1;
                } else {//选中
                    AccountBook accountBook = getAccountBook();
                    Locale locale = LocaleUtils2.getLocale(getApplicationContext());
                    Calendar calendar = Calendar.getInstance(locale);
                    // Positions follow the preset label array. For "last week", if today is the
                    // 10th, endTime is the end of the 10th and startTime is the start of the 4th,
                    // covering 7 calendar days including today. The 30-day preset subtracts 29
                    // days for the same reason.
                    switch (position) {
                        case 0://最近一周
                            DateUtils.setEndOfDay(calendar);
                            endTime = calendar.getTimeInMillis();
                            calendar.add(Calendar.DAY_OF_MONTH, -6);
                            DateUtils.setStartOfDay(calendar);
                            startTime = calendar.getTimeInMillis();
                            break;
                        case 1://最近30天
                            DateUtils.setEndOfDay(calendar);
                            endTime = calendar.getTimeInMillis();
                            calendar.add(Calendar.DAY_OF_MONTH, -29);
                            DateUtils.setStartOfDay(calendar);
                            startTime = calendar.getTimeInMillis();
                            break;
                        case 2://本月
                            // Uses the account book's month start. The same calendar is passed to
                            // both calls, so the start is computed from the calendar as the end
                            // call left it.
                            DateUtils.setDayOfMonthEnd(calendar, accountBook.getMonthStart());
                            endTime = calendar.getTimeInMillis();
                            DateUtils.setDayOfMonthStart(calendar, accountBook.getMonthStart());
                            startTime = calendar.getTimeInMillis();
                            break;
                        case 3://今年
                            // The year preset works the same way with the account book's year and
                            // month start: rollToMonthDay sets the end, then setMonthWithDay moves
                            // the same calendar to the start.
                            DateUtils.rollToMonthDay(calendar, accountBook.getYearStart(), accountBook.getMonthStart());
                            endTime = calendar.getTimeInMillis();
                            DateUtils.setMonthWithDay(calendar, accountBook.getYearStart(), accountBook.getMonthStart());
                            startTime = calendar.getTimeInMillis();
                            break;
                    }

                    // Positions outside 0–3 leave the previous times unchanged, and those times
                    // are formatted here. With a -1 time, formatDateOnly receives -1.
                    startDateEt.setText(FormatUtils.formatDateOnly(startTime, locale));
                    endDateEt.setText(FormatUtils.formatDateOnly(endTime, locale));
                }

                refreshResultCount();
            }
        });

        dateLsv.layoutChildren();
    }

    // 初始化交易类型视图
    private void initTypeViews() {
        typeLl = (LinearLayout) findViewById(R.id.type_ll);
        typeItemLl = (LinearLayout) findViewById(R.id.type_item_ll);
        typeArrowIv = (ImageView) findViewById(R.id.type_item_arrow_iv);

        typeLsv = (LabelSelectView) findViewById(R.id.type_lsv);
        // Label positions 0, 1 and 2 mean expense, income and transfer. That mapping is shared by
        // the pre-selection below, the selection listener and getSelectedTransactionType.
        typeLsv.setLabels(getResources().getStringArray(R.array.filter_type_labels));
        // computeMeasuredHeight is called with the position that corresponds to the incoming type,
        // using the same 0/1/2 mapping.
        if (criteria != null && criteria.type == TransactionType.EXPENSE) {
            typeLsv.computeMeasuredHeight(0);
        } else if (criteria != null && criteria.type == TransactionType.INCOME) {
            typeLsv.computeMeasuredHeight(1);
        } else if (criteria != null && criteria.type == TransactionType.TRANSFER) {
            typeLsv.computeMeasuredHeight(2);
        }

        typeItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (typeLsv.getVisibility() == View.VISIBLE) {
                    typeLsv.setVisibility(View.GONE);
                    typeArrowIv.setImageResource(R.drawable.icon_expand_light);
                    return;
                }

                typeLsv.setVisibility(View.VISIBLE);
                typeArrowIv.setImageResource(R.drawable.icon_expand_light_up);
            }
        });

        typeLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView labelSelectView, int position, Object obj, View view, boolean isChecked) {
                // Only a checked selection switches categories; unchecking a type keeps the
                // current category list and currentLabels as they are.
                if (isChecked) {
                    if (position == 0) {
                        currentLabels = expenseCategories;
                    } else if (position == 1) {
                        currentLabels = incomeCategories;
                    } else if (position == 2) {
                        currentLabels = transferCategories;
                    }

                    // The category labels are rebuilt as at most three entries plus a disabled
                    // "more" label at position 3. For example, 10 categories show three labels
                    // plus "more", and choosing "more" appends the other 7.
                    if (currentLabels.size() <= 3) {
                        categoryLsv.setLabels(currentLabels);
                    } else {
                        categoryLsv.setLabels(currentLabels.subList(0, 3));
                        categoryLsv.addLabel(getString(R.string.com_more));
                        categoryLsv.disablePosition(3);
                    }

                    categoryLsv.layoutChildren();
                }

                refreshResultCount();
            }
        });

        // A type in the incoming filter expands the type list when the screen opens.
        if (criteria != null && criteria.type != null) {//如果通过筛选条件指定了交易类型，那么打开筛选器时就展开选择框
            typeLsv.setVisibility(View.VISIBLE);
            typeArrowIv.setImageResource(R.drawable.icon_expand_light_up);
        }

        typeLsv.layoutChildren();
    }

    // 初始化分类视图
    private void initCategoryViews() {
        categoryLl = (LinearLayout) findViewById(R.id.category_ll);
        categoryItemLl = (LinearLayout) findViewById(R.id.category_item_ll);
        categoryArrowIv = (ImageView) findViewById(R.id.category_item_arrow_iv);
        categoryLsv = (LabelSelectView) findViewById(R.id.category_lsv);
        // Several categories can be chosen; buildFilterCriteria adds each selected category id.
        categoryLsv.setSingleSelect(false);

        categoryItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (categoryLsv.getVisibility() == View.VISIBLE) {
                    categoryLsv.setVisibility(View.GONE);
                    categoryArrowIv.setImageResource(R.drawable.icon_expand_light);
                    return;
                }

                categoryLsv.setVisibility(View.VISIBLE);
                categoryArrowIv.setImageResource(R.drawable.icon_expand_light_up);
            }
        });

        int selectedCategoryCount = 0;
        if (criteria != null && criteria.categoryIds != null) {
            selectedCategoryCount = criteria.categoryIds.size();
        }

        // The list is collapsed only for three or fewer incoming selections, because
        // loadCategories moved those to positions 0–2, which stay visible. For example, 8
        // categories with 2 selected show three labels plus "more". With four selected, the fourth
        // would sit at position 3, so the full list is shown.
        if (currentLabels.size() > 3 && selectedCategoryCount <= 3) {
            categoryLsv.setLabels(currentLabels.subList(0, 3));
            categoryLsv.addLabel(getString(R.string.com_more));
            categoryLsv.disablePosition(3);
        } else {
            categoryLsv.setLabels(currentLabels);
        }

        // Labels that are not selected and represent a subcategory (both categoryId and parentId
        // greater than 0) get the cap text colour when created.
        categoryLsv.setOnLabelCreateListener(new LabelSelectView.OnLabelCreateListener() {
            @Override
            public void onLabelCreate(TextView tv, Object obj, int position, boolean isSelected) {
                if (isSelected) {
                    return;
                }

                if (obj == null) {
                    return;
                }

                if (!(obj instanceof Category2)) {
                    return;
                }

                Category2 category = (Category2) obj;
                if (category.categoryId > 0 && category.parentId > 0) {
                    tv.setTextColor(getResources().getColor(R.color.skin_content_foreground_cap));
                }
            }
        });

        categoryLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView labelSelectView, int position, Object obj, View view, boolean isChecked) {
                // "more" is recognised by comparing the label with the same string resource.
                // Disabled positions are cleared, "more" is removed, and the rest of currentLabels
                // is appended, so label positions again line up with indexes in currentLabels. It
                // returns before refreshing because no filter value changed.
                if (obj.equals(getString(R.string.com_more))) {
                    categoryLsv.clearDisabled();
                    categoryLsv.removeLabel(obj);
                    categoryLsv.addLabels(currentLabels.subList(3, currentLabels.size()));
                    categoryLsv.layoutChildren();
                    return;
                }

                // When a subcategory label is unchecked, its cap colour is set again so it looks
                // the same as at creation.
                if (!isChecked && obj instanceof Category2) {
                    Category2 category = (Category2) obj;
                    if (category.categoryId > 0 && category.parentId > 0) {
                        TextView textView = (TextView) view;
                        textView.setTextColor(getResources().getColor(R.color.skin_content_foreground_cap));
                    }
                }

                refreshResultCount();
            }
        });

        // Indexes into currentLabels equal label positions because the labels were set from
        // currentLabels in the same order. When the list is collapsed, the pre-selected entries
        // are at positions 0–2, inside the shown part.
        boolean toExpand = false;
        if (selectedCategoryCount > 0) {
            for (int i = 0; i < currentLabels.size(); i++) {
                final Object label = currentLabels.get(i);
                if (label instanceof Category2) {
                    Category2 category = (Category2) label;
                    if (criteria.categoryIds.contains(category.categoryId)) {
                        categoryLsv.computeMeasuredHeight(i);
                        toExpand = true;
                    }
                }
            }
        }

        if (toExpand) {
            categoryLsv.setVisibility(View.VISIBLE);
            categoryArrowIv.setImageResource(R.drawable.icon_expand_light_up);
        }

        categoryLsv.layoutChildren();
    }

    // 初始化账本视图
    private void initAccountViews() {
        accountLl = (LinearLayout) findViewById(R.id.account_ll);
        accountLsv = (LabelSelectView) findViewById(R.id.account_lsv);
        accountItemLl = (LinearLayout) findViewById(R.id.account_item_ll);
        accountArrowIv = (ImageView) findViewById(R.id.account_item_arrow_iv);

        // Several accounts can be chosen. When exactly one is chosen, buildFilterCriteria also
        // fills the single-account field.
        accountLsv.setSingleSelect(false);

        // The expand toggle is registered before the early return below, so it exists in either
        // case.
        accountItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (accountLsv.getVisibility() == View.VISIBLE) {
                    accountLsv.setVisibility(View.GONE);
                    accountArrowIv.setImageResource(R.drawable.icon_expand_light);
                    return;
                }

                accountLsv.setVisibility(View.VISIBLE);
                accountArrowIv.setImageResource(R.drawable.icon_expand_light_up);
            }
        });

        if (accounts == null || accounts.isEmpty()) {
            accountLl.setVisibility(View.GONE);
            return;
        }

        accountLl.setVisibility(View.VISIBLE);

        // Counting starts at index 1 so the default account is never treated as pre-selected.
        int selectedCount = 0;
        if (accounts.size() > 1 && criteria != null) {
            for (int i = 1; i < accounts.size(); i++) {
                Account account = (Account) accounts.get(i);
                if (criteria.containsAccountId(account.id)) {
                    selectedCount++;
                }
            }
        }

        if (selectedCount > 0) {
            accountLsv.setVisibility(View.VISIBLE);
            accountArrowIv.setImageResource(R.drawable.icon_expand_light_up);
        }

        // The test is below 3 rather than 3 or fewer because index 0 is taken by the default
        // account. Two selected accounts sit at positions 1 and 2, inside the first three labels,
        // while a third would be at position 3, so the full list is shown.
        if (accounts.size() > 3 && selectedCount < 3) {
            accountLsv.setLabels(accounts.subList(0, 3));
            accountLsv.addLabel(getString(R.string.com_more));
            accountLsv.disablePosition(3);
        } else {
            accountLsv.setLabels(accounts);
        }

        accountLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView labelSelectView, int position, Object obj, View view, boolean isChecked) {
                if (obj.equals(getString(R.string.com_more))) {
                    accountLsv.clearDisabled();
                    accountLsv.removeLabel(obj);
                    accountLsv.addLabels(accounts.subList(3, accounts.size()));
                    accountLsv.layoutChildren();
                    return;
                }

                refreshResultCount();
            }
        });

        // computeMeasuredHeight is called for each account position found in the incoming account
        // ids, starting after the default account.
        if (selectedCount > 0 && accounts.size() > 1 && criteria != null) {
            for (int i = 1; i < accounts.size(); i++) {
                Account account = (Account) accounts.get(i);
                if (criteria.containsAccountId(account.id)) {
                    accountLsv.computeMeasuredHeight(i);
                }
            }
        }

        accountLsv.layoutChildren();
    }

    // 初始化项目视图
    private void initProjectViews() {
        projectItemLl = (LinearLayout) findViewById(R.id.project_item_ll);
        projectArrowIv = (ImageView) findViewById(R.id.project_item_arrow_iv);
        projectLl = (LinearLayout) findViewById(R.id.project_ll);
        projectLsv = (LabelSelectView) findViewById(R.id.project_lsv);

        projectItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (projectLsv.getVisibility() == View.VISIBLE) {
                    projectLsv.setVisibility(View.GONE);
                    projectArrowIv.setImageResource(R.drawable.icon_expand_light);
                } else {
                    projectLsv.setVisibility(View.VISIBLE);
                    projectArrowIv.setImageResource(R.drawable.icon_expand_light_up);
                }
            }
        });

        if (projects == null || projects.isEmpty()) {
            projectLl.setVisibility(View.GONE);
            return;
        }

        projectLl.setVisibility(View.VISIBLE);

        // Up to three projects are shown in full; more than that shows the first three plus a
        // disabled "more" label at position 3.
        if (projects.size() <= 3) {
            projectLsv.setLabels(projects);
        } else {
            projectLsv.setLabels(projects.subList(0, 3));
            projectLsv.addLabel(getString(R.string.com_more));
            projectLsv.disablePosition(3);
        }

        projectLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView labelSelectView, int position, Object obj, View view, boolean isChecked) {
                if (obj.equals(getString(R.string.com_more))) {
                    projectLsv.clearDisabled();
                    projectLsv.removeLabel(obj);
                    projectLsv.addLabels(projects.subList(3, projects.size()));
                    projectLsv.layoutChildren();
                    return;
                }

                refreshResultCount();
            }
        });

        // Only index 1 is checked because loadProjects moved a matching project to the front of
        // the database list, just after the default project at index 0. If the incoming project
        // was not found, index 1 holds another project and the check fails.
        if (projects.size() > 1) {
            Project secondProject = (Project) projects.get(1);

            if (criteria != null && criteria.projectId != null && secondProject.id == criteria.projectId) {
                projectLsv.computeMeasuredHeight(1);
                projectLsv.setVisibility(View.VISIBLE);
                projectArrowIv.setImageResource(R.drawable.icon_expand_light_up);
            }
        }

        projectLsv.layoutChildren();
    }

    // 初始化商家视图
    private void initMerchantViews() {
        merchantItemLl = (LinearLayout) findViewById(R.id.merchant_item_ll);
        merchantArrowIv = (ImageView) findViewById(R.id.merchant_item_arrow_iv);

        merchantLl = (LinearLayout) findViewById(R.id.merchant_ll);
        merchantLsv = (LabelSelectView) findViewById(R.id.merchant_lsv);

        merchantItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (merchantLsv.getVisibility() == View.VISIBLE) {
                    merchantLsv.setVisibility(View.GONE);
                    merchantArrowIv.setImageResource(R.drawable.icon_expand_light);
                } else {
                    merchantLsv.setVisibility(View.VISIBLE);
                    merchantArrowIv.setImageResource(R.drawable.icon_expand_light_up);
                }
            }
        });

        if (merchants == null || merchants.isEmpty()) {
            merchantLl.setVisibility(View.GONE);
            return;
        }

        merchantLl.setVisibility(View.VISIBLE);

        // Same collapse rule as for projects: at most three labels plus "more" at position 3.
        if (merchants.size() <= 3) {
            merchantLsv.setLabels(merchants);
        } else {
            merchantLsv.setLabels(merchants.subList(0, 3));
            merchantLsv.addLabel(getString(R.string.com_more));
            merchantLsv.disablePosition(3);
        }

        merchantLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView labelSelectView, int position, Object obj, View view, boolean isChecked) {
                if (obj.equals(getString(R.string.com_more))) {
                    merchantLsv.clearDisabled();
                    merchantLsv.removeLabel(obj);
                    merchantLsv.addLabels(merchants.subList(3, merchants.size()));
                    merchantLsv.layoutChildren();
                    return;
                }

                refreshResultCount();
            }
        });

        // The merchant matching the incoming filter is looked for only at index 1, where
        // loadMerchants placed it after the default merchant.
        if (merchants.size() > 1) {
            MerchantItem secondMerchant = (MerchantItem) merchants.get(1);

            if (criteria != null && criteria.merchantId != null && secondMerchant.id == criteria.merchantId) {
                merchantLsv.computeMeasuredHeight(1);
                merchantLsv.setVisibility(View.VISIBLE);
                merchantArrowIv.setImageResource(R.drawable.icon_expand_light_up);
            }
        }

        merchantLsv.layoutChildren();
    }

    // 初始化标签视图
    private void initTagViews() {
        tagItemLl = (LinearLayout) findViewById(R.id.tag_item_ll);
        tagArrowIv = (ImageView) findViewById(R.id.tag_item_arrow_iv);

        tagLl = (LinearLayout) findViewById(R.id.tag_ll);
        tagLsv = (LabelSelectView) findViewById(R.id.tag_lsv);
        // Tags are multi-select; buildFilterCriteria adds each selected tag id through addId.
        tagLsv.setSingleSelect(false);

        tagItemLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (tagLsv.getVisibility() == View.VISIBLE) {
                    tagLsv.setVisibility(View.GONE);
                    tagArrowIv.setImageResource(R.drawable.icon_expand_light);
                } else {
                    tagLsv.setVisibility(View.VISIBLE);
                    tagArrowIv.setImageResource(R.drawable.icon_expand_light_up);
                }
            }
        });

        if (tags == null || tags.isEmpty()) {
            tagLl.setVisibility(View.GONE);
            return;
        }

        // The count comes from the incoming id list, not from matches found in tags. It only
        // decides between the collapsed and full list and whether to look for matches.
        int selectedTagCount = 0;
        if (criteria != null && criteria.ids != null) {
            selectedTagCount = criteria.ids.size();
        }

        tagLl.setVisibility(View.VISIBLE);

        // Same rule as for categories: three or fewer incoming selections sit at positions 0–2
        // after loadTags, so the collapsed view still shows them.
        if (tags.size() > 3 && selectedTagCount <= 3) {
            tagLsv.setLabels(tags.subList(0, 3));
            tagLsv.addLabel(getString(R.string.com_more));
            tagLsv.disablePosition(3);
        } else {
            tagLsv.setLabels(tags);
        }

        tagLsv.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView labelSelectView, int position, Object obj, View view, boolean isChecked) {
                if (obj.equals(getString(R.string.com_more))) {
                    tagLsv.clearDisabled();
                    tagLsv.removeLabel(obj);
                    tagLsv.addLabels(tags.subList(3, tags.size()));
                    tagLsv.layoutChildren();
                    return;
                }

                refreshResultCount();
            }
        });

        // Tag positions equal indexes in tags because the labels were set from tags in order.
        boolean toExpand = false;
        if (selectedTagCount > 0) {
            for (int i = 0; i < tags.size(); i++) {
                final Object label = tags.get(i);
                if (label instanceof Category) {
                    Category category = (Category) label;
                    if (criteria.ids.contains(category.id)) {
                        tagLsv.computeMeasuredHeight(i);
                        toExpand = true;
                    }
                }
            }
        }

        if (toExpand) {
            tagLsv.setVisibility(View.VISIBLE);
            tagArrowIv.setImageResource(R.drawable.icon_expand_light_up);
        }

        tagLsv.layoutChildren();
    }

    // 初始化备注视图
    private void initNoteView() {
        noteEt = (EditText) findViewById(R.id.note_et);
        // Each change to the note starts a count refresh; buildFilterCriteria trims the text into
        // noteKeyword.
        noteEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshResultCount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The keyword is restored after the watcher is attached, unlike the amount fields.
        if (criteria != null && !TextUtils.isEmpty(criteria.noteKeyword)) {
            ViewUtils.setTextAndSelectEnd(noteEt, criteria.noteKeyword);
        }
    }

    // 初始化“更多”的视图
    private void initMoreView() {
        LinearLayout moreLl = (LinearLayout) findViewById(R.id.more_ll);
        moreLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveals every section, including one hidden earlier because its list was empty,
                // and then hides the "more" row. Nothing in this screen shows the row again.
                if (typeLl.getVisibility() != View.VISIBLE) {
                    typeLl.setVisibility(View.VISIBLE);
                }

                if (categoryLl.getVisibility() != View.VISIBLE) {
                    categoryLl.setVisibility(View.VISIBLE);
                }

                if (accountLl.getVisibility() != View.VISIBLE) {
                    accountLl.setVisibility(View.VISIBLE);
                }

                if (projectLl.getVisibility() != View.VISIBLE) {
                    projectLl.setVisibility(View.VISIBLE);
                }

                if (merchantLl.getVisibility() != View.VISIBLE) {
                    merchantLl.setVisibility(View.VISIBLE);
                }

                if (tagLl.getVisibility() != View.VISIBLE) {
                    tagLl.setVisibility(View.VISIBLE);
                }

                moreLl.setVisibility(View.GONE);
            }
        });

        // Sections without a selection start hidden behind "more". bringToFront on a child of a
        // ViewGroup moves it to the end of the parent's child order, so revealed sections come
        // after the sections that were already shown.
        if (typeLsv.getSelectedPosition() < 0) {
            typeLl.setVisibility(View.GONE);
            typeLl.bringToFront();
        }

        if (categoryLsv.getSelectedPosition() < 0) {
            categoryLl.setVisibility(View.GONE);
            categoryLl.bringToFront();
        }

        if (accountLsv.getSelectedPosition() < 0) {
            accountLl.setVisibility(View.GONE);
            accountLl.bringToFront();
        }

        if (projectLsv.getSelectedPosition() < 0) {
            projectLl.setVisibility(View.GONE);
            projectLl.bringToFront();
        }

        if (merchantLsv.getSelectedPosition() < 0) {
            merchantLl.setVisibility(View.GONE);
            merchantLl.bringToFront();
        }

        if (tagLsv.getSelectedPosition() < 0) {
            tagLl.setVisibility(View.GONE);
            tagLl.bringToFront();
        }
    }

    /**
     * Empty or unparsable text falls back to 0 for the minimum and -1 (no limit) for the maximum.
     * Math.abs makes "-50" read as 50. "12.5" and values beyond int range such as "3000000000"
     * throw NumberFormatException and keep the default. A minimum above the maximum is not swapped
     * here, unlike the dates.
     */
    private IntRange readAmountRange() {
        String minAmountText = minAmountEt.getText().toString().trim();
        String maxAmountText = maxAmountEt.getText().toString().trim();

        int minAmount = 0;
        if (!TextUtils.isEmpty(minAmountText)) {
            try {
                minAmount = Math.abs(Integer.parseInt(minAmountText));
            } catch (NumberFormatException e) {
                //ignore error
            }
        }

        int maxAmount = -1;
        if (!TextUtils.isEmpty(maxAmountText)) {
            try {
                maxAmount = Math.abs(Integer.parseInt(maxAmountText));
            } catch (NumberFormatException e) {
                //ignore error
            }
        }

        return new IntRange(minAmount, maxAmount);
    }

    // 构建交易筛选条件
    private TransactionFilter buildFilterCriteria() {
        // This local variable hides the field of the same name, so the incoming filter is never
        // modified, and every call returns a new object.
        TransactionFilter criteria = new TransactionFilter();

        // The label and includeParentCategory are fixed for every filter built here.
        criteria.label = getString(R.string.app_transaction);
        criteria.includeParentCategory = true;

        //设置日期范围
        if (startTime != -1 && endTime != -1) {
            criteria.minDatePosted = Math.min(startTime, endTime);
            criteria.maxDatePosted = Math.max(startTime, endTime);
        } else {
            criteria.minDatePosted = startTime;
            criteria.maxDatePosted = endTime;
        }

        //设置金额范围
        IntRange range = readAmountRange();
        criteria.minAmount = range.getStart();
        criteria.maxAmount = range.getEnd();

        //设置交易类型
        criteria.type = getSelectedTransactionType();

        //设置备注关键字
        criteria.noteKeyword = noteEt.getText().toString().trim();

        //设置分类ID列表
        List<Object> categoryLabels = categoryLsv.getSelectedLabels();
        // Only selected labels are read. If nothing is selected, categoryIds is left as the new
        // filter has it.
        if (categoryLabels != null && !categoryLabels.isEmpty()) {
            for (int i = 0; i < categoryLabels.size(); i++) {
                Category2 category = (Category2) categoryLabels.get(i);
                criteria.addCategoryId(category.categoryId);
            }
        }

        //设置账本ID
        List<Object> accountLabels = accountLsv.getSelectedLabels();
        if (accountLabels != null && !accountLabels.isEmpty()) {
            for (int i = 0; i < accountLabels.size(); i++) {
                Account account = (Account) accountLabels.get(i);
                criteria.addAccountId(account.id);
            }
        }

        //只选择了一个账户时，同时设置单个账户字段
        if (criteria.accountIds != null && criteria.accountIds.size() == 1) {
            criteria.sequence = criteria.accountIds.get(0);
        }

        //设置项目ID
        Object project = projectLsv.getSelectedLabel();
        // Project and merchant are single-select; a null label leaves that field as the new filter
        // has it. Choosing the default entry at index 0 sends its id.
        if (project != null) {
            criteria.projectId = ((Project) project).id;
        }

        //设置商家ID
        Object merchant = merchantLsv.getSelectedLabel();
        if (merchant != null) {
            criteria.merchantId = ((MerchantItem) merchant).id;
        }

        //设置标签ID列表
        List<Object> tagLabels = tagLsv.getSelectedLabels();
        if (tagLabels != null && !tagLabels.isEmpty()) {
            for (int i = 0; i < tagLabels.size(); i++) {
                Category category = (Category) tagLabels.get(i);
                criteria.addId(category.id);
            }
        }

        return criteria;
    }

    // 获取选择的交易类型
    private TransactionType getSelectedTransactionType() {
        // Uses the same 0/1/2 position mapping as the type labels. No selection returns null,
        // which leaves the type open.
        final int type = typeLsv.getSelectedPosition();
        if (type == 0) {
            return TransactionType.EXPENSE;
        } else if (type == 1) {
            return TransactionType.INCOME;
        } else if (type == 2) {
            return TransactionType.TRANSFER;
        }

        return null;
    }

    // 刷新结果数量，每当筛选条件变化时，去查询数据库来判断结果数量
    @SuppressLint("StaticFieldLeak")
    private void refreshResultCount() {
        // onPreExecute runs on the main thread, so buildFilterCriteria reads the views there. The
        // count query runs in doInBackground, and onPostExecute writes a label such as "OK (12)"
        // back on the main thread. Each call starts its own task; execute runs AsyncTasks one
        // after another on the default serial executor, so results arrive in call order and the
        // last one sets the label.
        new AsyncTask<Void, Void, Void>() {
            // Holds the filter captured before the background step, so the query uses the values
            // from the moment the refresh started.
            private TransactionFilter criteria;
            private int count = 0;

            @Override
            protected void onPreExecute() {
                criteria = buildFilterCriteria();
            }

            @Override
            protected Void doInBackground(Void... params) {
                count = criteria.count(getMainDatabase());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                okTv.setText(getString(R.string.com_ok) + " (" + count + ")");
            }
        }.execute();
    }

    private void showStartDatePicker() {
        // Any previous start picker is dismissed before a new one is created, so at most one is
        // open.
        if (startDatePicker != null) {
            startDatePicker.dismiss();
        }

        startDatePicker = new DatePickerDialog(this);
        startDatePicker.setTitle(startDateEt.getHint());
        startDatePicker.initView();

        Calendar calendar = Calendar.getInstance(LocaleUtils2.getLocale(getApplicationContext()));
        // An unset startTime (-1) fails the positive test, so the picker opens on today.
        if (startTime > 0) {
            calendar.setTimeInMillis(startTime);
        }
        startDatePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        startDatePicker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog picker, int year, int month, int dayOfMonth) {
                startDatePicker.dismiss();

                Locale locale = LocaleUtils2.getLocale(getApplicationContext());
                Calendar calendar = Calendar.getInstance(locale);
                // month is the 0-based Calendar month the picker reports.
                calendar.set(year, month, dayOfMonth);
                // The start is moved to the start of its day so the whole first day is included.
                DateUtils.setStartOfDay(calendar);

                startTime = calendar.getTimeInMillis();
                startDateEt.setText(FormatUtils.formatDateOnly(startTime, locale));

                // A hand-picked date no longer matches a preset, so the quick date selection is
                // cleared.
                dateLsv.clearSelection();
                dateLsv.layoutChildren();
                refreshResultCount();
            }
        });

        startDatePicker.show();
    }

    private void showEndDatePicker() {
        // Same single-dialog handling as for the start picker.
        if (endDatePicker != null) {
            endDatePicker.dismiss();
        }
        endDatePicker = new DatePickerDialog(this);
        endDatePicker.setTitle(endDateEt.getHint());
        endDatePicker.initView();

        Calendar calendar = Calendar.getInstance(LocaleUtils2.getLocale(getApplicationContext()));
        if (endTime > 0) {
            calendar.setTimeInMillis(endTime);
        }
        endDatePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        endDatePicker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog picker, int year, int month, int dayOfMonth) {
                endDatePicker.dismiss();

                Locale locale = LocaleUtils2.getLocale(getApplicationContext());
                Calendar calendar = Calendar.getInstance(locale);
                calendar.set(year, month, dayOfMonth);
                // The end is moved to the end of its day so transactions later on that day still
                // fall inside the range.
                DateUtils.setEndOfDay(calendar);

                endTime = calendar.getTimeInMillis();
                endDateEt.setText(FormatUtils.formatDateOnly(endTime, locale));

                dateLsv.clearSelection();
                dateLsv.layoutChildren();
                refreshResultCount();
            }
        });

        endDatePicker.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter);
        // The criteria and lists must be loaded before initViews, which reads them to build and
        // pre-select every section.
        loadCriteria();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both date dialogs are dismissed and released when the screen is destroyed.
        if (startDatePicker != null) {
            startDatePicker.dismiss();
            startDatePicker = null;
        }

        if (endDatePicker != null) {
            endDatePicker.dismiss();
            endDatePicker = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first display after onCreate and any return from the
        // transaction list, so the OK count is refreshed each time.
        refreshResultCount();
    }

}
