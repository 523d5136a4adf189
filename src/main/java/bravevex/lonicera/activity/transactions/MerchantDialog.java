/*
 * Shows a searchable list of merchants to pick from, with groups for a create row, recent
 * merchants and all active merchants, none of which can be collapsed. The constructor builds a
 * no-merchant placeholder, then setupViews wires up the list, search box and done button and calls
 * refresh. refresh loads merchants from MerchantDao and rebuilds the shared groups SparseArray
 * that the inner adapter reads by index. Every search edit runs filterMerchants again and notifies
 * the adapter. Picking a row saves or updates that merchant, reports it through
 * OnMerchantSelectListener and dismisses, and dismiss clears the search so the next showing starts
 * unfiltered.
 */
package bravevex.lonicera.activity.transactions;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.model.MerchantItem;
import bravevex.lonicera.database.MerchantDao;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.WideTitleDialog;
import bravevex.lonicera.util2.StringUtils;

public class MerchantDialog extends WideTitleDialog {
    private SQLiteDatabase db;
    private Activity activity;
    /**
     * Holds the placeholder followed by the first five entries of allMerchants, as the same
     * objects, so a check flag set through one list shows in the other.
     */
    private List<MerchantItem> recentMerchants;
    /**
     * Active merchants in the order MerchantDao.getActiveByTransactionCount returns them; reloaded
     * by refresh and prepended to when a merchant is created here.
     */
    private List<MerchantItem> allMerchants;
    private ExpandableListView listView;
    private EditText searchEditText;
    //搜索关键词
    private String keyword;
    private BaseExpandableListAdapter adapter;
    /**
     * Rows per group, keyed 0 for the create row, 1 for recent and 2 for all merchants.
     * SparseArray keeps keys ascending, so group positions run create, recent, all, and any key
     * with no rows is skipped.
     */
    private SparseArray<List<MerchantItem>> groups = new SparseArray<>();
    /**
     * Placeholder row with id -1 meaning no merchant; it is added only to recentMerchants, never
     * to allMerchants.
     */
    private MerchantItem noMerchant;
    /**
     * Receives the picked or created merchant; while it is null, a row click only dismisses.
     */
    private OnMerchantSelectListener listener;

    /**
     * initView must run before setupViews, because setupViews ends in refresh, which puts
     * noMerchant into the recent list.
     */
    public MerchantDialog(Activity context, SQLiteDatabase db) {
        super(context);
        this.db = db;
        this.activity = context;
        initView();
        setupViews();
    }

    /**
     * Builds the placeholder row that selectMerchant checks when asked for an id of zero or less.
     */
    private void initView() {
        noMerchant = new MerchantItem();
        noMerchant.id = -1;
        noMerchant.name = getContext().getString(R.string.trans_no_merchant);
        noMerchant.hidden = false;
        noMerchant.checked = false;
    }

    /**
     * loadMerchants must come first, since filterMerchants reads both lists it fills.
     */
    private void refresh() {
        loadMerchants();
        filterMerchants();
        adapter.notifyDataSetChanged();
    }

    /**
     * With 8 active merchants, recentMerchants becomes the placeholder plus the first 5, which is
     * 6 rows; with 2 merchants it holds 3 rows.
     */
    private void loadMerchants() {
        //所有商家
        allMerchants = MerchantDao.getActiveByTransactionCount(db);
        recentMerchants = new ArrayList<>();
        recentMerchants.add(noMerchant);
        //取前5个商家
        int max = 5;
        int merchantCount = Math.min(max, allMerchants.size());
        for (int i = 0; i < merchantCount; i++) {
            recentMerchants.add(allMerchants.get(i));
        }
    }

