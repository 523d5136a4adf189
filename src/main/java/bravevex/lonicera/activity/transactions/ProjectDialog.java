/*
 * Shows a searchable list of projects to pick from, with a no-project row first, an optional
 * create row and a long-press rename for saved projects. setupViews wires up the list and search
 * box and calls refresh, which loads visible projects from ProjectDao behind a placeholder.
 * refresh then rebuilds the shared groups SparseArray through filterProjects. Each search edit,
 * creation and rename runs filterProjects again and notifies the inner adapter, which reads groups
 * by index. Choices, creations and renames go out through the three OnProjectSelectListener
 * callbacks, and dismiss clears the search and closes any open rename dialog.
 */
package bravevex.lonicera.activity.transactions;

import android.content.Context;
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
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.database.ProjectDao;
import bravevex.lonicera.util2.StringUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.WideTitleDialog;

public class ProjectDialog extends WideTitleDialog {
    /**
     * The constructor casts the given context, so the dialog must be built from a BaseActivity;
     * that activity shows the toasts and hosts the rename dialog.
     */
    private BaseActivity activity;
    private SQLiteDatabase db;
    /**
     * Placeholder first, then visible projects. refresh clears and refills it in place, and with
     * an empty search this same list object becomes group 1.
     */
    private List<Project> projects = new ArrayList<>();
    private ExpandableListView listView;
    private EditText searchEditText;
    /**
     * At most one rename dialog is kept; opening a new one dismisses the previous one, and
     * dismissing this dialog closes it too.
     */
    private EditDialog renameDialog;
    private String keyword;
    private BaseExpandableListAdapter adapter;
    /**
     * Group 0 holds the create row and group 1 the projects to show; SparseArray orders keys
     * ascending, so the create row sits above the list.
     */
    private SparseArray<List<Project>> groups = new SparseArray<>();
    /**
     * Placeholder with id -1 for no project; selectProject checks it for ids of zero or less, and
     * the long-press handler refuses to rename it.
     */
    private Project noProject;
    private OnProjectSelectListener listener;

    /**
     * initView must run before setupViews, because setupViews ends in refresh, which adds
     * noProject to projects.
     */
    public ProjectDialog(Context context, SQLiteDatabase db) {
        super(context);
        this.activity = (BaseActivity) context;
        this.db = db;
        initView();
        setupViews();
    }

    private void initView() {
        noProject = new Project();
        noProject.id = -1;
        noProject.name = getContext().getString(R.string.app_no_project);
        noProject.selected = false;
    }

    //重命名项目
    private Project renameProject(Project old, String projectNewName) {
        // Renames only when no project already has the new name, and returns the updated project;
        // otherwise it returns null so the caller can report a duplicate. The name is set on the
        // same object the list holds, so a refilter shows it without a reload.
        Project merchantItem = ProjectDao.getByName(db, projectNewName);
        if (merchantItem == null) {
            old.name = projectNewName;
            ProjectDao.update(db, old);
            return old;
        } else {
            return null;
        }
    }

