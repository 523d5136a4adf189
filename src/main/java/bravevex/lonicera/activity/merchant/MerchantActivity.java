/*
 * Shows the active merchants in a list and lets the user select rows, then add, rename, merge or
 * delete merchants in the main database. onDataRefreshed reloads the merchants list from
 * MerchantDao, and refresh redraws the adapter and switches the title bar between normal mode and
 * selection mode. Selection is stored only in each item's checked flag, so every selection query
 * scans that same list. Each write is followed by refreshData(true). Dialogs are kept in fields,
 * so opening one dismisses the earlier one of the same kind.
 */
package bravevex.lonicera.activity.merchant;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.MerchantDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.MerchantItem;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util2.StringUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;

/**
 * 商家管理
 */
public class MerchantActivity extends TitleActivity {
    /**
     * Backs the adapter and holds the selection state. It starts empty, so the title first reads
     * "(0)". onDataRefreshed clears and refills it.
     */
    private List<MerchantItem> merchants = new ArrayList<>();

    /**
     * Shown in place of the list when there are no merchants. Tapping it opens the add dialog.
     */
    private TextView emptyView;
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Shared by the add and rename dialogs, so opening either one dismisses whichever is currently
     * open.
     */
    private EditDialog inputDialog;
    private ConfirmDialog mergeDialog;
    private ConfirmDialog deleteDialog;
    /**
     * Title actions that only appear in selection mode. initViews hides them and refresh shows
     * them again.
     */
    private ImageView renameButton;
    private ImageView deleteButton;

