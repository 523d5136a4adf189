/*
 * Lists the local backup files for one backup id, newest first, and lets the user restore or
 * delete each one. The id and title come from the launching intent; onDataRefreshed rebuilds the
 * shared backups list from the local backup directory, and BackupFileAdapter renders that same
 * list. Tapping a row's restore text asks for confirmation and runs RestoreTask off the main
 * thread, while a long press opens a popup with a delete action that removes the file and reloads.
 * Each restore outcome is reported as a toast.
 */
package bravevex.lonicera.activity.backup;

import android.content.Intent;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.BackupException;
import bravevex.lonicera.backup.BackupFiles;
import bravevex.lonicera.backup.BackupHelper;
import bravevex.lonicera.backup.BackupInfo;
import bravevex.lonicera.backup.VersionMismatchException;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.NumberUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 备份文件列表界面
 */
public class BackupFileActivity extends TitleActivity {

    /**
     * Set from the intent extras "id" and "name"; the id filters which backups are listed and the
     * name becomes the title. Either is null when its extra is absent.
     */
    private String backupId;
    private String backupName;
    private ListView listView;
    private TextView emptyView;
    private BaseAdapter adapter;
    /**
     * Shared with the adapter; cleared and refilled in place by onDataRefreshed, so the adapter
     * keeps reading the same list instance.
     */
    private List<BackupInfo> backups = new ArrayList<BackupInfo>();


    /**
     * At most one of each is kept: each show method dismisses the previous one, and onDestroy
     * dismisses all three.
     */
    private PopupMenu popupMenu;
    private ConfirmDialog deleteDialog;
    private ConfirmDialog restoreDialog;

    private void readIntent() {
        Intent intent = getIntent();
        backupId = intent.getStringExtra("id");
        backupName = intent.getStringExtra("name");
    }

    private void initViews() {
        setMoreEnabled(false);
        // readIntent must run first, or the title is null.
        setTitleText(backupName);

        listView = findViewById(R.id.backup_file_lv);
        emptyView = findViewById(R.id.empty_tv);

        adapter = new BackupFileAdapter();
        listView.setAdapter(adapter);
    }

    private void showItemMenu(View anchorView, final BackupInfo backup) {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        popupMenu = new PopupMenu(this);
        popupMenu.addItem(getString(R.string.com_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(backup);
            }
        });

        // The popup is placed at 45% of the screen width minus 16dp across and 16dp below the
        // row's top, then sized to half the screen width; at 1080px wide and density 3 that is x =
        // 486 - 48 = 438, y = 48 - row height, width 540px.
        int itemsPadding = DensityUtils.dpToPx(getApplicationContext(), 16);
        double screenWidth = getResources().getDisplayMetrics().widthPixels;
        popupMenu.show(anchorView, (int) (screenWidth * 0.45f - itemsPadding), -anchorView.getHeight() + itemsPadding);
        popupMenu.getPopupWindow().update((int) (screenWidth * 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showRestoreDialog(final BackupInfo backupInfo) {
        if (restoreDialog != null) {
            restoreDialog.dismiss();
        }
        restoreDialog = new ConfirmDialog(this);
        restoreDialog.setTitle(FormatUtils.formatDateAndTime(getApplicationContext(), backupInfo.time));
        restoreDialog.setMessage(getString(R.string.backup_restore_hint));
        restoreDialog.setDoneButton(R.string.backup_restore, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                restoreDialog.dismiss();
                // The dialog is dismissed before the task starts, and the task gets only the
                // backup's file.
                RestoreTask restoreTask = new RestoreTask(backupInfo.file);
                restoreTask.execute();
            }
        });
        restoreDialog.show();
    }