    /**
     * Rebuilds groups from the current search text, and every caller notifies the adapter
     * afterwards. Group membership uses a case-insensitive substring test, but isExist needs a
     * case-sensitive exact match, so typing "cafe" when only "Cafe" exists lists Cafe and still
     * offers a create row.
     */
    private void filterMerchants() {
        keyword = searchEditText.getText().toString().trim();
        groups.clear();
        boolean isExist = false;
        List<MerchantItem> list1 = null, list2 = null;
        if (recentMerchants != null && !recentMerchants.isEmpty()) {
            for (int i = 0; i < recentMerchants.size(); i++) {
                MerchantItem merchantItem = recentMerchants.get(i);
                // Testing stops after the first exact match, so a later non-match cannot clear the
                // flag.
                if (!isExist) {
                    isExist = merchantItem.name.equals(keyword);
                }
                // A recent merchant is also in allMerchants, so it can match here and again in the
                // second loop and appear in both groups.
                if (StringUtils.containsIgnoreCase(merchantItem.name, keyword)) {
                    // A group's list is made only on its first match, so a group with no matches
                    // stays out of the SparseArray and its header is not shown.
                    if (null == list1) {
                        list1 = groups.get(1);
                        if (list1 == null) {
                            list1 = new ArrayList<>();
                            this.groups.put(1, list1);
                        }
                    }
                    list1.add(merchantItem);
                }
            }
        }
        if (allMerchants != null && !allMerchants.isEmpty()) {
            for (int i = 0; i < allMerchants.size(); i++) {
                MerchantItem merchantItem = allMerchants.get(i);
                if (!isExist) {
                    isExist = merchantItem.name.equals(keyword);
                }
                if (StringUtils.containsIgnoreCase(merchantItem.name, keyword)) {
                    if (null == list2) {
                        list2 = groups.get(2);
                        if (list2 == null) {
                            list2 = new ArrayList<>();
                            this.groups.put(2, list2);
                        }
                    }
                    list2.add(merchantItem);
                }
            }
        }
        if (!isExist && !TextUtils.isEmpty(keyword)) {
            //没有完全匹配的商家，显示“创建”按钮
            MerchantItem merchantItem = new MerchantItem(db, keyword);
            List<MerchantItem> tmpList = new ArrayList<>(1);
            tmpList.add(merchantItem);
            // Key 0 sorts before 1 and 2, so the create row heads the list.
            groups.put(0, tmpList);
        }
    }

