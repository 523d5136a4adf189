/*
 * Shows the backups stored for one book under one saved WebDAV backup account, newest first, and
 * lets the user restore or delete them. onCreate reads the intent extras and wires the list.
 * onDataRefreshed rebuilds the shared backupFiles list through a BackupManager made from the
 * account config, and BackupFileAdapter binds rows straight from that list. Restore and delete
 * each run in an AsyncTask: it shows the loading dialog, catches any Throwable off the main
 * thread, then maps the failure to a toast on the main thread. Delete also refreshes the list
 * afterwards.
 */
package bravevex.lonicera.activity.backup.webdav;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.webdav.impl.SardineException;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.BackupException;
import bravevex.lonicera.backup.BackupHelper;
import bravevex.lonicera.backup.BackupInfo;
import bravevex.lonicera.backup.BackupManager;
import bravevex.lonicera.backup.VersionMismatchException;
import bravevex.lonicera.backup.WebDavBackupConfig;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.NumberUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 已有的备份文件列表展示界面
 */
public class WebDavBackupFileActivity extends TitleActivity {
    /**
     * Shared by onDataRefreshed and the adapter. It is cleared and refilled in place, never
     * replaced, so the adapter always reads the current contents. It is only changed on the main
     * thread.
     */
    private List<BackupInfo> backupFiles = new ArrayList<>();
    /**
     * Key used to look up the WebDavBackupConfig. If it is absent or empty, no manager is built
     * and the list stays empty.
     */
    private String settingId;
    private String bookId;
    private String backupName;
    private TextView emptyView;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Dialogs and menu are kept in fields so that opening one again dismisses the earlier
     * instance, and onDestroy can close whichever is still showing.
     */
    private ConfirmDialog restoreDialog;
    private ConfirmDialog deleteDialog;
    private PopupMenu itemMenu;

    /**
     * getStringExtra returns null for a missing extra. settingId is checked for emptiness later,
     * while bookId and backupName are passed on as they are.
     */
    private void loadArguments() {
        Intent intent = getIntent();
        this.settingId = intent.getStringExtra("settingId");
        this.bookId = intent.getStringExtra("bookId");
        this.backupName = intent.getStringExtra("name");
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitleText(this.backupName);

        this.listView = (ListView) this.findViewById(R.id.backup_file_lv);
        this.emptyView = (TextView) this.findViewById(R.id.empty_tv);
        this.adapter = new BackupFileAdapter();
        this.listView.setAdapter(this.adapter);
    }

    /**
     * Returns null when there is no settingId or the config no longer exists. Otherwise it returns
     * what the manager lists for bookId. Callers treat null and an empty list alike.
     */
    private List<BackupInfo> loadBackupFiles() {
        if (TextUtils.isEmpty(this.settingId)) {
            return null;
        }

        BackupManager manager = getBackupManager();
        if (manager == null) {
            return null;
        }

        return manager.listBackups(this.bookId);
    }

    /**
     * Builds a fresh BackupManager on every call with nothing cached, so a config removed
     * meanwhile yields null here.
     */
    private BackupManager getBackupManager() {
        WebDavBackupConfig config = getAccountManager().findById(this.settingId);
        if (config == null) {
            return null;
        }

        return new BackupManager(getApplicationContext(), config);
    }

    private void showItemMenu(View anchor, final BackupInfo info) {
        if (itemMenu != null) {
            itemMenu.dismiss();
        }
        itemMenu = new PopupMenu(this);
        itemMenu.addItem(getString(R.string.com_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(info);
            }
        });
        // Example: if 16dp converts to 48px on a 1080px-wide screen, the menu is offset
        // 1080*0.45-48 = 438px right and (48 - anchor height) px vertically, then resized to 540px
        // wide.
        int minMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        double width = getResources().getDisplayMetrics().widthPixels;
        itemMenu.show(anchor, (int) (width * 0.45f - minMargin), -anchor.getHeight() + minMargin);
        itemMenu.getPopupWindow().update((int) (width * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showRestoreDialog(final BackupInfo info) {
        if (restoreDialog != null) {
            restoreDialog.dismiss();
        }

        restoreDialog = new ConfirmDialog(this);
        restoreDialog.setTitle(FormatUtils.formatDateTimeLocal(getApplicationContext(), info.time));
        restoreDialog.setMessage(getString(R.string.backup_restore_hint));
        restoreDialog.setDoneButton(R.string.backup_restore, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                restoreDialog.dismiss();

                //立即恢复
                RestoreBackupTask task = new RestoreBackupTask(info.file);
                task.execute();
            }
        });

        restoreDialog.show();
    }

