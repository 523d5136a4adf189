/*
 * Lets the user pick an unfinished Transfer of one kind, or create a new one named after the
 * search text. Items come from RepaymentDao and are filtered into groupedItems. Key 0 holds a
 * single unsaved create candidate, and key 1 holds the existing items whose name contains the
 * keyword. The expandable adapter takes group headers from the keys and rows from the lists, and
 * keeps every group expanded. Picking an existing row reports it; picking the create row saves the
 * item, adds it to items, and then reports it.
 */
package bravevex.lonicera.activity.repayment;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.WideTitleDialog;

public class SearchListDialog extends WideTitleDialog {

    private Transfer.TransferType itemKind;
    private SQLiteDatabase database;
    private Activity activity;
    private List<Transfer> items;
    /**
     * Only keys 0 and 1 are used. SparseArray keeps keys sorted, so when the create group exists
     * it is at index 0 and is shown first.
     */
    private SparseArray<List<Transfer>> groupedItems = new SparseArray<>();
    private BaseExpandableListAdapter adapter;
    private EditText searchEditText;
    private ExpandableListView listView;
    private String keyword;
    private OnItemSelectedListener listener;

    public SearchListDialog(Activity activity, SQLiteDatabase database, Transfer.TransferType itemKind) {
        super(activity);
        this.database = database;
        this.activity = activity;
        this.itemKind = itemKind;
        setupViews();
    }

    /**
     * Load, then filter, then notify; the adapter reads only groupedItems, so it must be refreshed
     * after filterItems.
     */
    private void initView() {
        loadItems();
        filterItems();
        adapter.notifyDataSetChanged();
    }

    private void loadItems(){
        // Replaces items on each call; the result may be null, which filterItems and the create
        // click both handle.
        items = RepaymentDao.getUnfinishedByType(database, itemKind);
    }

    /**
     * Both the exact match and the substring match are case-sensitive. Example with items "Rent"
     * and "rental": the keyword "Rent" matches exactly, so only group 1 holds "Rent". The keyword
     * "Re" puts "Rent" in group 1 and a new "Re" Transfer in group 0. An empty keyword lists every
     * item and offers no create row.
     */
    private void filterItems() {
        keyword = searchEditText.getText().toString().trim();
        groupedItems.clear();

        boolean exactMatch = false;
        if (items != null && !items.isEmpty()) {
            List<Transfer> filtered = null;
            for (int i = 0; i < items.size(); i++) {
                Transfer item = items.get(i);

                if (!exactMatch) {
                    exactMatch = item.name.equals(keyword);
                }

                if (item.name.contains(keyword)) {
                    // Group 1 is created lazily, so it exists only when at least one item matches.
                    if (filtered == null) {
                        filtered = groupedItems.get(1);
                        if (filtered == null) {
                            filtered = new ArrayList<>();
                            groupedItems.put(1, filtered);
                        }
                    }
                    filtered.add(item);
                }
            }
        }
        if (!exactMatch && !TextUtils.isEmpty(keyword)) {
            //没有完全匹配到的，就创建一个新的
            Transfer item = new Transfer(RepaymentDao.newId(database), keyword, itemKind, -1L);
            List<Transfer> temp = new ArrayList<>(1);
            temp.add(item);
            groupedItems.put(0, temp);
        }
    }

    private void setupViews() {
        setTitle(itemKind.getProjectName(activity));
        setContentView(R.layout.app_dialog_list_search);
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = findViewById(R.id.lv);
        // With no group indicator and group clicks consumed, groups cannot be collapsed.
        listView.setGroupIndicator(null);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        adapter = new SearchListAdapter();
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
                filterItems();
                adapter.notifyDataSetChanged();
            }
        });
        // Caps the keyword, and therefore any created name, at 32 characters.
        searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        searchEditText.setHint(activity.getString(R.string.com_search_or_create_of,
                itemKind.getProjectName(activity)));

        TextView doneTV = findViewById(R.id.done_tv);
        doneTV.setText(activity.getString(R.string.com_manage_of,
                itemKind.getProjectName(activity)));
        doneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openRepaymentList(activity, itemKind, -1L);
                dismiss();
            }
        });
        // Must come last, because filterItems reads searchEditText and initView notifies the
        // adapter, both assigned above.
        initView();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the text fires filterItems, so the next show starts with the full list.
        searchEditText.setText(null);
        keyword = null;
    }

    public interface OnItemSelectedListener {
        /**
         * 某一项被选中
         *
         * @param item
         */
        void onItemSelected(Transfer item);

    }

    private class SearchListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Groups are addressed by index, not key, via valueAt; index and key differ when only
            // group 1 exists.
            List<Transfer> list = groupedItems.valueAt(groupPosition);
            return list.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.app_dialog_list_search_list_item,
                        null);
            }

            View divider = view.findViewById(R.id.divider);
            // Hides the divider under the last row of each group.
            if (childPosition >= (getChildrenCount(groupPosition) - 1)) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            Integer groupType = (Integer) getGroup(groupPosition);
            final Transfer item = (Transfer) getChild(groupPosition, childPosition);
            TextView nameTV = (TextView) view.findViewById(R.id.name_tv);
            View.OnClickListener clickListener;
            // Group key 0 is the create candidate; every other key holds existing items.
            if (groupType != 0) {
                nameTV.getPaint().setFakeBoldText(false);
                nameTV.setText(item.name);
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEditText);
                        if (listener != null) {
                            listener.onItemSelected(item);
                        }
                        dismiss();
                    }
                };
            } else {
                nameTV.getPaint().setFakeBoldText(true);
                // keyword and this item's name come from the same filterItems call, so the label
                // shows the name that will be saved.
                nameTV.setText(getContext().getResources().getString(R.string.com_create_something, keyword));
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEditText);

                        //保存新增的项目
                        RepaymentDao.save(database, item);

                        if (items == null) {
                            items = new ArrayList<>();
                        }
                        items.add(0, item);
                        filterItems();
                        adapter.notifyDataSetChanged();

                        //返回新增的项目
                        if (listener != null) {
                            listener.onItemSelected(item);
                        }

                        dismiss();
                    }
                };
            }
            view.setOnClickListener(clickListener);
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List<Transfer> list = groupedItems.valueAt(groupPosition);
            return list.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupedItems.keyAt(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupedItems.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.app_dialog_list_search_group_item,
                        null);
            }

            Integer groupType = (Integer) getGroup(groupPosition);
            TextView groupTV = (TextView) view.findViewById(R.id.group_tv);
            if (groupType == 0) {
                groupTV.setText(getContext().getResources().getString(R.string.com_create));
            } else if (groupType == 1) {
                groupTV.setText(getContext().getResources().getString(R.string.com_all));
            } else {
                // An unknown key leaves the header view as it was instead of failing.
                return view;
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which shift whenever the filter changes.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows set their own click listeners, so list-level child selection is not needed.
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
}