    private FloatingActionButton fab;
    /**
     * Static, so every fab show and hide animation reuses one interpolator.
     */
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, which looks up views by id.
        setContentView(R.layout.merchant);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Dismissing each dialog here means none stays attached to a destroyed activity. Setting
        // the fields to null stops later code from reusing them.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
        if (mergeDialog != null) {
            mergeDialog.dismiss();
            mergeDialog = null;
        }
    }

    /**
     * 合并商家
     *
     * @param source 需要合并的商家
     * @param target 被合并的商家
     */
    private void mergeMerchants(MerchantItem source, MerchantItem target) {
        // Deleting the source and moving its transactions are one database transaction. If either
        // call throws, endTransaction runs without setTransactionSuccessful and both changes roll
        // back.
        getMainDatabase().beginTransaction();
        try {
            MerchantDao.delete(getMainDatabase(), source.id);
            // The id that is kept goes first and the removed id second, the same order
            // renameSelected uses.
            TransactionDao.updateMerchant(getMainDatabase(), target.id, source.id);
            getMainDatabase().setTransactionSuccessful();
        } finally {
            getMainDatabase().endTransaction();
        }

        refreshData(true);
    }

    private void initViews() {
        // Runs before any data has loaded, so the count shows 0 until refresh rewrites the title.
        setTitleText(getString(R.string.app_merchant) + " (" + merchants.size() + ")");
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setSlideMenu(false);
        addMenuLabel(getString(R.string.app_settings));

        emptyView = (TextView) findViewById(R.id.empty_tv);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });

        renameButton = addActionButton(R.drawable.ic_action_edit, R.drawable.skin_title_mask_background_transparent_selector,
                null, getString(R.string.com_rename));
        deleteButton = addActionButton(R.drawable.ic_action_trash, R.drawable.skin_title_mask_background_transparent_selector,
                null, getString(R.string.com_delete));

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRenameDialog();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });

        // Starts in normal mode. refresh makes these buttons visible once items are checked.
        renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        listView = (ListView) findViewById(R.id.lv);
        // The footer is inflated without a parent. addFooterView is called before setAdapter,
        // which older ListView versions require.
        View footView = LayoutInflater.from(this).inflate(R.layout.merchant_list_footer, null);
        listView.addFooterView(footView);
        adapter = new MerchantAdapter();
        listView.setAdapter(adapter);
    }


    /**
     * When the list is empty, the adapter is not notified because the ListView is hidden.
     */
    private void refresh() {
        if (merchants.size() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // With 3 merchants checked, the title reads "3", rename is hidden, delete is shown and the
        // fab hides. With 0 checked, the title goes back to the name plus the total count and the
        // fab shows.
        int selectedCount = getSelectedCount();
        if (selectedCount > 0) {
            setTitleText(String.valueOf(getSelectedCount()));
            setTitleBackgroundColor(getResources().getColor(R.color.skin_title_mask));
            setActionBackground(R.drawable.skin_title_mask_background_transparent_selector);

            // Rename is offered only for exactly one selected merchant, because renameSelected
            // acts on the first selected item.
            if (selectedCount == 1) {
                renameButton.setVisibility(View.VISIBLE);
            } else {
                renameButton.setVisibility(View.GONE);
            }

            deleteButton.setVisibility(View.VISIBLE);
            hideFab();
        } else {
            setTitleText(getString(R.string.app_merchant) + " (" + merchants.size() + ")");
            setTitleBackgroundColor(getResources().getColor(R.color.skin_title_background));
            setActionBackground(R.drawable.skin_title_background_transparent_selector);

            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            showFab();
        }

        // Runs on every refresh, so the menu always matches the current selection.
        updateTitleActions();
    }

    private void updateTitleActions() {
        // Clears the title menu before adding items again, so repeated refreshes don't pile up
        // duplicate entries.
        dismissTitleMenu();
        if (hasMerchants()) {
            addMenuItem(getString(R.string.com_select_all), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Works as a toggle: if every row is already checked the selection is cleared,
                    // otherwise every row is checked. The item is only added when the list is
                    // non-empty.
                    if (hasSelectionAll()) {
                        clearSelection();
                    } else {
                        selectAll();
                    }
                    refresh();
                }
            });
        }
        // Sync is offered only when nothing is selected, as canSync is the negation of
        // hasSelection.
        if (canSync()) {
            addMenuItem(getString(R.string.app_sync), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requireLogin();
                }
            });
        }
        setMoreEnabled(true);
    }

    /**
     * 删除选中的商家
     */
    private void deleteSelected() {
        // Returns without writing anything when nothing is selected.
        List<MerchantItem> selectedMerchants = getSelectedMerchants();
        if (selectedMerchants == null || selectedMerchants.isEmpty()) {
            return;
        }

        for (int i = 0; i < selectedMerchants.size(); i++) {
            MerchantItem item = selectedMerchants.get(i);
            // Each merchant goes through markDeleted rather than MerchantDao.delete. The list is
            // refreshed by the caller in showDeleteDialog, not here.
            MerchantDao.markDeleted(getMainDatabase(), item.id);
        }
    }

    /**
     * @param source 需要合并的商家
     * @param target 被合并的商家
     */
    private void showMergeDialog(final MerchantItem source, final MerchantItem target) {
        if (mergeDialog != null) {
            mergeDialog.dismiss();
        }
        mergeDialog = new ConfirmDialog(this);
        mergeDialog.setCancelable(true);
        mergeDialog.setCanceledOnTouchOutside(true);
        mergeDialog.setTitle(R.string.merchant_merge_dialog_title);
        // The format string gets three arguments in the order target, source, target, each wrapped
        // in bold HTML before Html.fromHtml renders it.
        mergeDialog.setMessage(Html.fromHtml(getString(R.string.merchant_merge_dialog_hint,
                StringUtils.toBoldHtml(target.name), StringUtils.toBoldHtml(source.name), StringUtils.toBoldHtml(target.name))));
        mergeDialog.setDoneButton(R.string.com_merge, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, because mergeMerchants ends by reloading the data.
                mergeDialog.dismiss();
                mergeMerchants(source, target);
            }
        });
        mergeDialog.show();
    }


    /**
     * 添加商家
     *
     * @param merchantName 商家名称
     * @return 操作成功返回true，否则返回false
     */
    private boolean addMerchant(String merchantName) {
        // Handles three cases by looking up the name. With no row, it inserts a new merchant with
        // a fresh id. With a hidden row, it un-hides it and keeps its id, so adding "Cafe" when a
        // hidden "Cafe" exists restores it. With a visible row, it returns false.
        SQLiteDatabase db = getMainDatabase();
        MerchantItem merchantItem = MerchantDao.getByName(db, merchantName);
        if (merchantItem == null) {
            //插入新商家
            merchantItem = new MerchantItem(MerchantDao.newId(db), merchantName);
            MerchantDao.insert(db, merchantItem);
            return true;
        } else if (merchantItem.hidden) {
            //恢复旧商家
            merchantItem.hidden = false;
            MerchantDao.update(db, merchantItem);
            return true;
        } else {
            //商家已经存在
            return false;
        }
    }

    /**
     * 对选中的商家进行重命名
     *
     * @param newName 新名称
     */
    private void renameSelected(String newName) {
        SQLiteDatabase db = getMainDatabase();
        // Assumes at least one merchant is checked: get(0) throws on an empty list. The rename
        // dialog's handler checks hasSelection before calling this. The first item is taken in
        // list order.
        MerchantItem selectedMerchant = getSelectedMerchants().get(0);
        // An unchanged name (compared with equals) returns early with no write and no refresh.
        if (newName.equals(selectedMerchant.name)) {
            return;
        }

        MerchantItem existsMerchant = MerchantDao.getByName(db, newName);
        if (existsMerchant != null) {
            // A visible merchant with the same name leads to the merge dialog. If confirmed, the
            // selected merchant becomes the source and is deleted, so the rename never happens.
            if (!existsMerchant.hidden) {
                //目标合并商家，提示用户进行合并操作
                showMergeDialog(selectedMerchant, existsMerchant);
                return;
            } else {
                //与已删除的商家重名，清除原来的商家
                MerchantDao.delete(getMainDatabase(), existsMerchant.id);
                TransactionDao.updateMerchant(getMainDatabase(), selectedMerchant.id, existsMerchant.id);
            }
        }

        selectedMerchant.name = newName;
        // updateTime is stamped here. The insert path in addMerchant does not set it.
        selectedMerchant.updateTime = System.currentTimeMillis();
        MerchantDao.update(db, selectedMerchant);

        //刷新
        refreshData(true);
    }


    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        merchants.clear();
        List<MerchantItem> data = MerchantDao.getActiveByTransactionCount(getMainDatabase());
        // A null or empty result leaves the list empty, so refresh shows the empty view.
        if (data != null && !data.isEmpty()) {
            merchants.addAll(data);
        }
        refresh();
    }

    /**
     * Reads merchants directly, so any change to that list must be followed by
     * notifyDataSetChanged or refresh. The position doubles as the item id.
     */
    private class MerchantAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return merchants.size();
        }

        @Override
        public Object getItem(int position) {
            return merchants.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so the listeners below are set again on every bind to capture
            // the current item.
            if (convertView == null) {
                convertView = LayoutInflater.from(MerchantActivity.this).inflate(R.layout.merchant_list_item, null);
            }
            ImageView iconIV = (ImageView) convertView.findViewById(R.id.icon_iv);
            TextView titleTV = (TextView) convertView.findViewById(R.id.title_tv);
            TextView contentTV = (TextView) convertView.findViewById(R.id.content_tv);

            final MerchantItem item = merchants.get(position);
            titleTV.setText(item.name);
            // item.sortIndex is the number formatted into the transactions-count text.
            contentTV.setText(getString(R.string.app_transactions_count, item.sortIndex));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap depends on the mode: in selection mode it toggles the row, otherwise
                    // it opens that merchant's transactions.
                    if (hasSelection()) {
                        //当前存在选中的商家，则继续选择/不选择
                        item.checked = !item.checked;
                        refresh();
                    } else {
                        //当前没有选中的商家，则打开商家的交易记录
                        TransactionFilter filter = new TransactionFilter();
                        filter.label = item.name;
                        filter.merchantId = item.id;
                        ActivityNavigator.openTransactions(MerchantActivity.this, filter);
                    }
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press always toggles the row, which is how selection mode is entered
                    // from normal mode.
                    item.checked = !item.checked;
                    refresh();
                    return true;
                }
            });

            // Both branches set the image, so a recycled view never keeps the icon or tint of its
            // earlier item.
            if (item.checked) {
                iconIV.clearColorFilter();
                iconIV.setImageResource(R.drawable.ic_file_selected);
            } else {
                iconIV.setImageResource(R.drawable.ic_shop_grey600_48dp);
                iconIV.setColorFilter(getResources().getColor(R.color.skin_folder_light));
            }

            return convertView;
        }
    }

    /**
     * Counts the checked items in one pass over merchants. refresh and the delete dialog use it.
     */
    public int getSelectedCount() {
        int selectedCount = 0;
        for (int i = 0; i < merchants.size(); i++) {
            MerchantItem merchantItem = merchants.get(i);
            if (merchantItem.checked) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    /**
     * Returns a new list in display order. It is never null, only empty.
     */
    public List<MerchantItem> getSelectedMerchants() {
        List<MerchantItem> selectedMerchants = new ArrayList<MerchantItem>();
        for (int i = 0; i < merchants.size(); i++) {
            MerchantItem merchantItem = merchants.get(i);
            if (merchantItem.checked) {
                selectedMerchants.add(merchantItem);
            }
        }
        return selectedMerchants;
    }

    public void clearSelection() {
        for (int i = 0; i < merchants.size(); i++) {
            merchants.get(i).checked = false;
        }
        // The adapter is null only before initViews has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true for an empty list, because no item fails the check. The select-all menu item
     * only exists when there are merchants.
     */
    public boolean hasSelectionAll() {
        for (int i = 0; i < merchants.size(); i++) {
            if (!merchants.get(i).checked) {
                return false;
            }
        }
        return true;
    }

    public void selectAll() {
        for (int i = 0; i < merchants.size(); i++) {
            merchants.get(i).checked = true;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean canSync() {
        return !hasSelection();
    }

    public boolean hasMerchants() {
        return merchants.size() > 0;
    }

    /**
     * Stops at the first checked item. Taps, back presses and sync all use this to tell the two
     * modes apart.
     */
    public boolean hasSelection() {
        for (int i = 0; i < merchants.size(); i++) {
            MerchantItem merchantItem = merchants.get(i);
            if (merchantItem.checked) {
                return true;
            }
        }
        return false;
    }


    public void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(R.string.merchant_delete_dialog_title);
        // The count of selected merchants is formatted into the confirmation text.
        deleteDialog.setMessage(getString(R.string.merchant_delete_dialog_hint, getSelectedCount()));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                // The data is refreshed after the deletes, so the list reloads without the removed
                // merchants.
                deleteSelected();
                showToast(R.string.com_deleted);
                refreshData(true);
            }
        });
        deleteDialog.show();
    }

    public void showRenameDialog() {
        List<MerchantItem> merchantItems = getSelectedMerchants();
        // Does nothing if no merchant is selected. Otherwise it pre-fills the name of the first
        // selected merchant, with the cursor at the end.
        if (merchantItems == null || merchantItems.isEmpty()) {
            return;
        }
        final MerchantItem merchantItem = merchantItems.get(0);

        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.com_rename);
        // Names are capped at 64 characters, in both the add and rename dialogs.
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        ViewUtils.setTextAndSelectEnd(inputDialog.getEditText(), merchantItem.name);
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();

                // Trimmed here, so input made of only spaces counts as empty.
                String inputText = inputDialog.getText().toString().trim();
                if (TextUtils.isEmpty(inputText)) {
                    showToast(R.string.merchant_name_hint);
                    return;
                }
                // Checked again on confirm because renameSelected calls get(0) on the selection.
                if (!hasSelection()) {
                    showToast(R.string.merchant_no_selected);
                    return;
                }

                renameSelected(inputText);
            }
        });
        inputDialog.show();
    }

    public void showAddDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.merchant_add);
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();

                // Unlike rename, the text is passed to addMerchant as typed, without trim.
                String inputText = inputDialog.getText();
                if (TextUtils.isEmpty(inputText)) {
                    showToast(R.string.merchant_name_hint);
                    return;
                }

                // A false result means a visible merchant already has this name, so only a message
                // is shown.
                if (addMerchant(inputText)) {
                    showToast(getString(R.string.merchant_add_success));
                    refreshData(true);
                } else {
                    showToast(getString(R.string.merchant_name_exists));
                }
            }
        });
        inputDialog.show();
    }

    public void showFab() {
        // The clickable flag marks the intended state. hideFab clears it at once while its
        // fade-out is still running, so calling showFab mid-hide is not skipped and takes over.
        if (fab == null || (fab.getVisibility() == View.VISIBLE && fab.isClickable())) {
            return;
        }

        fab.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_in);
        animation.setDuration(200);
        // Keeps the fab in the animation's end state after it finishes.
        animation.setFillAfter(true);
        animation.setInterpolator(interpolator);
        fab.startAnimation(animation);
        fab.setClickable(true);
    }

    public void hideFab() {
        // Returns only when the fab is already gone. A fab that is visible or still fading in is
        // animated out.
        if (fab == null || fab.getVisibility() == View.GONE) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_out);
        animation.setInterpolator(interpolator);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If showFab ran during the fade-out, clickable is true again and the fab stays
                // visible.
                if (!fab.isClickable()) {
                    fab.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fab.startAnimation(animation);
        // Cleared right away so taps during the fade-out do nothing, and so onAnimationEnd can
        // tell whether a show came in during the animation.
        fab.setClickable(false);
    }

    @Override
    public void onBackPressed() {
        // While rows are selected, Back only clears the selection and redraws. A second Back
        // leaves the screen.
        if (hasSelection()) {
            clearSelection();
            refresh();
            return;
        }
        super.onBackPressed();
    }
}