    private void showDeleteDialog(final BackupInfo info) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(FormatUtils.formatDateTimeLocal(getApplicationContext(), info.time));
        deleteDialog.setMessage(getString(R.string.backup_delete_hint));
        deleteDialog.setDoneButton(R.string.app_delete, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                deleteDialog.dismiss();

                // Checked here so no task starts when the account config is gone. The task then
                // builds its own manager in its constructor.
                BackupManager manager = getBackupManager();
                if (manager == null) {
                    return;
                }

                DeleteBackupTask task = new DeleteBackupTask(info.file);
                task.execute();
            }
        });

        deleteDialog.show();
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // Cleared before loading so a failed or empty load shows the empty view instead of stale
        // rows.
        this.backupFiles.clear();
        List<BackupInfo> list = loadBackupFiles();
        if (list != null && !list.isEmpty()) {
            this.backupFiles.addAll(list);
            Collections.sort(this.backupFiles, new Comparator<BackupInfo>() {
                @Override
                public int compare(BackupInfo o1, BackupInfo o2) {
                    // Arguments are swapped to sort descending: times 100 and 200 put 200 first.
                    return NumberUtils.compare(o2.time, o1.time);//日期降序排列
                }
            });
        }

        // When empty, the adapter is not notified because the list is hidden anyway. The next
        // non-empty refresh notifies it.
        if (backupFiles == null || backupFiles.isEmpty()) {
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
        // The layout must be set before initViews looks up views, and loadArguments must run first
        // because the title uses backupName.
        setContentView(R.layout.backup_file);
        loadArguments();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each popup is dismissed and released so none stays attached to the destroyed window.
        if (restoreDialog != null) {
            restoreDialog.dismiss();
            restoreDialog = null;
        }

        if (itemMenu != null) {
            itemMenu.dismiss();
            itemMenu = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * 恢复备份任务
     */
    private class RestoreBackupTask extends AsyncTask<Void, Void, Void> {
        private File file;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the value visible
         * across the two threads.
         */
        private Throwable error;

        RestoreBackupTask(File file) {
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Every Throwable is caught so that any failure reaches onPostExecute as a toast
                // and never crashes the worker thread.
                BackupHelper.restoreBackup((LoniceraApplication) getApplication(), file);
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
            } else if (error instanceof FileNotFoundException) {
                showToast(R.string.backup_error_file_not_exists);
            } else if (error instanceof BackupException) {
                showToast(R.string.backup_error_file_corrupted);
            } else if (error instanceof VersionMismatchException) {
                showToast(R.string.backup_error_file_unknown_version);
            } else if (error instanceof IOException) {
                // A generic IOException is reported as missing storage permission when that
                // permission is absent, and otherwise as an unknown error.
                if (!PermissionRequester.hasStoragePermissions(WebDavBackupFileActivity.this)) {
                    showToast(R.string.com_lack_storage_permission);
                } else {
                    showToast(R.string.com_unknown_error);
                }
            } else {
                showToast(R.string.com_unknown_error);
            }
        }
    }

    /**
     * 删除备份任务
     */
    private final class DeleteBackupTask extends AsyncTask<Void, Void, Void> {
        /**
         * Obtained on the main thread when the task is created. If the config has vanished it is
         * null: the deletion is skipped, error stays null and the deleted toast is shown.
         */
        private BackupManager store;
        private File file;
        private Throwable error;

        public DeleteBackupTask(File f) {
            this.file = f;
            this.store = getBackupManager();
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            try {
                if (store == null) {
                    return null;
                }

                store.deleteBackup(file);
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissLoadingDialog();
            // The list is reloaded after success and after failure, so it shows what the server
            // holds now, unless the activity is already finishing.
            if (!isFinishing()) {
                onDataRefreshed();
            }

            if (error == null) {
                showToast(R.string.com_deleted);
            } else {
                showError(error);
            }
        }

        private void showError(Throwable e) {
            // Network availability is tested first, so without a connection every error, timeouts
            // included, is reported as no network.
            if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                showToast(R.string.app_no_network);
            } else if (e instanceof SocketTimeoutException) {
                showToast(R.string.backup_webdav_connect_timeout);
            } else if (e instanceof SardineException) {
                showToast(R.string.backup_webdav_connect_failed);
            } else if (e instanceof IOException) {
                if (!PermissionRequester.hasStoragePermissions(WebDavBackupFileActivity.this)) {
                    showToast(R.string.com_lack_storage_permission);
                } else {
                    showToast(R.string.com_unknown_error);
                }
            } else {
                showToast(R.string.com_unknown_error);
            }
        }
    }

    /**
     * 备份列表项的适配器
     */
    private class BackupFileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the activity's list directly, so notifyDataSetChanged after refilling is
            // enough to update the rows.
            return backupFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return backupFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions and change when the list is re-sorted or shrinks.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated without a parent only when none is
            // passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(WebDavBackupFileActivity.this)
                        .inflate(R.layout.backup_file_list_item, null);
            }

            final BackupInfo info = backupFiles.get(position);

            ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
            iconIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            TextView dateTv = (TextView) convertView.findViewById(R.id.date_tv);
            TextView countTv = (TextView) convertView.findViewById(R.id.count_tv);
            TextView recoverTv = (TextView) convertView.findViewById(R.id.recover_tv);

            // Automatic backups get a suffix after the formatted time so they can be told apart
            // from manual ones.
            dateTv.setText(info.auto ?
                    FormatUtils.formatDateTimeLocal(getApplicationContext(), info.time) + "(" + getString(R.string.backup_by_auto) + ")"
                    : FormatUtils.formatDateTimeLocal(getApplicationContext(), info.time));
            countTv.setText(getString(R.string.app_transactions_count, info.transactionCount));
            // Listeners are set again on every bind because a recycled row would otherwise keep
            // the previous row's BackupInfo.
            recoverTv.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Restore is limited to paid members; others are sent to the membership screen
                    // and no dialog opens.
                    if (!getSettings().isPaidMember()) {
                        ActivityNavigator.openVipMember(WebDavBackupFileActivity.this);
                        return;
                    }
                    showRestoreDialog(info);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showItemMenu(view, info);
                    // Returning true consumes the long press so no normal click follows it.
                    return true;
                }
            });

            return convertView;
        }

    }


}
