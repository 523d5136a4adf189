/*
 * Lets the user pick where the previously selected categories of one transaction type should move:
 * to the top level, or under another top-level category shown in a list. The type, the moved list
 * and an optional current parent come from the launching intent or from saved state. Tapping a
 * target starts CheckTask, which counts visible same-name categories at the destination. If it
 * finds any, a dialog asks whether to merge or skip them. MoveTask then rewrites parent and order
 * inside one database transaction, reports how many moved, refreshes data and closes the page.
 */
package bravevex.lonicera.activity.category;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 账单分类移动页面
 */
public class CategoryMoveActivity extends TitleActivity {

    private TransactionType type;
    /**
     * These objects are changed in place by MoveTask (parentId, orderNumber), since the same list
     * reference is passed to both tasks.
     */
    private ArrayList<Category2> movedCategories;
    /**
     * Null means the moved categories currently sit at the top level; non-null enables the
     * move-to-top-level header row.
     */
    private Category2 parentCategory;
    private List<Category2> listItems = new ArrayList<Category2>();
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Kept so a new dialog can replace an open one and so onDestroy can dismiss it rather than
     * leave a window attached to a finished activity.
     */
    private ConfirmDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_move);
        restoreArguments(savedInstanceState);
        // Without a type or at least one category there is nothing to move, so the page only shows
        // a hint and closes.
        if (type == null || movedCategories == null || movedCategories.isEmpty()) {
            showToast(R.string.category_move_unselect_hint);
            finish();
            return;
        }
        initViews();
        loadCategories();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only when both required values exist; restoreArguments then falls back to the
        // intent for anything missing.
        if (type != null && movedCategories != null) {
            outState.putSerializable("type", type);
            outState.putSerializable("moved", movedCategories);
            outState.putSerializable("parent", parentCategory);
        }
    }

    private void restoreArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            type = (TransactionType) savedInstanceState.getSerializable("type");
            movedCategories = (ArrayList<Category2>) savedInstanceState.getSerializable("moved");
            parentCategory = (Category2) savedInstanceState.getSerializable("parent");
        }

        // Saved state wins, but if either required value is absent all three values are re-read
        // from the intent together, so they always come from one source.
        if (type == null || movedCategories == null) {
            type = (TransactionType) getIntent().getSerializableExtra("type");
            movedCategories = (ArrayList<Category2>) getIntent().getSerializableExtra("moved");
            parentCategory = (Category2) getIntent().getSerializableExtra("parent");
        }
    }

    private void initViews() {
        setTitle(R.string.category_move_to);
        setMoreEnabled(false);

        listView = (ListView) findViewById(R.id.lv);
        // The header offers a move back to the top level, which only makes sense when the
        // categories currently have a parent.
        if (parentCategory != null) {
            View headerView = LayoutInflater.from(this).inflate(R.layout.category_move_list_header, null);
            ImageView iconIv = (ImageView) headerView.findViewById(R.id.icon_iv);
            iconIv.setColorFilter(getResources().getColor(R.color.skin_folder_light));
            headerView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View view) {
                    moveToRoot();
                }
            });
            listView.addHeaderView(headerView);
        }
        adapter = new MoveListAdapter();
        listView.setAdapter(adapter);
    }

    private void loadCategories() {
        listItems.clear();
        List<Category2> queryCategories = null;
        // At the top level the moved categories themselves are excluded, so a category cannot be
        // moved into itself. Under a parent only that parent is excluded, since it is where they
        // already are.
        if (parentCategory == null) {
            queryCategories = movedCategories;
        } else {
            queryCategories = new ArrayList<Category2>();
            queryCategories.add(parentCategory);
        }
        // Runs on the main thread, unlike the checks and moves, which use AsyncTask.
        List<Category2> cs = CategoryDao.listTopLevelExcluding(getMainDatabase(), type, queryCategories);
        if (cs != null && !cs.isEmpty()) {
            listItems.addAll(cs);
        }
        adapter.notifyDataSetChanged();
    }

    private void showMergeDialog(final ArrayList<Category2> moved, final TransactionType type, final Category2 parent, int conflictCount) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new ConfirmDialog(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(R.string.category_merge_or_skip);
        dialog.setMessage(getString(R.string.category_move_merge_dialog_hint, conflictCount));

        dialog.setCancelButton(R.string.com_skip, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                new MoveTask(moved, type, parent, false).execute();
                CategoryMoveActivity.this.dialog.dismiss();
            }
        });
        dialog.setDoneButton(R.string.com_merge, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                new MoveTask(moved, type, parent, true).execute();
                CategoryMoveActivity.this.dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void moveInto(Category2 category) {
        new CheckTask(movedCategories, type, category).execute();
    }

    private void moveToRoot() {
        new CheckTask(movedCategories, type, null).execute();
    }

    /**
     * 账单分类列表的适配器
     */
    private class MoveListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions; rows do not depend on them because each row's click
            // listener holds its own category.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CategoryMoveActivity.this).inflate(R.layout.category_move_list_item, null);
            }

            ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
            TextView titleTv = (TextView) convertView.findViewById(R.id.title_tv);
            TextView contentTv = (TextView) convertView.findViewById(R.id.content_tv);

            final Category2 category = listItems.get(position);
            iconIv.setColorFilter(getResources().getColor(R.color.skin_folder_light));
            // With secondary categories in use the title gets the rank appended, for example a
            // name of Food with rank 2 shows as Food(2).
            titleTv.setText(!getAccountManager().isUseSecondaryCategory() ? category.name : (category.name + "(" + category.rank + ")"));
            // category.level is what fills the count placeholder in this string.
            contentTv.setText(getString(R.string.app_transactions_count, category.level));

            // The listener is set again on every bind so a recycled row never keeps the category
            // of its earlier position.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View view) {
                    moveInto(category);
                }
            });

            return convertView;
        }
    }

    /**
     * Counts only destination categories with the same name that are VISIBLE. Invisible matches
     * are not reported because MoveTask always merges them without asking.
     */
    private class CheckTask extends AsyncTask<Void, Void, Void> {

        private int conflictCount = 0;
        private ArrayList<Category2> moved;
        private TransactionType type;
        private Category2 parent;

        public CheckTask(ArrayList<Category2> moved, TransactionType type, Category2 parent) {
            this.moved = moved;
            this.type = type;
            this.parent = parent;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // On these early returns conflictCount stays 0, so onPostExecute still starts a
            // MoveTask, which also does nothing and reports a count of zero.
            if (type == null || moved == null || moved.isEmpty()) {
                return null;
            }
            SQLiteDatabase db = getMainDatabase();
            if (db == null) {
                return null;
            }

            for (int i = 0; i < moved.size(); ++i) {
                Category2 category = moved.get(i);
                Category2 categoryInDB = null;
                if (this.parent == null) {
                    categoryInDB = CategoryDao.findTopLevelByName(db, type, category.name);
                } else {
                    categoryInDB = CategoryDao.findByTypeParentName(db, type, this.parent.categoryId, category.name);
                }
                if (categoryInDB == null) {
                    continue;
                }
                if (categoryInDB.visibility == Visibility.VISIBLE) {
                    ++conflictCount;
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissLoadingDialog();
            // Asks the user only when there is at least one conflict; otherwise it moves straight
            // away with merge off, which is harmless because no visible name clash exists.
            if (conflictCount > 0) {
                showMergeDialog(moved, type, parent, conflictCount);
            } else {
                new MoveTask(moved, type, parent, false).execute();
            }
        }
    }

    private class MoveTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<Category2> moved;
        private TransactionType type;
        private Category2 parent;
        private boolean merge;
        private int movedCount = 0;

        public MoveTask(ArrayList<Category2> moved, TransactionType type, Category2 parent, boolean merge) {
            this.moved = moved;
            this.type = type;
            this.parent = parent;
            this.merge = merge;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (type == null || moved == null || moved.isEmpty()) {
                return null;
            }
            SQLiteDatabase db = getMainDatabase();
            if (db == null) {
                return null;
            }
            // All updates and merges commit together; if any DAO call throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the whole move back.
            db.beginTransaction();
            try {
                for (int i = 0; i < moved.size(); ++i) {
                    Category2 category = moved.get(i);

                    if (parent == null) {
                        // -1 marks a top-level category, matching the parentId > 0 test in
                        // mergeCategory.
                        category.parentId = -1L;
                    } else {
                        category.parentId = parent.categoryId;
                    }
                    if (parent != null) {
                        // The new order is placed after the current maximum, offset by the number
                        // already moved in this run. For example, with a maximum of 5 and two
                        // already moved, this category gets 5 + 1 + 2 = 8.
                        category.orderNumber = CategoryDao.maxChildOrder(db, parent.categoryId) + 1 + (movedCount);
                    } else {
                        category.orderNumber = CategoryDao.maxTopLevelOrder(db) + 1 + (movedCount);
                    }

                    Category2 categoryInDB = null;
                    if (parent == null) {
                        categoryInDB = CategoryDao.findTopLevelByName(db, type, category.name);
                    } else {
                        categoryInDB = CategoryDao.findByTypeParentName(db, type, parent.categoryId, category.name);
                    }
                    if (categoryInDB == null) {
                        CategoryDao.update(db, category);
                        ++movedCount;
                        continue;
                    }

                    // A hidden category with the same name is always absorbed, whatever the user
                    // chose, so hidden duplicates never block a move.
                    if (categoryInDB.visibility == Visibility.INVISIBLE) {
                        CategoryDao.update(db, category);
                        mergeCategory(db, categoryInDB, category);
                        ++movedCount;
                        continue;
                    }

                    // When skipping, a category that clashes with a visible one is left where it
                    // was and not counted, so the toast shows only the categories that actually
                    // moved.
                    if (!merge) {
                        continue;
                    }

                    // The moved category is saved before merging, so it is stored before the
                    // existing category is deleted and its transactions are pointed at dest.id.
                    CategoryDao.update(db, category);
                    mergeCategory(db, categoryInDB, category);
                    ++movedCount;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return null;
        }

        private void mergeCategory(SQLiteDatabase db, Category2 source, Category2 dest) {
            // The source is the existing category found at the destination, and dest is the moved
            // one, already saved with its new parent.
            CategoryDao.deleteById(db, source.categoryId);

            //处理账单
            TransactionDao.updateCategory(db, dest.categoryId, source.categoryId);

            // Children are handed over only when neither category has a parent, meaning both are
            // top-level groups that can hold subcategories.
            if (source.parentId > 0 || dest.parentId > 0) {
                return;
            }

            //处理以此分组为父分类的分类
            CategoryDao.reassignChildren(db, dest.categoryId, source.categoryId);
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissLoadingDialog();
            // movedCount counts moved and merged categories, not skipped ones.
            showToast(getString(R.string.category_move_count, movedCount));
            // Refreshes data before finishing, so screens that list categories or transactions
            // pick up the new parents and merged ids.
            refreshAllData();
            finish();
        }
    }
}
