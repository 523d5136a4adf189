/*
 * Shows the visible child categories of one parent and filters them as the user types. When the
 * typed text matches no name exactly, ignoring case, it adds a row for creating that name. The
 * constructor loads the categories and then builds the views. Every edit of the search text
 * rebuilds displayedItems, which mixes Integer group-header markers with Category2 rows, and the
 * adapter draws each entry by its type. Tapping an existing row hands it to the listener. Tapping
 * the create row first finds, creates or un-hides a stored category, reports it, and then reloads
 * the list.
 */
package bravevex.lonicera.activity.repayment;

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
import bravevex.lonicera.widget.WideTitleDialog;

public class CategorySelectDialog extends WideTitleDialog {
    private BaseActivity activity;
    private SQLiteDatabase database;
    private TransactionType account;
    private long parentId;
    private List<Category2> allCategories = new ArrayList<>();
    private List<Object> displayedItems = new ArrayList<>();

    private final int createGroupType = 0;
    private final int allGroupType = 1;

    private BaseAdapter adapter;
    private EditText searchEditText;
    private ListView listView;

    private String keyword;

    private OnCategorySelectedListener listener;

    public CategorySelectDialog(BaseActivity activity, SQLiteDatabase database, TransactionType account,
                                long parentId) {
        super(activity);
        this.activity = activity;
        this.database = database;
        this.account = account;
        this.parentId = parentId;
        // Must run before setupViews, because setupViews ends in refreshList, which reads
        // allCategories.
        loadCategories();
        setupViews();
    }

    /**
     * Looks the name up under parentId, or at top level when parentId is zero or less. If nothing
     * is found, it inserts a new category whose order is the current maximum order returned for
     * that level. If it finds a hidden category, it makes it visible again. It returns null when a
     * visible category with that name already exists, and the caller turns that null into a
     * duplicate-name toast.
     */
    private Category2 findOrCreateCategory(TransactionType account, long parentId, String name) {
        Category2 category = null;
        if (parentId > 0) {
            category = CategoryDao.findByTypeParentName(database, account, parentId, name);
        } else {
            category = CategoryDao.findTopLevelByName(database, account, name);
        }

        if (category == null) {

            int order = 0;
            if (parentId > 0) {
                order = CategoryDao.maxChildOrder(database, parentId);
            } else {
                order = CategoryDao.maxTopLevelOrder(database);
            }

            Category2 newCategory = new Category2(CategoryDao.generateUniqueId(database),
                    name, account, order, parentId);
            CategoryDao.insert(database, newCategory);
            return newCategory;
        }

        if (category.visibility.equals(Visibility.INVISIBLE)) {
            //category 找到了，名称也一样，说明只是隐藏了而已
            category.visibility = Visibility.VISIBLE;
            // The update time is stored as whole seconds since the epoch, cast to int.
            category.updateTime = (int) (System.currentTimeMillis() / 1000);
            CategoryDao.update(database, category);
            return category;
        }

        return null;
    }

    private void loadCategories() {
        // Clearing first lets initView reload without duplicating entries; a null or empty query
        // result leaves the list empty.
        allCategories.clear();
        List<Category2> all = CategoryDao.listVisibleChildren(database, parentId);
        if (all == null || all.isEmpty()) {
            return;
        }

        allCategories.addAll(all);
    }

