/*
 * Shows a dialog that lists the visible groups (Account2) from BlenderDao and filters them as the
 * user types, offering to create a new group named after the keyword when no group has exactly
 * that name. The constructor stores its arguments, then initViews builds the list, search box and
 * done button before initView loads and filters the data. filterRecords fills groupedResults under
 * key 0 (the create entry) and key 1 (matches), and SearchResultAdapter reads those lists by index
 * and expands every group after each change. Tapping a row, whether an existing group or one saved
 * on the spot, passes it to OnRecordSelectedListener and dismisses the dialog, which clears the
 * search text and keyword.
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
import bravevex.lonicera.database.BlenderDao;
import bravevex.lonicera.model.Account2;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * 添加/搜索 群组
 */
public class RepaymentSearchDialog extends WideTitleDialog {

    //搜索的关键词
    private String keyword;

    //数据库
    private SQLiteDatabase database;

    /**
     * Used by the done button to open the group list screen.
     */
    private Activity activity;

    //标题
    private String title;

    //全部群组
    private List<Account2> records;
    //展开可折叠列表
    private ExpandableListView listView;
    //搜索输入框
    private EditText searchEditText;

    //结果适配器
    private BaseExpandableListAdapter adapter;
    //分组后的结果（0：新建，1：全部）
    private SparseArray<List<Account2>> groupedResults = new SparseArray<>();


    //选择条目的回调
    private OnRecordSelectedListener selectionListener;

    //加载并刷新数据
    private void initView() {
        // Loads first, then filters, then notifies, because filterRecords reads records and the
        // adapter reads groupedResults.
        loadRecords();
        filterRecords();
        adapter.notifyDataSetChanged();
    }

    //从数据库中读取群组集合，然后赋值给records集合
    private void loadRecords() {
        records = BlenderDao.getVisibleOrdered(database);
    }

    //根据搜索关键词，过滤群组集合records
    private void filterRecords() {
        // Runs on every text change through the TextWatcher; the keyword is trimmed before
        // matching.
        keyword = searchEditText.getText().toString().trim();

        groupedResults.clear();
        List<Account2> results = null;

        //一次遍历搜索
        boolean hasRecord = false;
        if (records != null && !records.isEmpty()) {
            for (int i = 0; i < records.size(); i++) {
                Account2 record = records.get(i);

                // Once an exact, case-sensitive name match is found, the flag stays true for the
                // rest of the loop.
                if (!hasRecord) {
                    //是否有同名记录
                    hasRecord = record.name.equals(keyword);
                }

                // contains with an empty keyword matches every name, so an empty search lists all
                // groups under key 1.
                if (!record.name.contains(keyword))
                    continue;

                // groupedResults was cleared above, so the key-1 list is created on the first
                // match, and no key 1 exists when nothing matches.
                if (results == null) {
                    results = groupedResults.get(1);
                    if (results == null) {
                        results = new ArrayList<>();
                        groupedResults.put(1, results);
                    }
                }
                results.add(record);
            }
        }

        //新建的分组
        if (!hasRecord && !TextUtils.isEmpty(keyword)) {
            // The candidate group is only built here; it is saved only if its row is tapped.
            Account2 record = new Account2(database, keyword);

            results = new ArrayList<>(1);
            results.add(record);
            groupedResults.put(0, results);
        }
    }

    private void initViews() {
        //设置标题
        setTitle(title);
        setContentView(R.layout.app_dialog_list_search);

        Window window = getWindow();
        if (window != null) {
            // The window pans instead of resizing for the keyboard, and the keyboard starts
            // hidden.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        //列表视图
        listView = findViewById(R.id.lv);
        listView.setGroupIndicator(null);
        // Returning true consumes header clicks, so groups cannot be collapsed by tapping them.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        adapter = new SearchResultAdapter();
        listView.setAdapter(adapter);

        //搜索的编辑框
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
                filterRecords();
                adapter.notifyDataSetChanged();
            }
        });
        // Search input is capped at 32 characters.
        searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        //完成按钮
        TextView doneTv = findViewById(R.id.done_tv);
        // Done opens the full group list screen and then closes this dialog.
        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开群组列表界面
                ActivityNavigator.openBlenderList(activity);
                RepaymentSearchDialog.this.dismiss();
            }
        });

        //初始化数据
        initView();
    }


    //主构造方法
    public RepaymentSearchDialog(Activity activity, SQLiteDatabase database, String title) {
        super(activity);
        this.database = database;
        this.activity = activity;
        this.title = title;
        // Views are built in the constructor, so the list and search box exist before the caller
        // calls show.
        initViews();
    }


    public void setOnRecordSelectedListener(OnRecordSelectedListener listener) {
        this.selectionListener = listener;
    }


    /**
     * setText(null) fires afterTextChanged, which filters again with an empty keyword; keyword is
     * then set to null.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        searchEditText.setText(null);
        keyword = null;
    }



    private class SearchResultAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // SparseArray keeps its keys in ascending order, so when a create entry exists it is
            // group 0 and appears above the matches.
            return groupedResults.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupedResults.valueAt(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupedResults.keyAt(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupedResults.valueAt(groupPosition).get(childPosition);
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
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_dialog_list_search_group_item, null);
            }

            Integer group = (Integer) getGroup(groupPosition);

            TextView groupTv = convertView.findViewById(R.id.group_tv);
            // The header text depends on the key (0 = create, 1 = all), not on the group's
            // position.
            if (group == 0) {
                groupTv.setText(getContext().getResources().getString(R.string.com_create));
            } else if (group == 1) {
                groupTv.setText(getContext().getResources().getString(R.string.com_all));
            } else {
                return convertView;
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_dialog_list_search_list_item, null);
            }

            View dividerView = convertView.findViewById(R.id.divider);
            // The divider is hidden on the last child so no line is drawn below a group's final
            // row.
            if (childPosition >= getChildrenCount(groupPosition) - 1) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }

            Integer group = (Integer) getGroup(groupPosition);
            final Account2 record = (Account2) getChild(groupPosition, childPosition);

            TextView nameTv = convertView.findViewById(R.id.name_tv);
            View.OnClickListener clickListener;

            if (group == 0) {
                // Bold is set in both branches because reused row views may come from the other
                // group.
                nameTv.getPaint().setFakeBoldText(true);
                nameTv.setText(getContext().getResources().getString(R.string.com_create_something, keyword));
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new group is saved and inserted at the front of records, so the next
                        // filter includes it without reloading from the database.
                        KeyboardUtils.hideKeyboard(searchEditText);
                        //保存新群组
                        BlenderDao.save(database, record);
                        records.add(0, record);
                        filterRecords();
                        adapter.notifyDataSetChanged();
                        if (selectionListener != null) {
                            selectionListener.onRecordSelected(record);
                        }
                        RepaymentSearchDialog.this.dismiss();
                    }
                };
            } else {
                nameTv.getPaint().setFakeBoldText(false);
                nameTv.setText(record.name);
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEditText);
                        if (selectionListener != null) {
                            selectionListener.onRecordSelected(record);
                        }
                        RepaymentSearchDialog.this.dismiss();
                    }
                };
            }

            convertView.setOnClickListener(clickListener);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Taps are handled by the listener on each child view, not through list selection.
            return false;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Every group is expanded after each data change; since header clicks are consumed,
            // groups always stay open.
            for (int i = 0; i < getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }

    }


    /**
     * Receives the chosen or newly created group just before the dialog is dismissed.
     */
    public interface OnRecordSelectedListener {
        void onRecordSelected(Account2 record);
    }

}
