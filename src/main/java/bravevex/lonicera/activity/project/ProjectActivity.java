/*
 * Shows the visible projects with a count line each, and lets the user add, rename, merge and hide
 * them. The projects list is filled only in onDataRefreshed and drives both ProjectAdapter and the
 * title bar. Selection lives in each Project's selected flag, and refreshViews switches the title
 * between normal mode (name, count and FAB) and selection mode (selected count, rename and delete)
 * from those flags. Each path that writes to the database ends with refreshData(true), and back
 * presses leave selection mode before closing the screen.
 */
package bravevex.lonicera.activity.project;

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
import bravevex.lonicera.database.ProjectDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.StringUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;

/**
 * 项目列表
 */
public class ProjectActivity extends TitleActivity {

    /**
     * One interpolator is shared by both FAB animations, so showing and hiding ease the same way.
     */
    private static final Interpolator fabInterpolator = new FastOutSlowInInterpolator();

    private TextView emptyView;
    private ListView listView;
    private BaseAdapter adapter;
    private ImageView renameButton;
    private ImageView deleteButton;
    private FloatingActionButton fab;

    /**
     * Dialogs are kept in fields so that opening a new one dismisses the previous one, and
     * onDestroy can close whatever is still open.
     */
    private EditDialog inputDialog;
    private ConfirmDialog deleteDialog;
    private ConfirmDialog mergeDialog;

    /**
     * Visible projects in display order. ProjectAdapter, the title text and every selection helper
     * read this one list.
     */
    private List<Project> projects = new ArrayList<>();

