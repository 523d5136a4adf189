/*
 * Shows a list of Account2 records read through BlenderDao, and lets the user add, rename and hide
 * them. Each row's balance and creditLimit are formatted with the current account book's currency
 * symbol. loadData fills the blenders field, and refreshView then hands it to the BlenderAdapter
 * and toggles the content and more views, so loadData must run first. The add, rename, action and
 * delete dialogs are each held in a field; a dialog is dismissed before its replacement is built,
 * and all of them are cleared in onResume. Deleting only marks a record INVISIBLE, which is why
 * add and rename look for hidden records with the same name.
 */
package bravevex.lonicera.activity.main.panel;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Account2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.BlenderDao;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.BaseWidget;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 专项面板
 */
public class BlenderPanel extends BaseWidget {
    private LinearLayout contentLayout;
    private TextView moreText;
    private View moreDivider;

    private List<Account2> blenders;
    private BlenderAdapter adapter;

    private EditDialog inputDialog;
    private ListDialog actionDialog;
    private ConfirmDialog deleteDialog;
    /**
     * Holds the symbol, not the code, of the current account book's currency; it is set once in
     * init() and passed to formatCurrency for both amounts in every row.
     */
    private String currencyCode;

    public BlenderPanel(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_advance_panel_blender;
    }

    @Override
    protected void init() {
        super.init();
        AccountBook ab = getCurrentAccountBook();
        currencyCode = Currencies.getCurrency(getContext(), ab.currencyCode).symbol;
    }

