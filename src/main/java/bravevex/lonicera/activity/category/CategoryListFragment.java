/*
 * Shows one page of transaction categories (expense, income, transfer, or the children of one
 * parent) in a RecyclerView and lets the user create, rename, merge, delete, select and reorder
 * them. The fragment keeps the loaded rows in one list, and the adapter, the drag callback and the
 * selection methods all read and write that list; selection is a flag on each Category2 object.
 * Database edits go through CategoryDao and TransactionDao, then the hosting screen is told
 * through CategoryListener and reloadActivity is called, which is the only place the local list
 * gets refreshed after a change. Reordering is a two-step protocol: setSorting(true) snapshots the
 * order numbers, drags swap them in memory, and saveOrder compares against the snapshot before
 * writing.
 */
package bravevex.lonicera.activity.category;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.StringUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;

public class CategoryListFragment extends BaseFragment {
    /**
     * Backing list for the adapter. Adapter positions 0 to size-1 map straight to its entries, and
     * the extra last position is the footer. Loading clears and refills it in place.
     */
    private List<Category2> categories = new ArrayList<>();
    /**
     * Category id to order number, captured when sorting starts. isOrderChanged requires an entry
     * for every row in categories, so it must be filled before saveOrder runs.
     */
    private Map<Long, Integer> savedOrders = new HashMap<>();
    /**
     * 1 expense, 2 income, 3 transfer, 4 children of parentCategory. Any other value makes
     * getCategoryType, loadCategories and getCreateTitle throw.
     */
    private int pageType;
    private Category2 parentCategory;

    private CategoryListener listener;

    private ItemTouchHelper touchHelper;

    private EditDialog inputDialog;
    private ConfirmDialog deleteDialog;
    private ConfirmDialog mergeDialog;

    /**
     * While true, row taps and long presses are ignored, the reorder handle is shown, and the
     * footer shows the sort hint instead of the select hint.
     */
    private boolean sorting;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;