    private void initViews() {
        // projects is still empty here, so the title shows a count of 0 until onDataRefreshed
        // fills the list.
        setTitleText(getString(R.string.app_project) + " (" + projects.size() + ")");
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setSlideMenu(false);
        addMenuLabel(getString(R.string.app_settings));

        emptyView = (TextView) findViewById(R.id.empty_tv);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        // Rename and delete start hidden, and refreshViews shows them only while a selection
        // exists.
        renameButton = addActionButton(R.drawable.ic_action_edit,
                R.drawable.skin_title_mask_background_transparent_selector, null,
                getString(R.string.com_rename));
        deleteButton = addActionButton(R.drawable.ic_action_trash,
                R.drawable.skin_title_mask_background_transparent_selector, null,
                getString(R.string.com_delete));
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
        renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });

        listView = (ListView) findViewById(R.id.lv);
        View footerView = LayoutInflater.from(this).inflate(R.layout.project_list_footer, null);
        listView.addFooterView(footerView);
        adapter = new ProjectAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Derives the whole screen state from projects: first the empty text versus the list, then the
     * title mode. With exactly one project selected the rename button shows; with two or more only
     * delete does, because renameSelectedProject acts on a single project. Selection mode also
     * hides the FAB, and the title menu is rebuilt at the end to match.
     */
    private void refreshViews() {
        if (this.projects.size() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        int selectedCount = getSelectedCount();
        if (selectedCount > 0) {
            setTitleText(String.valueOf(getSelectedCount()));
            setTitleBackgroundColor(getResources().getColor(R.color.skin_title_mask));
            setActionBackground(R.drawable.skin_title_mask_background_transparent_selector);
            if (selectedCount == 1) {
                renameButton.setVisibility(View.VISIBLE);
            } else {
                renameButton.setVisibility(View.GONE);
            }

            deleteButton.setVisibility(View.VISIBLE);
            hideFab();
        } else {
            setTitleText(getString(R.string.app_project) + " (" + projects.size() + ")");
            setTitleBackgroundColor(getResources().getColor(R.color.skin_title_background));
            setActionBackground(R.drawable.skin_title_background_transparent_selector);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            showFab();
        }

        updateTitleActions();
    }

    /**
     * The title menu is cleared and rebuilt. Select-all appears only when there are projects, and
     * sync appears only when nothing is selected. Select-all toggles, so it clears the selection
     * when every project is already selected.
     */
    private void updateTitleActions() {
        dismissTitleMenu();

        if (hasProjects()) {
            addMenuItem(getString(R.string.com_select_all), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAllSelected()) {
                        clearSelection();
                    } else {
                        selectAll();
                    }
                    refreshViews();
                }
            });
        }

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
     * Deletion only hides projects. Each selected project is set INVISIBLE and its row and
     * transactions stay in the database, so addProject or renameSelectedProject can later reuse
     * the name.
     */
    private void deleteSelectedProjects() {
        List<Project> selectedProjects = getSelectedProjects();
        if (selectedProjects == null || selectedProjects.isEmpty()) {
            return;
        }
        for (int i = 0; i < selectedProjects.size(); ++i) {
            Project project = selectedProjects.get(i);
            ProjectDao.updateVisibility(getMainDatabase(), project.id, Visibility.INVISIBLE);
        }
    }

    /**
     * Folds source into target. The source project is deleted and its transactions are repointed
     * to target.id inside one database transaction, so a failure in either step rolls back both.
     * The data is refreshed only after the transaction ends.
     */
    private void mergeProjects(Project source, Project target) {
        getMainDatabase().beginTransaction();
        try {
            ProjectDao.delete(getMainDatabase(), source.id);
            TransactionDao.updateProject(getMainDatabase(), source.id, target.id);
            getMainDatabase().setTransactionSuccessful();
        } finally {
            getMainDatabase().endTransaction();
        }
        refreshData(true);
    }

    private void showMergeDialog(final Project sourceProject, final Project targetProject) {
        if (mergeDialog != null) {
            mergeDialog.dismiss();
        }

        mergeDialog = new ConfirmDialog(this);
        mergeDialog.setCancelable(true);
        mergeDialog.setCanceledOnTouchOutside(true);
        mergeDialog.setTitle(R.string.project_merge_dialog_title);
        // The hint is filled with the target name, the source name and the target name again, each
        // wrapped in bold HTML.
        mergeDialog.setMessage(Html.fromHtml(getString(R.string.project_merge_dialog_hint,
                StringUtils.toBoldHtml(targetProject.name),
                StringUtils.toBoldHtml(sourceProject.name),
                StringUtils.toBoldHtml(targetProject.name))));
        mergeDialog.setDoneButton(R.string.com_merge, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mergeDialog.dismiss();
                mergeProjects(sourceProject, targetProject);
            }
        });
        mergeDialog.show();
    }

    /**
     * Returns true when a project of that name is visible because of this call. An unknown name
     * inserts a fresh visible project with an id from MerchantDao.newId, and a hidden match is
     * made visible again. A visible match returns false, so the caller reports the name as taken.
     */
    private boolean addProject(String projectName) {
        SQLiteDatabase db = getMainDatabase();
        Project project = ProjectDao.getByName(db, projectName);
        if (project == null) {
            project = new Project(MerchantDao.newId(db), projectName, Visibility.VISIBLE);
            ProjectDao.insert(db, project);
            return true;
        } else {
            // a hidden project with the same name is shown again instead of adding a new one
            if (project.visibility == Visibility.INVISIBLE) {
                project.visibility = Visibility.VISIBLE;
                ProjectDao.update(db, project);
                return true;
            }
        }
        return false;
    }

    /**
     * Renames the first selected project, so at least one project must be selected. The rename
     * dialog rechecks hasSelection before calling. Renaming to the same name does nothing. If a
     * visible project already has the target name, a merge is offered instead and nothing is
     * renamed. A hidden project with that name is deleted first and its transactions are moved
     * onto the source, so the name is not duplicated.
     */
    private void renameSelectedProject(String targetName) {
        SQLiteDatabase db = getMainDatabase();

        List<Project> selectedProjects = getSelectedProjects();
        final Project sourceProject = selectedProjects.get(0);
        if (targetName.equals(sourceProject.name)) {
            return;
        }

        Project targetProject = ProjectDao.getByName(db, targetName);
        if (targetProject != null) {
            if (targetProject.visibility != Visibility.INVISIBLE) {
                showMergeDialog(sourceProject, targetProject);
                return;
            } else {
                ProjectDao.delete(getMainDatabase(), targetProject.id);
                TransactionDao.updateProject(getMainDatabase(), targetProject.id, sourceProject.id);
            }
        }

        sourceProject.name = targetName;
        ProjectDao.update(db, sourceProject);
        refreshData(true);
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // The list contents are replaced in place, so ProjectAdapter keeps reading the same
        // instance.
        this.projects.clear();
        List<Project> projects = ProjectDao.getVisibleByTransactionCount(getMainDatabase());
        if (projects != null && !projects.isEmpty()) {
            this.projects.addAll(projects);
        }
        refreshViews();
    }

    public int getSelectedCount() {
        int selectedCount = 0;
        for (int i = 0; i < this.projects.size(); ++i) {
            Project project = this.projects.get(i);
            if (project.selected) {
                ++selectedCount;
            }
        }
        return selectedCount;
    }

    public List<Project> getSelectedProjects() {
        List<Project> selectedProjects = new ArrayList<>();
        for (int i = 0; i < this.projects.size(); ++i) {
            Project project = this.projects.get(i);
            if (project.selected) {
                selectedProjects.add(project);
            }
        }
        return selectedProjects;
    }

    public void clearSelection() {
        for (int i = 0; i < this.projects.size(); ++i) {
            Project project = this.projects.get(i);
            project.selected = false;
        }
    }

    /**
     * Returns true for an empty list. updateTitleActions only offers select-all when hasProjects
     * is true, so this never decides the toggle for zero projects.
     */
    public boolean isAllSelected() {
        for (int i = 0; i < this.projects.size(); ++i) {
            Project project = this.projects.get(i);
            if (!project.selected) {
                return false;
            }
        }
        return true;
    }

    public void selectAll() {
        for (int i = 0; i < this.projects.size(); ++i) {
            Project project = this.projects.get(i);
            project.selected = true;
        }
    }

    /**
     * Sync is offered only outside selection mode.
     */
    public boolean canSync() {
        return !hasSelection();
    }

    public boolean hasProjects() {
        return this.projects.size() > 0;
    }

    public boolean hasSelection() {
        for (int i = 0; i < this.projects.size(); ++i) {
            Project project = this.projects.get(i);
            if (project.selected) {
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
        deleteDialog.setTitle(R.string.project_delete_dialog_title);
        // The hint is formatted with the number of selected projects, for example 3.
        deleteDialog.setMessage(getString(R.string.project_delete_dialog_hint, getSelectedCount()));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
                // The dialog closes first, then the projects are hidden, then the toast shows, and
                // the refresh reloads the now smaller list.
                deleteSelectedProjects();
                showToast(R.string.com_deleted);
                refreshData(true);
            }
        });
        deleteDialog.show();
    }

    public void showRenameDialog() {
        // Returns quietly with no selection, because the dialog is prefilled from the first
        // selected project.
        List<Project> selectedProjects = getSelectedProjects();
        if (selectedProjects == null || selectedProjects.isEmpty()) {
            return;
        }
        final Project sourceProject = selectedProjects.get(0);

        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.com_rename);
        // Names are capped at 64 characters.
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        // The field is prefilled with the current name and the cursor at its end.
        ViewUtils.setTextAndSelectEnd(inputDialog.getEditText(), sourceProject.name);
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDialog.dismiss();
                // The name is trimmed, so input that is only spaces is rejected as empty. The
                // selection is rechecked at confirm time because renameSelectedProject reads it
                // again then, not the one seen when the dialog opened.
                String projectName = inputDialog.getText().toString().trim();

                if (TextUtils.isEmpty(projectName)) {
                    showToast(R.string.project_name_hint);
                    return;
                }

                if (!hasSelection()) {
                    showToast(R.string.project_no_selected);
                    return;
                }

                renameSelectedProject(projectName);
            }
        });
        inputDialog.show();
    }

    public void showAddDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }

        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.project_add);
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDialog.dismiss();
                // The add path uses the text as typed, without trimming.
                String projectName = inputDialog.getText();
                if (TextUtils.isEmpty(projectName)) {
                    showToast(R.string.project_name_hint);
                    return;
                }

                if (addProject(projectName)) {
                    showToast(getString(R.string.project_add_success));
                    refreshData(true);
                } else {
                    showToast(getString(R.string.project_name_exists));
                }
            }
        });
        inputDialog.show();
    }

    /**
     * Returns early only when the FAB is both visible and clickable. A FAB that is visible but not
     * clickable is mid-hide and gets the in-animation again. Clickability serves as the
     * shown/hidden flag for both FAB methods.
     */
    public void showFab() {
        if (fab == null || (fab.getVisibility() == View.VISIBLE && fab.isClickable())) {
            return;
        }

        fab.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_in);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(fabInterpolator);
        fab.startAnimation(animation);
        fab.setClickable(true);
    }

    /**
     * The FAB is marked not clickable at once and set to GONE only when the out-animation ends and
     * it is still not clickable. If showFab ran in between, clickable is true again and the FAB
     * stays visible.
     */
    public void hideFab() {
        if (fab == null || fab.getVisibility() == View.GONE) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_out);
        animation.setInterpolator(fabInterpolator);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!fab.isClickable()) {
                    fab.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fab.startAnimation(animation);
        fab.setClickable(false);
    }

    @Override
    public void onBackPressed() {
        // The first back press while projects are selected only leaves selection mode, and a later
        // press closes the screen.
        if (hasSelection()) {
            clearSelection();
            refreshViews();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project);

        // No data is loaded here, because projects is filled only through onDataRefreshed.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each open dialog is dismissed and released so no dialog window outlives the activity.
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

    private class ProjectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return projects.size();
        }

        @Override
        public Object getItem(int position) {
            return projects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = LayoutInflater.from(ProjectActivity.this)
                        .inflate(R.layout.project_list_item, null);
            }
            final ImageView iconView = (ImageView) view.findViewById(R.id.icon_iv);
            TextView titleView = (TextView) view.findViewById(R.id.title_tv);
            TextView contentView = (TextView) view.findViewById(R.id.content_tv);

            final Project project = projects.get(position);
            titleView.setText(project.name);
            // The count line is formatted from project.sortIndex.
            contentView.setText(getString(R.string.app_transactions_count, project.sortIndex));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While any project is selected, a tap toggles this row's selection. Otherwise
                    // it opens the transactions filtered by this project's id and labelled with
                    // its name.
                    if (hasSelection()) {
                        project.selected = !project.selected;
                        refreshViews();
                    } else {
                        TransactionFilter filter = new TransactionFilter();
                        filter.label = project.name;
                        filter.projectId = project.id;
                        ActivityNavigator.openTransactions(ProjectActivity.this, filter);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press always toggles, so the first long press enters selection mode.
                    project.selected = !project.selected;
                    refreshViews();
                    return true;
                }
            });

            // Selected rows show the selected drawable with no tint, and unselected rows show the
            // grey icon tinted with the folder colour.
            if (project.selected) {
                iconView.clearColorFilter();
                iconView.setImageResource(R.drawable.ic_file_selected);
            } else {
                iconView.setImageResource(R.drawable.ic_assignment_grey600_48dp);
                iconView.setColorFilter(getResources().getColor(R.color.skin_folder_light));
            }

            return view;
        }
    }
}
