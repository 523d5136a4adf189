/*
 * Lists the local backup groups found in the current user's backup directory, newest first, and
 * lets the user open a group, delete all of a group's files through a long-press menu and a
 * confirm dialog, or start a new backup. The list is rebuilt by onDataRefreshed, which reloads
 * groups from BackupFiles into the shared groups field that the adapter reads; deleting a group
 * and finishing a backup both end by calling it. A backup runs in an AsyncTask that creates the
 * backup files, trims old backups to the retain count, saves the new files into the backup path
 * and records the last backup time. Starting a backup is open only to paid members.
 */
package bravevex.lonicera.activity.backup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.BackupFiles;
import bravevex.lonicera.backup.BackupGroup;
import bravevex.lonicera.backup.BackupHelper;
import bravevex.lonicera.backup.LocalBackupConfig;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.NumberUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 本地备份
 */
public class BackupGroupActivity extends TitleActivity {

    private ListView listView;
    private TextView emptyView;
    /**
     * Shared by the adapter and onDataRefreshed; it is cleared and refilled in place, so the
     * adapter always reads this same list object.
     */
    private List<BackupGroup> groups = new ArrayList<>();
    private BaseAdapter adapter;
    /**
     * The menu and the dialog are kept in fields so that opening a new one first dismisses the old
     * one, and so that onDestroy can dismiss whatever is still showing.
     */
    private PopupMenu optionsMenu;
    private ConfirmDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_group);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps no popup or dialog attached to the window of an activity that is
        // being destroyed.
        if (optionsMenu != null) {
            optionsMenu.dismiss();
            optionsMenu = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.backup_local);

        // Settings action in the title bar, with 16dp horizontal padding and tinted with the title
        // foreground colour; tapping it opens the backup settings screen.
        ImageView settingsIV = addActionButton(R.drawable.ic_nav_settings_black, 0, null, getString(R.string.backup_settings));
        settingsIV.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        settingsIV.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        settingsIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openBackupSetting(BackupGroupActivity.this);
            }
        });

        listView = (ListView) findViewById(R.id.backup_group_lv);
        emptyView = (TextView) findViewById(R.id.empty_tv);
        adapter = new BackupGroupAdapter();
        listView.setAdapter(adapter);

        Button backupBtn = (Button) findViewById(R.id.backup_btn);
        backupBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Non-members are sent to the membership screen and no backup task is started.
                if (!getSettings().isPaidMember()) {
                    ActivityNavigator.openVipMember(BackupGroupActivity.this);
                    return;
                }

                // A new task object is made for each click, because an AsyncTask instance can be
                // executed only once.
                new BackupTask().execute();
            }
        });
    }

    /**
     * Shows a one-item delete menu anchored to the long-pressed row; any menu still open from an
     * earlier press is dismissed first.
     */
    private void showItemMenu(View parent, final BackupGroup group) {
        if (optionsMenu != null) {
            optionsMenu.dismiss();
        }
        optionsMenu = new PopupMenu(this);

        optionsMenu.addItem(getString(R.string.com_delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteGroup(group);
            }
        });

        // The 16dp value is used twice: it shifts the menu left and moves it down. The y offset of
        // minus the row height plus 16dp lifts the menu onto the pressed row. Example: with a
        // 1080px-wide screen and 16dp = 48px, x = 1080 × 0.45 − 48 = 438px.
        int xOff = DensityUtils.dpToPx(getApplicationContext(), 16);
        double screenWidth = getResources().getDisplayMetrics().widthPixels;
        optionsMenu.show(parent, (int) (screenWidth * 0.45f - xOff), -parent.getHeight() + xOff);
        PopupWindow window = optionsMenu.getPopupWindow();
        // Resizes the popup to half the screen width, 540px on that same screen.
        window.update((int) (screenWidth * 0.5), -2);
    }

    /**
     * After confirmation, deletes each file of the group in order and stops at the first failed
     * delete, leaving the remaining files on disk. It shows a success or failure toast and then
     * reloads the list. If the group has no files, the dialog only closes: there is no toast and
     * no reload.
     */
    private void confirmDeleteGroup(final BackupGroup group) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(group.name);
        deleteDialog.setMessage(getString(R.string.backup_delete_all_hint));
        deleteDialog.setDoneButton(R.string.app_delete, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                deleteDialog.dismiss();
                if (group.files == null || group.files.isEmpty()) {
                    return;
                }
                boolean isSuccess = true;
                for (int i = 0; i < group.files.size(); i++) {
                    File file = group.files.get(i);
                    boolean deleteSuccess = file.delete();
                    if (!deleteSuccess) {
                        isSuccess = false;
                        break;
                    }
                }
                if (isSuccess) {
                    showToast(R.string.com_deleted);
                } else {
                    showToast(R.string.backup_error_file_delete_failed);
                }
                onDataRefreshed();
            }
        });
        deleteDialog.show();
    }

    /**
     * Renders the groups field directly; the item id is simply the position.
     */
    private class BackupGroupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int i) {
            return groups.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated only when there is no view to recycle. The texts and both
            // listeners are set again on every bind, so a reused row always acts on the group now
            // at this position.
            if (view == null) {
                view = LayoutInflater.from(BackupGroupActivity.this).inflate(R.layout.backup_group_list_item, null);
            }
            final BackupGroup group = groups.get(i);
            TextView nameTV = (TextView) view.findViewById(R.id.name_tv);
            TextView dateTV = (TextView) view.findViewById(R.id.date_tv);
            // Shows the group name followed by its file count, e.g. "Work(3)".
            nameTV.setText(group.name + "(" + group.count + ")");
            dateTV.setText(FormatUtils.formatDateWithLocale(getApplicationContext(), group.time));

            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View view) {
                    ActivityNavigator.openBackupFile(BackupGroupActivity.this, group.id, group.name);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press, so the row's click listener does not
                    // also open the group.
                    showItemMenu(view, group);
                    return true;
                }
            });

            return view;
        }
    }

    /**
     * Reloads the groups from the backup path of the current user and sorts them by time in
     * descending order (b is compared before a): groups with times 100 and 200 end up as [200,
     * 100]. An empty result hides the list and shows the empty text. The adapter is notified only
     * when there is something to show.
     */
    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        groups.clear();
        List<BackupGroup> list = BackupFiles.listBackupGroups(getAccountManager().getLocalBackupConfig().getBackupPath(getApplicationContext(), getSettings().getUserId()));
        if (list != null && !list.isEmpty()) {
            groups.addAll(list);
            Collections.sort(groups, new Comparator<BackupGroup>() {
                @Override
                public int compare(BackupGroup a, BackupGroup b) {
                    return NumberUtils.compare(b.time, a.time);
                }
            });
        }

        if (groups == null || groups.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The error field carries any failure from the background thread to onPostExecute, which runs
     * on the UI thread.
     */
    private final class BackupTask extends AsyncTask<Void, Void, Void> {
        private Throwable error;

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                LoniceraApplication app = (LoniceraApplication) getApplication();
                List<File> files = BackupHelper.createAutoBackups(app, false);
                // If no backup files were produced, the task returns early: nothing is trimmed or
                // saved, the last backup time is unchanged, and the success toast is still shown
                // because error stays null.
                if (files == null || files.isEmpty()) {
                    return null;
                }
                LocalBackupConfig backupConfig = getAccountManager().getLocalBackupConfig();
                // Old backups are trimmed to the retain count before the new files are saved. The
                // backup path is looked up again for every save.
                BackupFiles.deleteOldBackups(backupConfig.getBackupPath(getApplicationContext(), getSettings().getUserId()), backupConfig.getRetainAutoBackupCount());
                for (int i = 0; i < files.size(); i++) {
                    File file = files.get(i);
                    BackupFiles.saveBackup(backupConfig.getBackupPath(getApplicationContext(), getSettings().getUserId()), file);
                    // Each file is deleted once it has been saved into the backup path; the result
                    // of delete is not checked.
                    file.delete();
                }
                // The last backup time is stored only when every earlier step finished without
                // throwing.
                backupConfig.setLastBackupTime(System.currentTimeMillis());
                getAccountManager().saveLocalBackupConfig(backupConfig);
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onBackupFinished(result);
        }

        /**
         * Dismisses the loading dialog first and reloads the list only if the activity is not
         * finishing. It then picks a toast: success when no error was caught; for an IOException,
         * the missing-permission message if storage permission is absent; otherwise, and for every
         * other error, the unknown-error message.
         */
        protected void onBackupFinished(Void result) {
            dismissLoadingDialog();
            if (!isFinishing()) {
                onDataRefreshed();
            }

            if (error == null) {
                showToast(R.string.backup_data_backed_up);
            } else {
                if (error instanceof IOException) {
                    if (!PermissionRequester.hasStoragePermissions(BackupGroupActivity.this)) {
                        showToast(R.string.com_lack_storage_permission);
                    } else {
                        showToast(R.string.com_unknown_error);
                    }
                } else {
                    showToast(R.string.com_unknown_error);
                }
            }
        }
    }


}