    /**
     * Values go into the arguments Bundle rather than fields, so onCreate can restore them when
     * the system recreates the fragment.
     */
    public static CategoryListFragment newInstance(int pageType, Category2 parentCategory) {
        CategoryListFragment fragment = new CategoryListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        bundle.putSerializable("parentCategory", parentCategory);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Three outcomes: unchanged name or free name is a plain update; a hidden duplicate is folded
     * into this category without asking; a visible duplicate opens the merge dialog. Every path
     * except the dialog reports onMerged(true, true).
     */
    private void renameCategory(Category2 category, String newName) {
        // Renaming to the identical name writes nothing but is still reported to the listener as
        // done.
        if (category.name.equals(newName)) {
            if (listener != null) {
                listener.onMerged(true, true);
            }
            return;
        }

        Category2 nameDup;
        // Children only clash with siblings under the same parent; top-level names clash across
        // the whole type.
        if (category.parentId > 0) {
            nameDup = CategoryDao.findByTypeParentName(getDatabase(), category.type, category.parentId, newName);
        } else {
            nameDup = CategoryDao.findByTypeAndName(getDatabase(), category.type, newName);
        }
        if (nameDup == null) {
            category.name = newName;
            // Stored as whole seconds since the epoch, truncated to int.
            category.updateTime = (int) (System.currentTimeMillis() / 1000);
            CategoryDao.update(getDatabase(), category);
            if (listener != null) {
                listener.onMerged(true, true);
            }
            reloadActivity();
            return;
        }

        // A hidden category with the same name is silently absorbed into the renamed one
        if (nameDup.visibility.equals(Visibility.INVISIBLE)) {
            // Delete, transaction update, rename and child reassignment run in one database
            // transaction. If anything throws before setTransactionSuccessful, endTransaction in
            // the finally block rolls all of them back.
            getDatabase().beginTransaction();
            try {
                CategoryDao.deleteById(getDatabase(), nameDup.categoryId);
                TransactionDao.updateCategory(getDatabase(), category.categoryId, nameDup.categoryId);
                category.name = newName;
                category.updateTime = (int) (System.currentTimeMillis() / 1000);
                CategoryDao.update(getDatabase(), category);
                // Children are only reassigned when both categories are top-level; a child
                // category has no children of its own to move.
                if (nameDup.parentId <= 0 && category.parentId <= 0) {
                    CategoryDao.reassignChildren(getDatabase(), category.categoryId, nameDup.categoryId);
                }
                getDatabase().setTransactionSuccessful();
            } finally {
                getDatabase().endTransaction();
            }

            if (listener != null) {
                listener.onMerged(true, true);
            }
            reloadActivity();
            return;
        }

        // A visible duplicate is never absorbed silently; the user must confirm, and the rename
        // itself is not applied on this path.
        showMergeDialog(category, nameDup);
    }

    /**
     * Any dialog already open is dismissed first, so only one merge dialog exists at a time. The
     * message string takes three bolded names in the order target, source, target.
     */
    private void showMergeDialog(final Category2 source, final Category2 target) {
        if (mergeDialog != null) {
            mergeDialog.dismiss();
        }
        mergeDialog = new ConfirmDialog(getActivity());
        mergeDialog.setCancelable(true);
        mergeDialog.setCanceledOnTouchOutside(true);
        mergeDialog.setTitle(R.string.category_merge_dialog_title);
        mergeDialog.setMessage(Html.fromHtml(getString(R.string.category_merge_dialog_hint,
                StringUtils.toBoldHtml(target.name),
                StringUtils.toBoldHtml(source.name),
                StringUtils.toBoldHtml(target.name))));
        mergeDialog.setDoneButton(R.string.com_merge, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is closed before the database work so it is not left on screen while
                // mergeCategories runs and reloads the activity.
                mergeDialog.dismiss();
                mergeCategories(source, target);
            }
        });
        mergeDialog.show();
    }

    /**
     * Removes source and passes target's id then source's id to the transaction and child updates,
     * all inside one transaction. The listener and reload run only after endTransaction returns.
     */
    private void mergeCategories(Category2 source, Category2 target) {
        getDatabase().beginTransaction();
        try {
            CategoryDao.deleteById(getDatabase(), source.categoryId);
            TransactionDao.updateCategory(getDatabase(), target.categoryId, source.categoryId);
            // As in renameCategory, child rows move only between two top-level categories.
            if (source.parentId <= 0 && target.parentId <= 0) {
                CategoryDao.reassignChildren(getDatabase(), target.categoryId, source.categoryId);
            }
            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
        if (listener != null) {
            listener.onMerged(true, true);
        }
        reloadActivity();
    }

    /**
     * Returns true for an empty list, because no entry fails the check.
     */
    public boolean isAllSelected() {
        for (int i = 0; i < categories.size(); i++) {
            if (!categories.get(i).selected) {
                return false;
            }
        }
        return true;
    }


    /**
     * Marks every loaded row, redraws all rows, and reports the new count, which equals
     * categories.size().
     */
    public void selectAll() {
        for (int i = 0; i < categories.size(); i++) {
            categories.get(i).selected = true;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (listener != null) {
            listener.onSelectionCountChanged(this, getSelectedCount());
        }
    }

    /**
     * Selection can start only when nothing is selected yet and the page is not in sort mode.
     */
    public boolean canSelect() {
        return !hasSelection() && !sorting;
    }

    public boolean hasSelection() {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).selected) {
                return true;
            }
        }
        return false;
    }

    public boolean isSingleSelected() {
        return getSelectedCount() == 1;
    }

    /**
     * canDelete and canMove share the same rule: at least one selected row.
     */
    public boolean canDelete() {
        return getSelectedCount() > 0;
    }

    public boolean canMove() {
        return getSelectedCount() > 0;
    }


    /**
     * The same dialog field serves create and rename, so opening one dismisses the other.
     */
    public void showCreateDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }

        inputDialog = new EditDialog(getActivity(), true);
        inputDialog.setTitle(getCreateTitle());
        // Names are capped at 32 characters by the input filter; longer input is cut while typing.
        inputDialog.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(32)
        });
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before validation, so an empty name closes it and only
                // shows a toast.
                inputDialog.dismiss();
                String name = inputDialog.getText();
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.category_create_not_null);
                    return;
                }
                // createCategory returns null only when a visible category with the same name
                // already exists; reviving a hidden one counts as success.
                Category2 newCate = createCategory(getCategoryType(), getParentId(), name);
                if (newCate != null) {
                    showToast(getString(R.string.category_created));
                    // The list has not been reloaded yet, so categories.size() is the index of the
                    // footer row.
                    recyclerView.scrollToPosition(categories.size());
                    if (listener != null) {
                        listener.onCreated(true);
                    }
                    reloadActivity();
                } else {
                    showToast(getString(R.string.category_name_duplicate, name));
                    if (listener != null) {
                        listener.onCreated(false);
                    }
                }
            }
        });
        inputDialog.show();
    }

    /**
     * Uses the first selected entry in list order; with several rows selected, the others are
     * ignored.
     */
    public void showRenameDialog() {
        List<Category2> selectedCategories = getSelectedCategories();
        if (selectedCategories == null || selectedCategories.isEmpty()) {
            return;
        }

        final Category2 category = selectedCategories.get(0);
        if (inputDialog != null) {
            inputDialog.dismiss();
        }

        inputDialog = new EditDialog(getActivity(), true);
        inputDialog.setTitle(R.string.com_rename);
        inputDialog.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(32)
        });
        ViewUtils.setTextAndSelectEnd(inputDialog.getEditText(), category.name);
        // The category is stored on the dialog and read back in the click handler, which then
        // passes that object to renameCategory.
        inputDialog.setTag(category);
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
                String name = inputDialog.getText();
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.category_create_not_null);
                    return;
                }

                Category2 category = (Category2) inputDialog.getTag();
                renameCategory(category, name);
            }
        });
        inputDialog.show();


    }

    /**
     * The selected count in the message is read when the dialog is built, not when the button is
     * pressed.
     */
    public void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(getActivity());
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(R.string.category_delete_dialog_title);
        deleteDialog.setMessage(getString(R.string.category_delete_dialog_hint, getSelectedCount()));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteSelected();
            }
        });
        deleteDialog.show();
    }

    /**
     * Hands the selected rows to CategoryDao.hideCategories and does not touch the local list. The
     * listener sees (false, false) for an empty selection and (true, true) otherwise.
     */
    private void deleteSelected() {
        List<Category2> selectedCategories = getSelectedCategories();
        if (selectedCategories == null || selectedCategories.isEmpty()) {
            if (listener != null) {
                listener.onDeleted(false, false);
            }
            return;
        }

        CategoryDao.hideCategories(getDatabase(), selectedCategories);
        if (listener != null) {
            listener.onDeleted(true, true);
        }
        reloadActivity();
    }

    /**
     * Checks for a name clash in the same scope as renameCategory. A new category gets a fresh id
     * from CategoryDao and an order number one past the current maximum in its scope, so it sorts
     * last.
     */
    public Category2 createCategory(TransactionType type, long parentId, String name) {
        Category2 categoryWithDup;
        if (parentId > 0) {
            categoryWithDup = CategoryDao.findByTypeParentName(getDatabase(), type, parentId, name);
        } else {
            categoryWithDup = CategoryDao.findByTypeAndName(getDatabase(), type, name);
        }
        if (categoryWithDup == null) {
            int nextOrderNumber = 0;
            if (parentId > 0) {
                nextOrderNumber = CategoryDao.maxChildOrder(getDatabase(), parentId);
            } else {
                nextOrderNumber = CategoryDao.maxTopLevelOrder(getDatabase());
            }
            // Example: if the highest sibling order number is 5, the new category gets 6.
            nextOrderNumber++;
            Category2 category = new Category2(
                    CategoryDao.generateUniqueId(getDatabase()),
                    name,
                    type,
                    nextOrderNumber, parentId);
            CategoryDao.insert(getDatabase(), category);
            return category;
        }
        // A hidden category with this name is made visible again instead of creating a new one
        if (categoryWithDup.visibility.equals(Visibility.INVISIBLE)) {
            // The revived row keeps its id, order number and parent; only visibility and
            // updateTime change.
            categoryWithDup.visibility = Visibility.VISIBLE;
            categoryWithDup.updateTime = (int) (System.currentTimeMillis() / 1000);
            CategoryDao.update(getDatabase(), categoryWithDup);
            return categoryWithDup;
        }
        return null;
    }

    public void setListener(CategoryListener listener) {
        this.listener = listener;
    }

    /**
     * Page types 1 to 3 map to fixed types. Page 4 takes the type from parentCategory, so that
     * field must be set for child pages.
     */
    public TransactionType getCategoryType() {
        if (pageType == 1) {
            return TransactionType.EXPENSE;
        }
        if (pageType == 2) {
            return TransactionType.INCOME;
        }
        if (pageType == 3) {
            return TransactionType.TRANSFER;
        }
        if (pageType == 4) {
            return parentCategory.type;
        }
        throw new IllegalStateException("unknown pageType:" + pageType);
    }

    /**
     * Expects initData to have run, since adapter is used without a null check. The snapshot is
     * cleared on every call and retaken only when entering sort mode, so leaving sort mode drops
     * it.
     */
    public void setSorting(boolean sorting) {
        this.sorting = sorting;
        adapter.notifyDataSetChanged();

        savedOrders.clear();
        if (this.sorting) {
            saveOrderSnapshot();
        }
    }

    /**
     * Reports (false, false) when fewer than two rows exist or nothing moved; otherwise writes
     * every row back and reports (true, true).
     */
    public void saveOrder() {
        if (categories == null || categories.size() < 2) {
            if (listener != null) {
                listener.onSaved(false, false);
            }
            return;
        }

        if (!isOrderChanged()) {
            if (listener != null) {
                listener.onSaved(false, false);
            }
            return;
        }

        // The whole list is written, including rows whose order number did not change.
        CategoryDao.updateAll(getDatabase(), categories);
        if (listener != null) {
            listener.onSaved(true, true);
        }
        reloadActivity();
    }

    /**
     * Records each row's current order number under its id. An empty list leaves the map
     * untouched.
     */
    private void saveOrderSnapshot() {
        if (categories == null || categories.isEmpty()) {
            return;
        }
        savedOrders.clear();
        for (int i = 0; i < categories.size(); i++) {
            Category2 category = categories.get(i);
            savedOrders.put(category.categoryId, category.orderNumber);
        }
    }

    /**
     * Example: the snapshot holds A=1, B=2, and after a drag A has 2 and B has 1; the first
     * mismatch returns true. A row with no snapshot entry throws instead of counting as changed.
     */
    private boolean isOrderChanged() {
        if (categories == null || categories.isEmpty()) {
            return false;
        }
        for (int i = 0; i < categories.size(); i++) {
            Category2 category = categories.get(i);
            Integer savedOrder = savedOrders.get(category.categoryId);
            if (savedOrder == null) {
                throw new IllegalStateException("save order number missing:" + category.categoryId);
            }
            if (savedOrder.intValue() != category.orderNumber) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void initViews() {

    }

    /**
     * Updates both the fields and the arguments Bundle when one exists, so a later onCreate
     * restores the new page rather than the old one.
     */
    public void setPageType(int pageType, Category2 pageParent) {
        this.pageType = pageType;
        this.parentCategory = pageParent;
        Bundle args = getArguments();
        if (args != null) {
            args.putInt("pageType", pageType);
            args.putSerializable("parentCategory", pageParent);
        }
    }

    /**
     * Clears all selection flags and leaves sort mode without touching the order snapshot. The
     * listener receives the caller's changed flag unchanged.
     */
    public void exitSelection(boolean changed) {
        clearSelection();
        sorting = false;
        if (listener != null) {
            listener.onSelectionStateChanged(this, changed);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the list views; the second setText overrides the first so the empty message matches
     * the page type. Tapping the empty view opens the create dialog.
     */
    @Override
    public void initData() {
        recyclerView = (RecyclerView) findRootView(R.id.category_lv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = (TextView) findRootView(R.id.empty_tv);
        emptyView.setText(R.string.category_no_categories);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateDialog();
            }
        });
        emptyView.setText(pageType == 4 ? R.string.category_no_children : R.string.category_no_categories);
        adapter = new CategoryAdapter();
        recyclerView.setAdapter(adapter);
        ItemTouchHelper.Callback callback = new CategoryTouchCallback();
        // The helper is kept in a field because the reorder icon's touch listener starts drags
        // through it.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Reloads from the database, then switches between the empty view and the list based on
     * whether any rows were loaded.
     */
    @Override
    protected void onContentReady() {
        loadCategories();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyView != null && recyclerView != null) {
            if (categories.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.category_list_fragment;
    }

    /**
     * The list is cleared first, so a failed or empty query leaves the page empty rather than
     * keeping old rows. Page 4 with no parent also loads nothing.
     */
    private void loadCategories() {
        categories.clear();
        List<Category2> loadedCategories = null;
        if (pageType == 1) {
            loadedCategories = CategoryDao.listByType(getDatabase(), TransactionType.EXPENSE, false);
        } else if (pageType == 2) {
            loadedCategories = CategoryDao.listByType(getDatabase(), TransactionType.INCOME, false);
        } else if (pageType == 3) {
            loadedCategories = CategoryDao.listByType(getDatabase(), TransactionType.TRANSFER, false);
        } else if (pageType == 4) {
            if (parentCategory != null) {
                loadedCategories = CategoryDao.listVisibleChildren(getDatabase(), parentCategory.categoryId);
            }
        } else {
            throw new IllegalStateException("unknown pageType:" + pageType);
        }
        if (loadedCategories == null || loadedCategories.isEmpty()) {
            return;
        }
        categories.addAll(loadedCategories);
    }

    /**
     * Restores pageType and parentCategory from the arguments written by newInstance or
     * setPageType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            pageType = args.getInt("pageType");
            parentCategory = (Category2) args.getSerializable("parentCategory");
        }
    }

    /**
     * Dismisses and drops any open dialog so none stays attached to a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (mergeDialog != null) {
            mergeDialog.dismiss();
            mergeDialog = null;
        }
    }

    private String getCreateTitle() {
        if (pageType == 1) {
            return getString(R.string.category_create_expense);
        }
        if (pageType == 2) {
            return getString(R.string.category_create_income);
        }
        if (pageType == 3) {
            return getString(R.string.category_create_transfer);
        }
        if (pageType == 4) {
            return getString(R.string.category_create_child);
        }
        throw new IllegalStateException("unknown pageType:" + pageType);
    }

    /**
     * Returns -1 for top-level pages. createCategory treats any value of zero or less as
     * top-level.
     */
    private long getParentId() {
        if (pageType == 4 && parentCategory != null) {
            return parentCategory.categoryId;
        }
        return -1;
    }

    /**
     * Assumes the host activity is a BaseActivity; the cast fails otherwise.
     */
    private boolean isChildCountShown() {
        return ((BaseActivity) getActivity()).getAccountManager().isUseSecondaryCategory();
    }

    public Category2 getParentCategory() {
        return parentCategory;
    }

    public int getPageType() {
        return pageType;
    }

    public boolean isSorting() {
        return sorting;
    }

    /**
     * Counts flagged rows with a full scan on every call; the can* and is* checks above all depend
     * on it.
     */
    public int getSelectedCount() {
        int i = 0;
        for (int j = 0; j < categories.size(); j++) {
            if (categories.get(j).selected) {
                i++;
            }
        }
        return i;
    }

    /**
     * Always returns a new list, empty when nothing is selected, in the same order as categories.
     */
    public ArrayList<Category2> getSelectedCategories() {
        ArrayList<Category2> selectedCategories = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            Category2 category = categories.get(i);
            if (category.selected) {
                selectedCategories.add(category);
            }
        }
        return selectedCategories;
    }

    /**
     * Besides resetting flags, this redraws the rows and reports a count, which is zero after the
     * loop.
     */
    public void clearSelection() {
        for (int i = 0; i < categories.size(); i++) {
            categories.get(i).selected = false;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (listener != null) {
            listener.onSelectionCountChanged(this, getSelectedCount());
        }
    }

    /**
     * In onSaved, onDeleted and onMerged the first flag says whether the database changed and the
     * second whether the action finished. The fragment always passes them as (true, true) or
     * (false, false).
     */
    public interface CategoryListener {
        void onCategoryClick(Category2 category);

        void onSelectionCountChanged(CategoryListFragment categoryFragment, int selectionCount);

        void onSelectionStateChanged(CategoryListFragment categoryFragment, boolean changed);

        void onCreated(boolean created);

        void onSaved(boolean moved, boolean finished);

        void onDeleted(boolean deleted, boolean finished);

        void onMerged(boolean merged, boolean finished);
    }

    /**
     * Both automatic long-press drag and swipe are off, so drags start only from the reorder
     * icon's touch listener.
     */
    private class CategoryTouchCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows move only vertically; swiping is disabled with zero flags.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Moves between a category row and the footer are refused, so the footer always stays
            // last.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            // Example: A(1), B(2), C(3) dragged from 0 to 2 becomes B(1), A(2) after the first
            // step and B(1), C(2), A(3) after the second.
            int fromPos = source.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            // Order numbers are swapped step by step so each item keeps the order number of its new slot
            if (fromPos < toPos) {
                for (int i = fromPos; i < toPos; i++) {
                    Category2 from = categories.get(i);
                    Category2 to = categories.get(i + 1);

                    int order = from.orderNumber;
                    from.orderNumber = to.orderNumber;
                    to.orderNumber = order;
                    Collections.swap(categories, i, i + 1);
                }
            } else if (fromPos > toPos) {
                for (int i = fromPos; i > toPos; i--) {
                    Category2 from = categories.get(i);
                    Category2 to = categories.get(i - 1);

                    int order = from.orderNumber;
                    from.orderNumber = to.orderNumber;
                    to.orderNumber = order;
                    Collections.swap(categories, i, i - 1);
                }
            }
            // Each step exchanges the adjacent list entries together with their order numbers, so
            // the list matches the displayed move.
            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // One extra position for the hint footer after the last category.
            return categories.size() + 1;
        }

        // The last row is the hint footer
        @Override
        public int getItemViewType(int position) {
            // Type 1 is the footer and type 0 a category row; onCreateViewHolder relies on these
            // two values.
            if (position + 1 == getItemCount()) {
                return 1;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The footer text follows the sorting flag and is refreshed whenever the data set is
            // re-notified.
            if (holder instanceof HintViewHolder) {
                HintViewHolder hintViewHolder = (HintViewHolder) holder;
                if (sorting) {
                    hintViewHolder.hintText.setText(R.string.category_sort_hint);
                } else {
                    hintViewHolder.hintText.setText(R.string.category_select_hint);
                }
                return;
            }
            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                final Category2 category = categories.get(position);

                // A top-level category shows its rank in brackets only when the account uses
                // secondary categories.
                if (category.parentId <= 0 && isChildCountShown()) {
                    categoryViewHolder.titleText.setText(category.name + "(" + category.rank + ")");
                } else {
                    categoryViewHolder.titleText.setText(category.name);
                }
                // category.level is passed as the argument of the transaction count string.
                categoryViewHolder.contentText.setText(getString(R.string.app_transactions_count, category.level));

                categoryViewHolder.reorderIcon.setColorFilter(Color.parseColor("#FFA1A1A1"));
                // Returning false lets the touch event continue to other handlers after the drag
                // starts.
                categoryViewHolder.reorderIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            // The drag starts on finger down over the handle, which is visible
                            // only in sort mode.
                            touchHelper.startDrag(holder);
                        }
                        return false;
                    }
                });
                if (sorting) {
                    categoryViewHolder.reorderIcon.setVisibility(View.VISIBLE);
                } else {
                    categoryViewHolder.reorderIcon.setVisibility(View.GONE);
                }
                categoryViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sorting) {
                            return;
                        }
                        // Once any row is selected, a tap toggles selection instead of opening the
                        // category.
                        if (hasSelection()) {
                            category.selected = !category.selected;
                            adapter.notifyDataSetChanged();
                            if (listener != null) {
                                listener.onSelectionCountChanged(CategoryListFragment.this, getSelectedCount());
                            }
                            return;
                        }

                        if (listener != null) {
                            listener.onCategoryClick(category);
                        }
                    }
                });
                categoryViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (sorting) {
                            return false;
                        }

                        // A long press toggles this row's flag, which is how selection mode starts
                        // when nothing is selected.
                        category.selected = !category.selected;
                        adapter.notifyDataSetChanged();
                        if (listener != null) {
                            listener.onSelectionCountChanged(CategoryListFragment.this, getSelectedCount());
                        }
                        return true;
                    }
                });
                // A selected row uses its own icon with no tint; otherwise the folder icon is
                // tinted darker for children and lighter for top-level rows.
                if (category.selected) {
                    categoryViewHolder.folderIcon.clearColorFilter();
                    categoryViewHolder.folderIcon.setImageResource(R.drawable.ic_file_selected);
                } else {
                    categoryViewHolder.folderIcon.setImageResource(R.drawable.ic_folder_white_48dp);
                    if (category.parentId > 0) {
                        categoryViewHolder.folderIcon.setColorFilter(getResources().getColor(R.color.skin_folder_dark));
                    } else {
                        categoryViewHolder.folderIcon.setColorFilter(getResources().getColor(R.color.skin_folder_light));
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 gets a category row and 1 the footer, matching getItemViewType.
            if (viewType == 0) {
                // Inflated with a null parent, so the item layout's own layout params are not
                // applied.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.category_list_item, null);
                return new CategoryViewHolder(view);
            }
            if (viewType == 1) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.category_list_footer, null);
                return new HintViewHolder(view);
            }
            // Reached only for a view type other than 0 or 1, which getItemViewType never returns.
            return null;
        }
    }

    /**
     * Holds the views of one category row, looked up once when the holder is created.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public ImageView folderIcon;
        public ImageView reorderIcon;

        public TextView titleText;
        public TextView contentText;

        public CategoryViewHolder(View v) {
            super(v);
            rootView = v;

            folderIcon = (ImageView) v.findViewById(R.id.folder_iv);
            titleText = (TextView) v.findViewById(R.id.title_tv);
            contentText = (TextView) v.findViewById(R.id.content_tv);
            reorderIcon = (ImageView) v.findViewById(R.id.reorder_iv);
        }
    }

    /**
     * Holds the single text view of the footer row.
     */
    private class HintViewHolder extends RecyclerView.ViewHolder {
        public TextView hintText;

        public HintViewHolder(View v) {
            super(v);
            hintText = (TextView) v.findViewById(R.id.hint_tv);
        }
    }
}