    private void setupViews() {
        setTitle(R.string.app_reimbursement_category);
        setContentView(R.layout.transaction_category_dialog);
        if (getWindow() != null) {
            // Keeps the soft keyboard closed when the dialog opens and pans the window instead of
            // resizing it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = findViewById(R.id.category_lv);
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
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the setText(null) in dismiss, so the list always
                // reflects the current text.
                refreshList();
            }
        });

        findViewById(R.id.done_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openCategoryManageForParent(activity, account, parentId);
                dismiss();
            }
        });

        refreshList();
    }

    /**
     * Rebuilds displayedItems from the keyword. The exact-name check ignores case but the
     * substring filter does not. Example with categories "Food" and "food court": the keyword
     * "Food" sets the exact-match flag, shows only "Food" and adds no headers. The keyword "Fo"
     * gives [create header, hidden "Fo" row, all header, "Food"]. An empty keyword matches every
     * name through contains(""), with no headers.
     */
    private void refreshList() {
        displayedItems.clear();

        keyword = searchEditText.getText().toString().trim();

        boolean exsitsSameName = false;
        for (int i = 0; i < allCategories.size(); i++) {
            Category2 category = allCategories.get(i);

            //精确匹配，不区分大小写
            if (!exsitsSameName) {
                exsitsSameName = category.name.equalsIgnoreCase(keyword);
            }

            //模糊匹配，考虑大小写
            if (category.name.contains(keyword)) {
                displayedItems.add(category);
            }
        }
        boolean needCreate = !(TextUtils.isEmpty(keyword) || exsitsSameName);

        //如果需要创建, 就在已有分类前加一个全部分类的标题项
        if (needCreate) {
            // Inserted at index 0 before the create entries, so it ends up just below them. It is
            // added even when no existing category matches.
            displayedItems.add(0, allGroupType);
        }

        //如果需要创建, 就加一个可以创建的标题项
        if (needCreate) {
            displayedItems.add(0, createGroupType);
            Category2 newCategory = new Category2(keyword);
            // The hidden flag marks this row as unsaved; getView draws it bold with the create
            // text, and its click path stores it.
            newCategory.hidden = true;
            displayedItems.add(1, newCategory);
        }

        adapter.notifyDataSetChanged();
        // Scrolls back to the top so the create row, when present, is visible.
        listView.setSelection(0);
    }

    /**
     * Re-reads categories from the database and rebuilds the filtered list; it is called after a
     * create so the new category is included.
     */
    public void initView() {
        loadCategories();
        refreshList();
    }

    public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the text fires afterTextChanged, so the next show starts with the full,
        // unfiltered list.
        searchEditText.setText(null);
        keyword = null;
    }


    public interface OnCategorySelectedListener {
        /**
         * called when a category selected
         *
         * @param category
         */
        void onCategorySelected(Category2 category);
    }

    /**
     * Draws Category2 entries as selectable rows and Integer entries as group headers; any other
     * entry throws InternalError.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return displayedItems.size();
        }

        @Override
        public Object getItem(int position) {
            return displayedItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = displayedItems.get(position);
            View view = null;
            if (item instanceof Category2) {
                final Category2 category = (Category2) item;
                // Only a view whose tag is a Category2, that is one inflated as a category row, is
                // reused. Header views carry no tag and are never reused as rows. The tag keeps
                // the category it was first inflated for and is used here only as a type marker.
                if (convertView != null && convertView.getTag() != null &&
                        convertView.getTag() instanceof Category2) {
                    view = convertView;
                } else {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.transaction_category_list_item,
                            null);
                    view.setTag(category);
                }

                TextView nameTV = view.findViewById(R.id.name_tv);
                ImageView shiftIV = view.findViewById(R.id.shift_iv);
                ImageView arrowIV = view.findViewById(R.id.arrow_iv);
                // The row layout also has shift and arrow icons, which this dialog always hides.
                shiftIV.setVisibility(View.GONE);
                arrowIV.setVisibility(View.GONE);
                String name = category.hidden ? activity
                        .getResources()
                        .getString(R.string.trans_create_category,
                                category.name) : category.name;
                nameTV.getPaint().setFakeBoldText(category.hidden);
                nameTV.setText(name);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEditText);
                        // Dismissing clears the search text and rebuilds displayedItems. The final
                        // local category still holds the tapped item, so the steps below are
                        // unaffected.
                        dismiss();

                        Category2 selected = category;
                        if (category.hidden) {
                            Category2 created = findOrCreateCategory(account, parentId,
                                    category.name);
                            // Null means a visible category with this name already exists; the
                            // toast is shown and the listener is not called.
                            if (created == null) {
                                activity.showToast(activity
                                        .getString(R.string.category_name_duplicate, category.name));
                                return;
                            }

                            selected = created;
                            if (listener != null) {
                                listener.onCategorySelected(selected);
                            }
                            // Reloads so the new or re-shown category appears as an ordinary row
                            // the next time the dialog is shown.
                            initView();

                        } else {
                            if (listener != null) {
                                listener.onCategorySelected(selected);
                            }
                        }

                    }
                });
            } else if (item instanceof Integer) {
                Integer groupType = (Integer) item;
                view = LayoutInflater.from(activity).inflate(R.layout.transaction_category_group_item,
                        null);
                TextView groupTV = view.findViewById(R.id.group_tv);
                // The boxed Integer is unboxed, so this is a value comparison against the int
                // constants.
                if (groupType == createGroupType) {
                    groupTV.setText(R.string.trans_create);
                } else if (groupType == allGroupType) {
                    groupTV.setText(R.string.trans_all_categories);
                } else {
                    throw new InternalError("unknown item value:" + groupType);
                }

            } else {
                throw new InternalError("unknown item:" + item);
            }

            return view;
        }
    }
}