    //显示重命名对话框
    private void showRenameDialog(final Project old) {
        // Closes an earlier rename dialog so only one is open at a time.
        if (renameDialog != null) {
            renameDialog.dismiss();
        }
        renameDialog = new EditDialog(activity);
        renameDialog.setTitle(R.string.trans_project_rename);
        // Uses the same 32-character cap as the search box.
        renameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        String merchantName = old.name;
        // Prefills the current name with the cursor at its end; select-all on focus lets typing
        // replace the whole name.
        if (!TextUtils.isEmpty(merchantName)) {
            renameDialog.setText((CharSequence) merchantName);
            renameDialog.setCursorPosition(merchantName.length());
            renameDialog.setSelectAllOnFocus(true);
        }

        renameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            // Timestamp kept per rename dialog; a second tap within 200 ms is ignored, so one
            // rename is not applied twice.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 200) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                renameDialog.initView();
                renameDialog.dismiss();
                // Reads the text after dismissing; an empty name only shows a toast, and an
                // unchanged name does nothing.
                String newName = renameDialog.getText();
                if (TextUtils.isEmpty(newName)) {
                    activity.showToast(R.string.trans_project_name_not_null);
                } else {
                    if (!newName.equals(old.name)) {
                        //重命名项目
                        Project merchantItem = renameProject(old, newName);
                        // A null result means the name is taken, so the project keeps its old name
                        // and the toast names the attempted one.
                        if (merchantItem != null) {
                            //重置项目列表
                            filterProjects();
                            adapter.notifyDataSetChanged();
                            if (listener!=null){
                                listener.onProjectRenamed(merchantItem);
                            }
                        } else {
                            activity.showToast(activity.getString(R.string.trans_project_name_duplicate, newName));
                        }
                    }
                }
            }
        });
        renameDialog.show();
    }

    //新建项目
    private Project createProject(Project project) {
        // Looks up the name first. An unknown name gets a new id from ProjectDao and is inserted
        // as visible. A hidden project of that name is made visible again and returned in place of
        // the passed one. A visible one yields null, which the caller reports as a duplicate.
        Project oldProject = ProjectDao.getByName(db, project.name);
        if (oldProject == null) {
            //新建项目
            project.id = ProjectDao.newId(db);
            project.visibility = Visibility.VISIBLE;
            ProjectDao.insert(db, project);

            return project;
        } else if (oldProject.visibility.equals(Visibility.INVISIBLE)) {
            //重新启用项目
            oldProject.visibility = Visibility.VISIBLE;
            ProjectDao.update(db, oldProject);

            return oldProject;
        } else {
            return null;
        }
    }

    /**
     * Rebuilds projects in place: placeholder, then the DAO's visible projects, then regrouping; a
     * null or empty result leaves only the placeholder.
     */
    private void refresh() {
        projects.clear();
        projects.add(noProject);
        //所有项目
        List<Project> allProjects = ProjectDao.getVisibleByTransactionCount(db);
        if (allProjects != null && !allProjects.isEmpty()) {
            projects.addAll(allProjects);
        }
        filterProjects();
        adapter.notifyDataSetChanged();
    }

    private void filterProjects() {
        keyword = searchEditText.getText().toString().trim();
        groups.clear();

        // An empty keyword puts the projects list itself into group 1 with no create row, so later
        // adds to projects show there directly. Otherwise group 1 gets every case-insensitive
        // substring match, the placeholder included if its name matches. A create row is added
        // unless some name equals the keyword exactly, case included, so typing "home" next to an
        // existing "Home" still offers creation.
        if (TextUtils.isEmpty(keyword)) {
            if (!projects.isEmpty())
                groups.put(1, projects);
            return;
        }

        boolean isExist = false;
        List<Project> list2 = null;
        if (projects != null && !projects.isEmpty()) {
            for (int i = 0; i < projects.size(); i++) {
                Project project = projects.get(i);
                // Testing stops after the first exact match, so later names cannot clear the flag.
                if (!isExist) {
                    isExist = project.name.equals(keyword);
                }
                if (StringUtils.containsIgnoreCase(project.name, keyword)) {
                    // The group list is made on the first match only; with no match group 1 is
                    // absent and only the create group shows.
                    if (null == list2) {
                        list2 = groups.get(1);
                        if (list2 == null) {
                            list2 = new ArrayList<>();
                            this.groups.put(1, list2);
                        }
                    }
                    list2.add(project);
                }
            }
        }
        if (!isExist && !TextUtils.isEmpty(keyword)) {
            //没有完全匹配的项目，显示“创建”按钮
            Project project = new Project(keyword);
            List<Project> tmpList = new ArrayList<>(1);
            tmpList.add(project);
            // Key 0 sorts before 1, so the create row heads the list.
            groups.put(0, tmpList);
        }
    }

    private void setupViews() {
        setTitle(R.string.trans_project);
        setContentView(R.layout.transaction_project_dialog);
        //初始隐藏软键盘，弹出时平移窗口内容
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = (ExpandableListView) findViewById(R.id.project_lv);
        // No expand arrow is drawn, and group clicks are consumed so the groups cannot be
        // collapsed; the adapter keeps them expanded.
        listView.setGroupIndicator(null);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                //不可折叠
                return true;
            }
        });
        adapter = new ProjectListAdapter();
        listView.setAdapter(adapter);

        searchEditText = (EditText) findViewById(R.id.search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the clear in dismiss, so the list is back to
                // unfiltered after the dialog closes.
                filterProjects();
                adapter.notifyDataSetChanged();
            }
        });
        // Caps the search, and so any project name created from it, at 32 characters.
        searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        TextView doneTV = findViewById(R.id.done_tv);
        doneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the project management screen and closes; this dialog loads projects only
                // while it is being built.
                ActivityNavigator.openProject(activity);
                ProjectDialog.this.dismiss();
            }
        });

        refresh();
    }

    /**
     * Checks the row for projectId and scrolls to it; an id <= 0 checks the no-project row. Here
     * the selected field serves as the row's check flag. Position i + 1 skips the group header
     * above the rows, so the project at index 3 lands at flat position 4. Every flag is cleared
     * first, so only the matched row stays checked.
     */
    public void selectProject(long projectId) {
        for (Project p : projects) {
            p.selected = false;
        }
        for (int i = 0; i < projects.size(); i++) {
            Project merchantItem = projects.get(i);
            if (projectId <= 0 && merchantItem.id <= 0) {
                merchantItem.selected = true;
            } else {
                merchantItem.selected = merchantItem.id == projectId;
            }
            if (merchantItem.selected) {
                // i indexes the full projects list, so this position matches the rows only while
                // group 1 shows all of projects with no create group above it, as with an empty
                // keyword.
                listView.setSelection(i + 1);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setListener(OnProjectSelectListener listener) {
        this.listener = listener;
    }

    /**
     * onProjectCreated reports a new or re-enabled project, onProjectChosen an existing row
     * including the no-project placeholder, and onProjectRenamed a project whose name was changed
     * in place.
     */
    public interface OnProjectSelectListener {

        void onProjectCreated(Project project);

        void onProjectChosen(Project project);

        void onProjectRenamed(Project project);
    }

    private class ProjectListAdapter extends BaseExpandableListAdapter {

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
            // Returns the SparseArray key rather than the list, so the views decide between create
            // and project rows by key.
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
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.transaction_project_group_item, null);
            }
            Integer group = (Integer) getGroup(groupPosition);
            TextView merchantTV = convertView.findViewById(R.id.group_tv);
            // Key 0 labels the create group and 1 the project list.
            if (group == 0) {
                merchantTV.setText(getContext().getResources().getString(R.string.trans_create));
            } else if (group == 1) {
                merchantTV.setText(getContext().getResources().getString(R.string.trans_all_projects));
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.transaction_project_list_item, null);
            }
            View dividerView = convertView.findViewById(R.id.divider);
            // The last row in a group hides its divider.
            if (childPosition >= getChildrenCount(groupPosition) - 1) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }

            // Rows are recycled, so both listeners are cleared first; otherwise a create row could
            // keep the long-press rename of the project row it used to be.
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);

            Integer group = (Integer) getGroup(groupPosition);
            final Project merchantItem = (Project) getChild(groupPosition, childPosition);

            TextView merchantTV = convertView.findViewById(R.id.project_tv);
            TextView selectedTV = convertView.findViewById(R.id.selected_tv);
            // Bold text and the check mark are set in both branches, because a view may arrive
            // from the other kind of row.
            if (group == 0) {
                //创建
                selectedTV.setVisibility(View.GONE);
                merchantTV.getPaint().setFakeBoldText(true);
                merchantTV.setText(getContext().getResources().getString(R.string.trans_create_project, keyword));
                convertView.setOnClickListener(new View.OnClickListener() {
                    // Timestamp kept per row; a second tap within 200 ms is dropped, so one tap
                    // does not create twice.
                    private long lastClickTime = 0;

                    @Override
                    public void onClick(View v) {
                        if (System.currentTimeMillis() - lastClickTime < 200) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        KeyboardUtils.hideKeyboard(searchEditText);
                        // Dismissing first clears the search and regroups with an empty keyword;
                        // the captured row item is unaffected and is what createProject receives.
                        dismiss();
                        Project newProject = createProject(merchantItem);
                        if (newProject != null) {
                            // The returned project may be a re-enabled hidden one rather than the
                            // row item; it goes to index 0, ahead of the placeholder, so it leads
                            // the list after the regroup.
                            projects.add(0, newProject);
                            //重置项目列表
                            filterProjects();
                            adapter.notifyDataSetChanged();
                            if (listener != null) {
                                listener.onProjectCreated(newProject);
                            }
                        } else {
                            // Reached when a visible project already has this name.
                            activity.showToast(activity.getString(R.string.trans_project_name_duplicate, merchantItem.name));
                        }
                    }
                });
            } else {
                merchantTV.getPaint().setFakeBoldText(false);
                if (merchantItem.selected) {
                    selectedTV.setVisibility(View.VISIBLE);
                    selectedTV.setText("✓");
                } else {
                    selectedTV.setVisibility(View.GONE);
                }
                merchantTV.setText(merchantItem.name);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing sends the project, or the placeholder, to the listener and
                        // writes nothing to the database.
                        KeyboardUtils.hideKeyboard(searchEditText);
                        if (listener != null) {
                            listener.onProjectChosen(merchantItem);
                        }
                        dismiss();
                    }
                });
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Only saved projects with a positive id can be renamed, so the
                        // placeholder ignores long presses; returning true consumes the press
                        // either way, so no click follows it.
                        if (merchantItem.id > 0) {
                            showRenameDialog(merchantItem);
                        }
                        return true;
                    }
                });
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning false leaves clicks to the row's own listeners set in getChildView.
            return false;
        }

        @Override
        public void notifyDataSetChanged() {
            // Expands every group after each change, because a newly added create group would
            // start collapsed and group clicks cannot expand it.
            super.notifyDataSetChanged();
            for (int i = 0; i < getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    @Override
    public void dismiss() {
        // Clearing the text fires the search watcher and regroups unfiltered before keyword is set
        // to null, and an open rename dialog is closed along with this one.
        super.dismiss();
        searchEditText.setText(null);
        keyword = null;
        if (renameDialog != null) {
            renameDialog.dismiss();
        }
    }
}
