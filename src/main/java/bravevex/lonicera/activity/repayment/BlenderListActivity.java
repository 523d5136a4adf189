/*
 * Lists the blender accounts with their receivable and payable amounts, and lets the user sort,
 * add, rename and hide them. onDataRefreshed reloads the visible rows from BlenderDao into the
 * shared blenders list, reapplies the current sortType, and switches between the list and the
 * empty view. BlenderAdapter reads that same list for every row. Sort menu items re-sort it in
 * memory without touching the database, while the dialogs write through addBlender, renameBlender
 * or hideBlender and then call refreshData(true). Each dialog kind is held in one field, so an
 * earlier one is dismissed before a new one is shown, and onDestroy dismisses whatever is left.
 */
package bravevex.lonicera.activity.repayment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Account2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.BlenderDao;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 代收代付
 */
public class BlenderListActivity extends TitleActivity {
    /**
     * Set once in onCreate from the account book's currency and passed to every amount the adapter
     * formats.
     */
    private String currencySymbol;
    /**
     * Shared by onDataRefreshed, sortBlenders and the adapter; the shown code empties and refills
     * it in place rather than reassigning it, so the adapter always reads the current contents.
     */
    private List<Account2> blenders = new ArrayList<>();
    private BaseAdapter adapter;
    private TextView emptyView;
    private ListView listView;
    /**
     * The three dialog fields let a repeated request dismiss the old dialog first and let
     * onDestroy close whatever is still open.
     */
    private ConfirmDialog deleteDialog;
    private EditDialog inputDialog;
    private ListDialog optionDialog;
    private PopupMenu sortPopup;
    /**
     * NONE has no case in sortBlenders, so it keeps the order getVisibleOrdered returned; a chosen
     * sort stays in force across later reloads.
     */
    private Account2.DebtSort sortType = Account2.DebtSort.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repayment_blender_list);

        initCurrency();
        initView();
    }

    private void initCurrency() {
        AccountBook accountBook = getAccountBook();
        Currency currency = Currencies.getCurrency(getApplicationContext(), accountBook.currencyCode);
        currencySymbol = currency.symbol;
    }

    private void initView() {
        setMoreEnabled(false);
        setTitleText(getString(R.string.app_blender));
        //排序按钮
        ImageView sort = addActionButton(R.drawable.ic_sort_black_24dp, 0, null, getString(R.string.com_sort));
        // Twelve dp of horizontal padding on each side widens the tap area without resizing the
        // icon.
        sort.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        sort.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        sort.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                int margin = DensityUtils.dpToPx(getApplicationContext(), 8);
                sortPopup.show(getTitleView(), (int) (0.45f * (double) getResources().getDisplayMetrics().widthPixels - margin), -getTitleView().getHeight() + margin);
                sortPopup.getPopupWindow().update((int) ((double) getResources().getDisplayMetrics().widthPixels * 0.55f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        // Built after the sort button's listener, which is fine because that listener only reads
        // sortPopup when the button is clicked.
        sortPopup = new PopupMenu(this);
        sortPopup.addItem(getString(R.string.repayment_blender_sort_receivable_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each sort item follows the same three steps: store the order, sort the in-memory
                // list, then notify the adapter so the visible rows redraw without a database
                // reload.
                sortType = Account2.DebtSort.RECEIVABLE_DESC;
                sortBlenders();
                adapter.notifyDataSetChanged();
            }
        });
        sortPopup.addItem(getString(R.string.repayment_blender_sort_receivable_asc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = Account2.DebtSort.RECEIVABLE_ASC;
                sortBlenders();
                adapter.notifyDataSetChanged();
            }
        });
        sortPopup.addItem(getString(R.string.repayment_blender_sort_payable_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = Account2.DebtSort.PAYABLE_DESC;
                sortBlenders();
                adapter.notifyDataSetChanged();
            }
        });
        sortPopup.addItem(getString(R.string.repayment_blender_sort_payable_asc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = Account2.DebtSort.PAYABLE_ASC;
                sortBlenders();
                adapter.notifyDataSetChanged();
            }
        });

        ImageView add = addActionButton(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        add.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        add.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        add.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showAddDialog();
            }
        });

        emptyView = findViewById(R.id.empty_tv);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        listView = findViewById(R.id.lv);
        //列表底部视图
        View footerView = LayoutInflater.from(this).inflate(R.layout.repayment_blender_list_footer, null);
        listView.addFooterView(footerView);
        // Attached while blenders is still empty, so the list shows nothing until onDataRefreshed
        // fills it.
        adapter = new BlenderAdapter();
        listView.setAdapter(adapter);
    }

    private void sortBlenders() {
        // The shown code never sets blenders to null; the empty check just skips sorting when
        // there is nothing to sort.
        if (blenders == null || blenders.isEmpty()) {
            return;
        }

        switch (sortType) {
            case RECEIVABLE_ASC:
                Collections.sort(blenders, new Comparator<Account2>() {
                    @Override
                    public int compare(Account2 o1, Account2 o2) {
                        // Ascending by balance, the receivable figure: balances 5, −3 and 0 come
                        // out as −3, 0, 5. Collections.sort is stable, so equal balances keep
                        // their order from the DAO.
                        return Double.compare(o1.balance, o2.balance);
                    }
                });
                break;
            case RECEIVABLE_DESC:
                Collections.sort(blenders, new Comparator<Account2>() {
                    @Override
                    public int compare(Account2 o1, Account2 o2) {
                        // Double.compare returns −1, 0 or 1 here, so negating it safely reverses
                        // the order.
                        return -Double.compare(o1.balance, o2.balance);
                    }
                });
                break;
            case PAYABLE_ASC:
                Collections.sort(blenders, new Comparator<Account2>() {
                    @Override
                    public int compare(Account2 o1, Account2 o2) {
                        // The payable sorts compare creditLimit, the field the adapter shows in
                        // the payable column.
                        return Double.compare(o1.creditLimit, o2.creditLimit);
                    }
                });
                break;
            case PAYABLE_DESC:
                Collections.sort(blenders, new Comparator<Account2>() {
                    @Override
                    public int compare(Account2 o1, Account2 o2) {
                        return -Double.compare(o1.creditLimit, o2.creditLimit);
                    }
                });
                break;
        }
    }

    /**
     * The adapter is only notified in the non-empty branch; when the list is empty it is hidden
     * and the empty view, which opens the add dialog on click, takes its place.
     */
    private void updateEmptyState() {
        if (blenders.size() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Each held dialog is dismissed and its field cleared so no dialog remains tied to the
        // finished activity.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
        if (optionDialog != null) {
            optionDialog.dismiss();
            optionDialog = null;
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        // Clearing first means a null or empty result from the DAO shows the empty state instead
        // of stale rows.
        blenders.clear();

        List<Account2> data = BlenderDao.getVisibleOrdered(getMainDatabase());
        if (data != null && !data.isEmpty()) {
            blenders.addAll(data);
            // Reapplies the user's chosen order after every reload, since the DAO returns its own
            // ordering.
            sortBlenders();
        }
        updateEmptyState();
    }

    private class BlenderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return blenders.size();
        }

        @Override
        public Object getItem(int position) {
            return blenders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is re-sorted or
            // reloaded.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Reuses the recycled row if one is given and inflates a new one only when it is null.
            if (view == null) {
                view = LayoutInflater.from(BlenderListActivity.this).inflate(R.layout.repayment_blender_list_item, null);
            }
            //名称
            TextView nameTv = view.findViewById(R.id.name_tv);
            //应收
            TextView receivableTv = view.findViewById(R.id.receivable_tv);
            //应付
            TextView payableTv = view.findViewById(R.id.payable_tv);

            final Account2 account = blenders.get(position);
            nameTv.setText(account.name);

            // Both amounts are formatted to two decimals with the account book's currency symbol.
            receivableTv.setText(FormatUtils.formatCurrency(getApplicationContext(), account.balance, 2, currencySymbol));
            payableTv.setText(FormatUtils.formatCurrency(getApplicationContext(), account.creditLimit, 2, currencySymbol));

            // The two colour rules are mirrored: a receivable of zero or more is green and a
            // negative one red, while a payable of zero or more is red and a negative one green,
            // so a zero amount is green in one column and red in the other.
            receivableTv.setTextColor(account.balance >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red_light));
            payableTv.setTextColor(account.creditLimit >= 0 ? getResources().getColor(R.color.red_light) : getResources().getColor(R.color.green));

            // Listeners are reset on every call so a recycled row acts on the account now at this
            // position, not on the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast picks the overload that takes a Transfer.TransferType, passing null with
                    // this blender's id.
                    ActivityNavigator.openRepaymentList(BlenderListActivity.this, (Transfer.TransferType) null, account.id);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showOptionDialog(account);
                    //返回true，表示消耗本次事件，不触发后面的事件
                    return true;
                }
            });

            return view;
        }
    }

    /**
     * Replaces any open input dialog, whether it came from add or rename, because both share the
     * inputDialog field.
     */
    public void showAddDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.repayment_add_blender);
        // Names are capped at 64 characters as they are typed.
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = inputDialog.getText();
                // TextUtils.isEmpty rejects only null or zero-length text, so a name made only of
                // spaces is accepted.
                if (TextUtils.isEmpty(newName)) {
                    showToast(R.string.repayment_input_blender_hint);
                    return;
                }
                // False means a visible blender already has this name; the dialog stays open so
                // the name can be changed.
                boolean res = addBlender(newName);
                if (!res) {
                    showToast(getString(R.string.repayment_blender_name_exists));
                    return;
                }
                inputDialog.dismiss();
                showToast(getString(R.string.com_added));
                refreshData(true);
            }
        });
        inputDialog.show();
    }

    /**
     * Deleting here only hides the blender: hideBlender marks it INVISIBLE and its row stays in
     * the database.
     */
    public void showDeleteDialog(final Account2 account) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(account.name);
        deleteDialog.setMessage(getString(R.string.repayment_delete_blender_message));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();

                hideBlender(account);

                showToast(R.string.com_deleted);
                refreshData(true);
            }
        });
        deleteDialog.show();
    }

    public void showRenameDialog(final Account2 account) {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.com_rename);
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        // Pre-fills the current name with the cursor at the end so it can be edited in place.
        ViewUtils.setTextAndSelectEnd(inputDialog.getEditText(), account.name);
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = inputDialog.getText();
                if (TextUtils.isEmpty(newName)) {
                    showToast(R.string.repayment_input_blender_hint);
                    return;
                }
                boolean res = renameBlender(account, newName);
                if (!res) {
                    showToast(getString(R.string.repayment_blender_name_exists));
                    return;
                }
                inputDialog.dismiss();
                refreshData(true);
                showToast(getString(R.string.com_updated));
            }
        });
        inputDialog.show();
    }

    /**
     * There are three outcomes. A new name inserts a fresh Account2. A name that belongs to a
     * hidden blender makes that row visible again, keeping its id and amounts. A name already used
     * by a visible blender returns false. For example, deleting "A" and then adding "A" brings
     * back the earlier "A" row.
     */
    private boolean addBlender(String blenderName) {
        SQLiteDatabase db = getMainDatabase();

        Account2 existedBlender = BlenderDao.getByName(db, blenderName);
        if (existedBlender == null) {
            BlenderDao.insert(db, new Account2(db, blenderName));
            return true;
        }

        if (existedBlender.visibility == Visibility.INVISIBLE) {
            existedBlender.visibility = Visibility.VISIBLE;
            BlenderDao.update(db, existedBlender);
            return true;
        }

        return false;
    }

    /**
     * Changes only the visibility column for this id; getVisibleOrdered will then leave the row
     * out.
     */
    private void hideBlender(Account2 account) {
        BlenderDao.updateVisibility(getMainDatabase(), account.id, Visibility.INVISIBLE);
    }

    private boolean renameBlender(Account2 account, String newName) {
        SQLiteDatabase db = getMainDatabase();

        // An unchanged name counts as success with no database write; equals here is
        // case-sensitive.
        if (newName.equals(account.name)) {
            return true;
        }

        Account2 existed = BlenderDao.getByName(db, newName);
        if (existed != null) {
            // A visible owner of the new name blocks the rename, while a hidden owner is removed
            // below so the name becomes free.
            if (existed.visibility != Visibility.INVISIBLE) {
                return false;
            } else {
                //删除
                BlenderDao.delete(getMainDatabase(), existed.id);
            }
        }
        // The in-memory account is changed before the update so that BlenderDao.update writes the
        // new name.
        account.name = newName;
        BlenderDao.update(db, account);
        return true;
    }

    /**
     * Opened by a long press on a row; rename and delete each open their own dialog for the same
     * account.
     */
    private void showOptionDialog(final Account2 account) {
        if (optionDialog != null) {
            optionDialog.dismiss();
        }
        optionDialog = new ListDialog(this);
        optionDialog.setCancelable(true);
        optionDialog.setCanceledOnTouchOutside(true);
        optionDialog.setTitle(account.name);
        optionDialog.addItem(getString(R.string.com_rename), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showRenameDialog(account);
            }
        });
        optionDialog.addItem(getString(R.string.com_delete), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showDeleteDialog(account);
            }
        });
        optionDialog.show();
    }
}