    private void setupViews() {
        setTitle(R.string.app_merchant);
        setContentView(R.layout.transaction_merchant_dialog);
        //初始隐藏软键盘，弹出时平移窗口内容
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = (ExpandableListView) findViewById(R.id.merchant_lv);
        // No expand arrow is drawn, and group clicks are consumed so groups cannot be collapsed;
        // the adapter's notifyDataSetChanged override keeps them expanded.
        listView.setGroupIndicator(null);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                //不可折叠
                return true;
            }
        });
        adapter = new MerchantListAdapter();
        listView.setAdapter(adapter);

        searchEditText = findViewById(R.id.search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the setText(null) in dismiss, so clearing the box
                // also restores the unfiltered groups.
                filterMerchants();
                adapter.notifyDataSetChanged();
            }
        });
        // Caps the search, and so any merchant name created from it, at 32 characters.
        searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        TextView doneTV = findViewById(R.id.done_tv);
        doneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the merchant management screen and closes; this dialog loads its lists
                // only while it is being built.
                ActivityNavigator.openMerchant(activity);
                MerchantDialog.this.dismiss();
            }
        });

        refresh();
    }

    /**
     * Marks the merchant with this id as checked and scrolls to it; an id of zero or less checks
     * the placeholder. The recent loop stops at its first checked row and scrolls to the top. The
     * all loop then sets every merchant's flag, which also overwrites the shared recent entries,
     * and it scrolls only if no recent row matched.
     */
    public void selectMerchant(long id) {
        boolean isSelected = false;
        for (int i = 0; i < recentMerchants.size(); i++) {
            MerchantItem merchantItem = recentMerchants.get(i);
            if (id <= 0 && merchantItem.id <= 0) {
                merchantItem.checked = true;
            } else {
                merchantItem.checked = merchantItem.id == id;
            }
            if (merchantItem.checked) {
                isSelected = true;
                listView.setSelection(0);
                break;
            }
        }
        for (int i = 0; i < allMerchants.size(); i++) {
            MerchantItem merchantItem = allMerchants.get(i);
            merchantItem.checked = merchantItem.id == id;
            if (merchantItem.checked && !isSelected) {
                // This flat position counts the recent header, the recent rows and the all header
                // before index i, so with 6 recent rows a merchant at index 7 lands at 6 + 2 + 7 =
                // 15. It matches the list only while no create group is shown and the recent group
                // holds every recent row.
                listView.setSelection(recentMerchants.size() + 2 + i);
                isSelected = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setListener(OnMerchantSelectListener listener) {
        this.listener = listener;
    }

    public interface OnMerchantSelectListener {
        void onMerchantSelected(MerchantItem merchantItem);
    }

    /**
     * getGroup returns the SparseArray key, which picks the header text and the row behaviour;
     * getChild returns the item at that index in the group's list.
     */
    private class MerchantListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.valueAt(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.keyAt(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.valueAt(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, so rows are not tracked across a refilter.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MerchantDialog.this.getContext()).inflate(R.layout.transaction_merchant_group_item, null);
            }
            Integer group = (Integer) MerchantListAdapter.this.getGroup(groupPosition);
            TextView merchantTV = convertView.findViewById(R.id.group_tv);
            // Key 0 heads the create row, 1 the recent merchants and 2 all merchants.
            if (group == 0) {
                merchantTV.setText(MerchantDialog.this.getContext().getResources().getString(R.string.trans_create));
            } else if (group == 1) {
                merchantTV.setText(MerchantDialog.this.getContext().getResources().getString(R.string.trans_recent));
            } else if (group == 2) {
                merchantTV.setText(MerchantDialog.this.getContext().getResources().getString(R.string.trans_all_merchants));
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MerchantDialog.this.getContext()).inflate(R.layout.transaction_merchant_list_item, null);
            }
            View dividerView = convertView.findViewById(R.id.divider);
            // The last row of each group hides its divider.
            if (childPosition >= MerchantListAdapter.this.getChildrenCount(groupPosition) - 1) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }

            Integer group = (Integer) MerchantListAdapter.this.getGroup(groupPosition);
            final MerchantItem merchantItem = (MerchantItem) MerchantListAdapter.this.getChild(groupPosition, childPosition);

            final TextView merchantTV = convertView.findViewById(R.id.merchant_tv);
            TextView selectedTV = convertView.findViewById(R.id.selected_tv);
            // Views are recycled between create rows and merchant rows, so both branches set bold
            // text, the check mark and the click handler again.
            if (group == 0) {
                //创建
                merchantTV.getPaint().setFakeBoldText(true);
                selectedTV.setVisibility(View.GONE);
                merchantTV.setText(getContext().getResources().getString(R.string.trans_create_merchant, keyword));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEditText);
                        // The new merchant is saved and prepended to both lists before
                        // refiltering, so it leads both groups without a reload from the database.
                        MerchantDao.save(db, merchantItem);
                        recentMerchants.add(0, merchantItem);
                        allMerchants.add(0, merchantItem);
                        filterMerchants();
                        adapter.notifyDataSetChanged();
                        if (listener != null) {
                            listener.onMerchantSelected(merchantItem);
                        }
                        // dismiss clears the search text, which runs the filter once more with an
                        // empty keyword.
                        dismiss();
                    }
                });
            } else {
                merchantTV.getPaint().setFakeBoldText(false);
                if (merchantItem.checked) {
                    selectedTV.setVisibility(View.VISIBLE);
                    selectedTV.setText("✓");
                } else {
                    selectedTV.setVisibility(View.GONE);
                }
                merchantTV.setText(merchantItem.name);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEditText);
                        // Stamps the pick time and writes it back through MerchantDao.update
                        // before reporting the choice.
                        merchantItem.lastUsedTime = System.currentTimeMillis();
                        MerchantDao.update(db, merchantItem);
                        if (listener != null) {
                            listener.onMerchantSelected(merchantItem);
                        }
                        dismiss();
                    }
                });
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning false leaves clicks to the row's own OnClickListener set in getChildView.
            return false;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            for (int i = 0; i < getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }

    }

    @Override
    public void dismiss() {
        // Clearing the text fires the search watcher, so the groups are rebuilt unfiltered before
        // keyword is set to null; the listener is kept, so the dialog can be shown again.
        super.dismiss();
        searchEditText.setText(null);
        keyword=null;
    }
}