    private void showDeleteDialog(final BackupInfo backupInfo) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(FormatUtils.formatDateAndTime(getApplicationContext(), backupInfo.time));
        deleteDialog.setMessage(getString(R.string.backup_delete_hint));
        deleteDialog.setDoneButton(R.string.app_delete, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                deleteDialog.dismiss();
                // File.delete returns false rather than throwing when the file cannot be removed,
                // which picks the failure toast; the list is reloaded either way.
                boolean ret = backupInfo.file.delete();
                showToast(ret ? R.string.com_deleted : R.string.backup_error_file_delete_failed);
                onDataRefreshed();
            }
        });
        deleteDialog.show();
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        backups.clear();

        // The directory comes from the local backup config for the current user, and only backups
        // matching backupId are listed.
        String backupDir = getAccountManager().getLocalBackupConfig().getBackupPath(getApplicationContext(), getSettings().getUserId());
        List<BackupInfo> backupInfos = BackupFiles.listBackups(backupDir, backupId);
        if (backupInfos != null && !backupInfos.isEmpty()) {
            backups.addAll(backupInfos);
            // Sorts by time in descending order by comparing o2 with o1; times 100, 300, 200
            // become 300, 200, 100.
            Collections.sort(backups, new Comparator<BackupInfo>() {
                @Override
                public int compare(BackupInfo o1, BackupInfo o2) {
                    return NumberUtils.compare(o2.time, o1.time);
                }
            });
        }

        // With no backups the list is hidden and the empty text is shown instead.
        if (backups == null || backups.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            adapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_file);

        readIntent();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (restoreDialog != null) {
            restoreDialog.dismiss();
            restoreDialog = null;
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * 备份文件列表的适配器
     */
    private class BackupFileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return backups.size();
        }

        @Override
        public Object getItem(int position) {
            return backups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id refers to a different backup after a reload changes
            // the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered; a recycled row keeps its
            // views, and every value and listener below is set again for the current backup.
            if (convertView == null) {
                convertView = LayoutInflater.from(BackupFileActivity.this).inflate(R.layout.backup_file_list_item, null);
            }

            final BackupInfo backup = backups.get(position);
            ImageView iconIv = convertView.findViewById(R.id.icon_iv);
            int iconColor = getResources().getColor(R.color.skin_content_foreground_secondary);
            iconIv.setColorFilter(iconColor);

            TextView dateTv = convertView.findViewById(R.id.date_tv);
            TextView countTv = convertView.findViewById(R.id.count_tv);
            TextView recoverTv = convertView.findViewById(R.id.recover_tv);

            // Automatic backups get the auto label in parentheses after the formatted time.
            dateTv.setText(backup.auto ? FormatUtils.formatDateAndTime(getApplicationContext(), backup.time) + "(" + getString(R.string.backup_by_auto) + ")" : FormatUtils.formatDateAndTime(getApplicationContext(), backup.time));
            countTv.setText(getString(R.string.app_transactions_count, backup.transactionCount));

            recoverTv.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Restoring requires a logged-in user; otherwise the membership screen opens
                    // and no dialog is shown.
                    if (!getSettings().isLoggedIn()) {
                        ActivityNavigator.openVipMember(BackupFileActivity.this);
                        return;
                    }
                    showRestoreDialog(backup);
                }
            });

            // Returning true consumes the long press, so no normal click follows it.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemMenu(v, backup);
                    return true;
                }
            });

            return convertView;
        }

    }


    private class RestoreTask extends AsyncTask<Void, Void, Void> {
        private File backupFile;
        /**
         * Set in doInBackground on failure and read in onPostExecute; null means the restore
         * succeeded.
         */
        private Throwable error;

        RestoreTask(File backupFile) {
            this.backupFile = backupFile;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any Throwable is caught, so onPostExecute always runs with either no error or
                // the one thrown.
                BackupHelper.restoreBackup((LoniceraApplication) getApplication(), backupFile);
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissLoadingDialog();

            if (error == null) {
                showToast(R.string.backup_restored);
            } else {
                // Checks run in order and the first match wins; FileNotFoundException is an
                // IOException, so it is tested before the general IOException case, which names
                // missing storage permission only when that permission is absent and otherwise
                // falls through to the unknown error.
                if (error instanceof FileNotFoundException) {
                    showToast(R.string.backup_error_file_not_exists);
                } else if (error instanceof BackupException) {
                    showToast(R.string.backup_error_file_corrupted);
                } else if (error instanceof VersionMismatchException) {
                    showToast(R.string.backup_error_file_unknown_version);
                } else if (error instanceof IOException && !PermissionRequester.hasStoragePermissions(BackupFileActivity.this)) {
                    showToast(R.string.com_lack_storage_permission);
                } else {
                    showToast(R.string.com_unknown_error);
                }
            }
        }
    }

}
