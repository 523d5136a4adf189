/*
 * Shows a searchable, grouped list of categories for one transaction type and hands the tapped
 * category to a listener. The constructor loads a recent list and the full list from the database.
 * filterCategories then rebuilds displayItems, the filtered list with Integer group headers mixed
 * in, and visibleItems, the part of it the adapter shows once collapsed children are left out.
 * Category2 flags carry row state between filtering, expand toggles and drawing: checked marks
 * recent rows, pinned a parent with listed children, synced its expanded state, modified a shown
 * child and hidden the create-new row. Choosing the create-new row inserts or re-shows a top-level
 * category before reporting it.
 */
package bravevex.lonicera.activity.transactions;

import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.StringUtils;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.WideTitleDialog;

public class CategoryDialog extends WideTitleDialog {

    /**
     * Header markers stored as boxed Integers in the item lists; the adapter tells headers from
     * rows with instanceof and maps each value to a title string.
     */
    private final int createGroup = 0;
    private final int recentGroup = 1;
    private final int allGroup = 2;
    private ListView listView;
    private EditText searchEditText;

    private BaseAdapter adapter;

    private BaseActivity activity;
    private SQLiteDatabase database;
    private TransactionType ledger;
    private final double amount;
    private final List<Long> ids;
    /**
     * When true, the recent section lists categories nearest to amount; otherwise it lists the
     * most recently accessed ones.
     */
    private final boolean filterByAmount;
    private String keyword;
    private OnCategorySelectListener listener;
    private List<Category2> recentCategories = new ArrayList<>();
    private List<Category2> allCategories = new ArrayList<>();
    /**
     * Every filtered row in order, including children of collapsed parents; updateChildVisibility
     * rebuilds visibleItems from it.
     */
    private List<Object> displayItems = new ArrayList<>();
    /**
     * The rows the adapter actually shows. Up to the end of the recent section it holds the same
     * items as displayItems, so a header can be inserted at the same index in both lists.
     */
    private List<Object> visibleItems = new ArrayList<>();
    private boolean readOnly;

    /**
     * Passes amount 0, no ids and filterByAmount false, so the recent section falls back to most
     * recently accessed categories.
     */
    public CategoryDialog(BaseActivity activity, SQLiteDatabase database, TransactionType ledger, boolean readOnly) {
        this(activity, database, ledger, 0, null, false, readOnly);
    }

    public CategoryDialog(BaseActivity activity, SQLiteDatabase database, TransactionType ledger,
                          double amount, List<Long> ids, boolean filterByAmount, boolean readOnly) {
        super(activity);
        this.activity = activity;
        this.database = database;
        this.ledger = ledger;
        this.amount = amount;
        this.ids = ids;
        this.filterByAmount = filterByAmount;
        this.readOnly = readOnly;
        // Lists must be loaded before initViews, which ends by filtering them; the adapter must
        // also exist before filterCategories calls notifyDataSetChanged.
        loadCategories();
        initViews();
    }


    /**
     * Returns null only when a visible category with this name already exists; the caller shows a
     * duplicate-name toast in that case.
     */
    private Category2 findOrCreateCategory(TransactionType ledger, long parentId, String name) {
        Category2 category = null;

        if (parentId > 0) {
            category = CategoryDao.findByTypeParentName(database, ledger, parentId, name);
        } else {
            category = CategoryDao.findByTypeAndName(database, ledger, name);
        }

        if (category == null) {
            int order = 0;
            if (parentId > 0) {
                // A new category takes the current maximum order among its siblings, children of
                // parentId or top-level categories.
                order = CategoryDao.maxChildOrder(database, parentId);
            } else {
                order = CategoryDao.maxTopLevelOrder(database);
            }
            category = new Category2(CategoryDao.generateUniqueId(database), name, ledger, order, parentId);
            CategoryDao.insert(database, category);
            return category;
        } else {
            // A matching but invisible category is revived instead of duplicated, and its update
            // time is stamped in whole seconds.
            if (category.visibility.equals(Visibility.INVISIBLE)) {
                category.visibility = Visibility.VISIBLE;
                category.updateTime = (int) (System.currentTimeMillis() / 1000);
                CategoryDao.update(database, category);
                return category;
            }
        }

        return null;
    }