    @Override
    protected void initLayout() {
        ImageView addIv = findViewById(R.id.add_iv);
        contentLayout = findViewById(R.id.content_ll);
        LinearView lv = findViewById(R.id.lv);
        moreText = findViewById(R.id.more_tv);
        moreDivider = findViewById(R.id.more_divider);

        addIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

        // A 1px divider, inset 16dp from each side, separates the rows of the list.
        LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerLP.leftMargin = DensityUtils.dpToPx(getContext(), 16.0F);
        dividerLP.rightMargin = DensityUtils.dpToPx(getContext(), 16.0F);
        lv.setDividerLayoutParams(dividerLP);
        lv.setDividerEnabled(true);
        lv.setDividerResource(R.color.skin_content_divider);

        addIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showAddDialog();
            }
        });

        moreText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openBlenderList(getActivity());
            }
        });

        adapter = new BlenderAdapter();
        lv.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        // When isTagChecked() is true, every visible record is loaded in order; otherwise at most
        // 3 are loaded, and refreshView then shows the more link to reach the full list.
        if (isTagChecked()) {
            blenders = BlenderDao.getVisibleOrdered(getWorkDatabase());
        } else {
            blenders = BlenderDao.getTopVisible(getWorkDatabase(), 3);
        }
    }

    @Override
    protected void refreshView() {
        adapter.setItems(blenders);

        // A null or empty list hides the whole content layout, more link included; the more link
        // is also hidden when the full list is already shown.
        if (blenders != null && blenders.size() > 0) {
            contentLayout.setVisibility(VISIBLE);
            if (isTagChecked()) {
                moreDivider.setVisibility(GONE);
                moreText.setVisibility(GONE);
            } else {
                moreDivider.setVisibility(VISIBLE);
                moreText.setVisibility(VISIBLE);
            }
        } else {
            contentLayout.setVisibility(GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any dialog left open is dismissed and its field cleared on resume, so returning to the
        // screen never shows a dialog built for an earlier state, and the next show builds a fresh
        // one.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }
    }


    private class BlenderAdapter extends BaseAdapter {

        /**
         * The adapter owns this copy of the items: setItems clears it and copies the new items in,
         * so later changes to the caller's list do not reach the adapter until setItems is called
         * again; null and empty input both give an empty list.
         */
        private List<Account2> items = new ArrayList<>();

        public void setItems(List<Account2> items) {
            this.items.clear();
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable across setItems calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no view is offered for reuse; every field and both
            // listeners are set again below, so a reused row never keeps the previous item's
            // values.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.repayment_blender_list_item_panel, null);
            }

            TextView nameTV = convertView.findViewById(R.id.name_tv);
            TextView receivableTV = convertView.findViewById(R.id.receivable_tv);
            TextView payableTV = convertView.findViewById(R.id.payable_tv);

            Account2 account = items.get(position);

            nameTV.setText(account.name);
            receivableTV.setText(FormatUtils.formatCurrency(getContext(), account.balance, 2, currencyCode));
            payableTV.setText(FormatUtils.formatCurrency(getContext(), account.creditLimit, 2, currencyCode));

            // The two amounts use opposite colours: a balance of 0 or more is green and below 0 is
            // red_light, while a creditLimit of 0 or more is red_light and below 0 is green. For
            // example, a balance of -5 is red_light and a creditLimit of -5 is green.
            receivableTV.setTextColor(account.balance >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red_light));
            payableTV.setTextColor(account.creditLimit >= 0 ? getResources().getColor(R.color.red_light) : getResources().getColor(R.color.green));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes only this record's id, with null for the transfer type; the casts
                    // give each argument a fixed static type for overload resolution.
                    ActivityNavigator.openRepaymentList((Activity) getActivity(), (Transfer.TransferType) null, account.id);
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the click listener does not fire
                    // as well.
                    showActionMenu(account);
                    return true;
                }
            });

            return convertView;
        }
    }

    public void showAddDialog() {
        // The add and rename dialogs share inputDialog, so opening either one dismisses whichever
        // is already showing.
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditDialog(getActivity(), true);
        inputDialog.setTitle(R.string.repayment_add_blender);
        // Limits the entered name to 64 characters; the rename dialog applies the same cap.
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = inputDialog.getText();
                // An empty name or a name already in use shows a toast and returns without
                // dismissing, so the user can correct the text in the same dialog.
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.repayment_input_blender_hint);
                    return;
                }
                boolean isOk = addBlender(name);
                if (!isOk) {
                    showToast(getStringRes(R.string.repayment_blender_name_exists));
                    return;
                }
                inputDialog.dismiss();
                showToast(getStringRes(R.string.com_added));
                setProgressVisible(true);
            }
        });
        inputDialog.show();
    }

    /**
     * Returns true when a record with this name now exists and is visible, and false only when a
     * visible record already has the name. For example, adding a name that was deleted earlier
     * finds the INVISIBLE record and makes it VISIBLE again instead of inserting a second one.
     */
    private boolean addBlender(String name) {
        SQLiteDatabase db = getWorkDatabase();
        Account2 blender = BlenderDao.getByName(db, name);
        if (blender == null) {
            blender = new Account2(db, name);
            BlenderDao.insert(db, blender);
            return true;
        }
        if (blender != null && blender.visibility == bravevex.lonicera.model.Visibility.INVISIBLE) {
            blender.visibility = bravevex.lonicera.model.Visibility.VISIBLE;
            BlenderDao.update(db, blender);
            return true;
        }
        return false;
    }

    public void showRenameDialog(Account2 account) {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditDialog(getActivity(), true);
        inputDialog.setTitle(R.string.com_rename);
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        ViewUtils.setTextAndSelectEnd(inputDialog.getEditText(), account.name);
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = inputDialog.getText();
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.repayment_input_blender_hint);
                    return;
                }
                boolean isOk = renameBlender(account, name);
                if (!isOk) {
                    showToast(getStringRes(R.string.repayment_blender_name_exists));
                    return;
                }
                inputDialog.dismiss();
                setProgressVisible(true);
                showToast(getStringRes(R.string.com_updated));
            }
        });
        inputDialog.show();
    }

    private boolean renameBlender(Account2 account, String name) {
        SQLiteDatabase db = getWorkDatabase();
        // Keeping the same name counts as success and skips the database; if a visible record
        // already holds the new name, the rename fails with false.
        if (name.equals(account.name)) {
            return true;
        }
        Account2 blender = BlenderDao.getByName(db, name);
        if (blender != null) {
            // a hidden blender with the same name is removed so the name can be reused
            if (blender.visibility == bravevex.lonicera.model.Visibility.INVISIBLE) {
                BlenderDao.delete(getWorkDatabase(), blender.id);
            } else {
                return false;
            }
        }
        account.name = name;
        BlenderDao.update(db, account);
        return true;
    }


    /**
     * Builds the long-press menu for one record: Rename opens the shared input dialog and Delete
     * opens the confirmation. Any menu already showing is dismissed first.
     */
    private void showActionMenu(final Account2 account) {
        if (actionDialog != null) {
            actionDialog.dismiss();
        }

        actionDialog = new ListDialog(getActivity());
        actionDialog.setCancelable(true);
        actionDialog.setCanceledOnTouchOutside(true);
        actionDialog.setTitle(account.name);

        actionDialog.addItem(getStringRes(R.string.com_rename), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showRenameDialog(account);
            }
        });
        actionDialog.addItem(getStringRes(R.string.com_delete), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                confirmDelete(account);
            }
        });

        actionDialog.show();
    }


    public void confirmDelete(final Account2 account) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(getActivity());
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(account.name);
        deleteDialog.setMessage(getStringRes(R.string.repayment_delete_blender_message));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                hideBlender(account);
                showToast(R.string.com_deleted);
                setProgressVisible(true);
            }
        });
        deleteDialog.show();
    }

    /**
     * Deletion is soft: only the record's visibility is set to INVISIBLE by id, so the record
     * remains, where addBlender can restore it and renameBlender can remove it.
     */
    private void hideBlender(Account2 account) {
        SQLiteDatabase db = getWorkDatabase();
        BlenderDao.updateVisibility(db, account.id, bravevex.lonicera.model.Visibility.INVISIBLE);
    }
}