    /**
     * Only a pinned parent, one with listed children, can change what is visible. Its children
     * take its expanded state (synced), and every other row keeps its current visibility flag.
     */
    private void updateChildVisibility(Category2 category) {
        if (category == null || !category.pinned || displayItems == null || displayItems.isEmpty()) {
            return;
        }

        visibleItems.clear();
        for (int i = 0; i < displayItems.size(); i++) {
            Object obj = displayItems.get(i);
            if (obj instanceof Integer) {
                visibleItems.add(obj);
                continue;
            }

            if (obj instanceof Category2) {
                Category2 c = (Category2) obj;
                if (c.parentId == category.categoryId) {
                    c.modified = category.synced;
                }
                // A row stays visible if it is top-level, a child marked shown, the create-new row
                // or a recent entry.
                if (c.parentId <= 0 || c.modified || c.hidden || c.checked) {
                    visibleItems.add(obj);
                    continue;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void loadCategories() {
        allCategories.clear();
        // shouldShowSubCategories decides whether child categories are returned at all.
        List<Category2> all = CategoryDao.listByType(database, ledger, shouldShowSubCategories());
        if (all != null && !all.isEmpty()) {
            allCategories.addAll(all);
        }

        recentCategories.clear();
        List<Category2> recent;
        if (filterByAmount) {
            // Both queries are capped at five categories.
            recent = CategoryDao.listNearestByBalance(database, ledger, 5, amount, shouldShowSubCategories(), ids);
        } else {
            recent = CategoryDao.listRecentByAccess(database, ledger, 5, shouldShowSubCategories());
        }
        if (recent != null && !recent.isEmpty()) {
            recentCategories.addAll(recent);
        }
    }

    private void initViews() {
        setTitle(R.string.app_category);
        setContentView(R.layout.transaction_category_dialog);
        if (this.getWindow() != null) {
            // The keyboard stays hidden when the dialog opens and pans the window rather than
            // resizing it.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        listView = (ListView) findViewById(R.id.category_lv);
        searchEditText = (EditText) findViewById(R.id.search_et);

        adapter = new CategoryAdapter();
        listView.setAdapter(adapter);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                filterCategories();
            }
        });
        ((TextView) findViewById(R.id.done_tv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens category management for this type with no parent (-1) and closes the
                // picker.
                ActivityNavigator.openCategoryManageForParent(activity, ledger, -1);
                dismiss();
            }
        });

        filterCategories();
    }

    /**
     * Rebuilds both item lists from the loaded categories and the search text, resetting each
     * category's row flags first. The loop relies on each child following its parent in
     * allCategories, because parent is just the latest top-level category seen. Example with
     * keyword "Fo" and a top-level "Food" with children "Lunch" and "Dinner": no recent section,
     * Food and both children are shown expanded, and since no name equals "Fo" the result is
     * [createGroup, new row "Fo", allGroup, Food, Lunch, Dinner].
     */
    private void filterCategories() {
        displayItems.clear();
        visibleItems.clear();

        keyword = searchEditText.getText().toString().trim();
        // The recent section is built only while the search box is empty. Its rows are marked
        // checked so they draw with their code and without the child indent.
        if (TextUtils.isEmpty(keyword)) {
            for (int i = 0; i < recentCategories.size(); i++) {
                Category2 category = recentCategories.get(i);
                category.checked = true;
                category.pinned = false;
                String match = category.name;
                if (!TextUtils.isEmpty(category.code)) {
                    match = category.name + "    " + category.code;
                }
                if (StringUtils.containsIgnoreCase(match, keyword)) {
                    displayItems.add(category);
                    visibleItems.add(category);
                }
            }
            if (!displayItems.isEmpty()) {
                displayItems.add(0, recentGroup);
                visibleItems.add(0, recentGroup);
            }
        }

        // Index just past the recent section, where the "all" header goes if it is needed.
        int groupIndex = displayItems.size();

        Category2 parent = null;
        boolean isPrefixParent = false;
        boolean containsCurrent = false;

        boolean hasKeyword = !TextUtils.isEmpty(keyword);

        for (int i = 0; i < allCategories.size(); i++) {
            Category2 category = allCategories.get(i);
            // While searching, every parent starts expanded; with an empty search it starts
            // collapsed.
            category.synced = hasKeyword;
            category.pinned = false;
            category.modified = false;

            // An exact case-insensitive name match anywhere suppresses the create-new row.
            if (!containsCurrent) {
                containsCurrent = category.name.equalsIgnoreCase(keyword);
            }

            if (category.parentId > 0) {
                // Every child of a matching parent is listed, and the parent gets an expand arrow.
                // With an empty search the child goes only into displayItems, so it stays hidden
                // until the parent is expanded.
                if (isPrefixParent) {
                    displayItems.add(category);
                    if (parent != null) {
                        parent.pinned = true;
                    }
                    if (!hasKeyword) {//搜索关键词为空时，子分类默认折叠
                        category.modified = false;
                        continue;
                    }
                } else if (StringUtils.containsIgnoreCase(category.name, keyword)) {
                    // A child that matches on its own pulls in its non-matching parent as context.
                    if (parent != null && !displayItems.contains(parent)) {
                        displayItems.add(parent);
                        visibleItems.add(parent);
                    }
                    displayItems.add(category);
                    if (parent != null) {
                        parent.pinned = true;
                    }
                } else {
                    continue;
                }
                category.modified = true;
                visibleItems.add(category);
            } else {
                if (StringUtils.containsIgnoreCase(category.name, keyword)) {
                    displayItems.add(category);
                    visibleItems.add(category);

                    parent = category;
                    isPrefixParent = true;
                } else {
                    parent = category;
                    isPrefixParent = false;
                }
            }
        }

        boolean showCreateCategory = false;
        if (!TextUtils.isEmpty(keyword) && !containsCurrent) {
            showCreateCategory = true;
        }

        // The "all" header is added only when the all section has rows and another section, recent
        // or create, needs separating from it.
        if (displayItems.size() > groupIndex
                && (displayItems.contains(recentGroup) || showCreateCategory)) {
            displayItems.add(groupIndex, allGroup);
            visibleItems.add(groupIndex, allGroup);
        }

        if (showCreateCategory) {
            displayItems.add(0, createGroup);
            visibleItems.add(0, createGroup);

            // Placeholder row for the typed name, flagged hidden; it is not in the database until
            // clicked.
            Category2 category = new Category2(keyword);
            category.hidden = true;
            category.checked = false;
            category.selected = false;
            category.pinned = false;

            displayItems.add(1, category);
            visibleItems.add(1, category);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads from the database and refilters, used after a category is created so it appears in
     * the list.
     */
    public void initView() {
        loadCategories();
        filterCategories();
    }

    public void setOnCategorySelectListener(OnCategorySelectListener listener) {
        this.listener = listener;
    }

    public interface OnCategorySelectListener {
        void onCategorySelected(Category2 category);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the text fires afterTextChanged, so the list is refiltered to its unsearched
        // state for the next show.
        searchEditText.setText(null);
        keyword = null;
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Object item = visibleItems.get(position);

            if (item instanceof Category2) {
                final Category2 category = (Category2) item;

                // Only views inflated for category rows carry a Category2 tag, so header views are
                // never reused as category rows. Header rows are always inflated fresh.
                if (convertView == null || convertView.getTag() == null
                        || !(convertView.getTag() instanceof Category2)) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.transaction_category_list_item, null);
                    convertView.setTag(category);
                }

                TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                ImageView shiftIv = (ImageView) convertView.findViewById(R.id.shift_iv);
                ImageView arrowIv = (ImageView) convertView.findViewById(R.id.arrow_iv);

                shiftIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));
                arrowIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));

                String categoryName = category.name;
                // Recent rows with a code read as "code - name"; the create-new row uses the
                // formatted create string and is drawn bold.
                if (category.checked && !TextUtils.isEmpty(category.code)) {
                    categoryName = category.code + " - " + category.name;
                } else if (category.hidden) {
                    categoryName = activity.getResources().getString(R.string.trans_create_category, category.name);
                }
                nameTv.getPaint().setFakeBoldText(category.hidden);
                nameTv.setText(categoryName);

                if (category.parentId > 0 && !category.checked) {
                    shiftIv.setVisibility(View.VISIBLE);
                } else {
                    shiftIv.setVisibility(View.GONE);
                }

                if (category.pinned) {
                    arrowIv.setVisibility(View.VISIBLE);
                    // The up icon marks an expanded parent (synced true).
                    int iconRes = category.synced ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light;
                    arrowIv.setImageResource(iconRes);
                } else {
                    arrowIv.setVisibility(View.GONE);
                }

                // If parent categories may be picked, or the dialog is read-only, the arrow
                // toggles expansion and a row tap selects. Otherwise the arrow is disabled, and
                // tapping a parent that has listed children expands it instead of selecting it.
                if (activity.getSettings().isParentCategorySelected() || readOnly) {
                    arrowIv.setEnabled(true);
                    arrowIv.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            onExpandClicked(category, position);
                        }
                    });

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCategoryClicked(category);
                        }
                    });
                } else {
                    arrowIv.setEnabled(false);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (category.pinned) {
                                onExpandClicked(category, position);
                            } else {
                                onCategoryClicked(category);
                            }
                        }
                    });
                }
            } else if (item instanceof Integer) {
                Integer group = (Integer) item;
                convertView = LayoutInflater.from(activity).inflate(R.layout.transaction_category_group_item, null);
                TextView groupTv = (TextView) convertView.findViewById(R.id.group_tv);
                int groupNameRes;
                if (group == createGroup) {
                    groupNameRes = R.string.trans_create;
                } else if (group == recentGroup) {
                    groupNameRes = R.string.trans_recent;
                } else if (group == allGroup) {
                    groupNameRes = R.string.trans_all_categories;
                } else {
                    throw new InternalError("unknown item value:" + group);
                }
                groupTv.setText(groupNameRes);
            } else {
                throw new InternalError("unknown item:" + item);
            }

            return convertView;
        }

        /**
         * Dismissing first also clears the search box. For the create-new row the name is looked
         * up or inserted as a top-level category (parent -1). A null result means a visible
         * category with that name exists, so a toast is shown and nothing is reported.
         */
        private void onCategoryClicked(Category2 category) {
            KeyboardUtils.hideKeyboard(searchEditText);
            dismiss();

            if (category.hidden) {
                Category2 created = findOrCreateCategory(ledger, -1, category.name);
                if (created == null) {
                    activity.showToast(activity.getString(R.string.category_name_duplicate, category.name));
                    return;
                }

                if (listener != null) {
                    listener.onCategorySelected(created);
                }
                initView();
            } else {
                if (listener != null) {
                    listener.onCategorySelected(category);
                }
            }
        }

        /**
         * Toggles the parent's expanded state and refreshes visible rows. After expanding, a
         * delayed task scrolls the list so the new rows come into view.
         */
        private void onExpandClicked(final Category2 category, final int position) {
            category.synced = !category.synced;

            updateChildVisibility(category);

            if (category.synced) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int firstPosition = listView.getFirstVisiblePosition();
                        int lastPosition = listView.getLastVisiblePosition();

                        // Example: rank 4, position 10, first visible 5, last visible 12 gives
                        // delta 2 and target 8, so the list selects row 8. If target passes
                        // position it is clamped so the tapped parent stays on screen, and no
                        // scroll happens when delta is not positive.
                        int delta = category.rank + position - lastPosition;
                        int target = firstPosition + delta + 1;
                        if (target > position) {
                            target = position;
                        }
                        if (delta > 0) {
                            listView.setSelection(target);
                        }
                    }
                }, 30);
            }
        }
    }

    /**
     * Read from the account settings on each call, and passed to both category queries.
     */
    public boolean shouldShowSubCategories() {
        return activity.getAccountManager().isUseSecondaryCategory();
    }
}
