/*
 * Lists the backups stored under one WebDAV backup configuration, chosen by the "id" intent extra,
 * and runs refresh, delete and upload jobs as AsyncTasks. onDataRefreshed rebuilds the shared
 * items list from a fresh BackupManager, sorts it newest first and feeds BackupGroupAdapter. Each
 * task calls onDataRefreshed again from onPostExecute unless the activity is finishing. The three
 * volatile flags act as one busy lock: every starter checks isIdle and sets its flag on the UI
 * thread, and the task clears it in onPostExecute, so a new job can't start while another runs.
 * Progress from worker threads reaches the message dialog through showProgress, which posts to the
 * handler.
 */
package bravevex.lonicera.activity.backup.webdav;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.webdav.WebDavFileSystem;
import bravevex.android.sdk.webdav.impl.SardineException;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.BackupGroup;
import bravevex.lonicera.backup.BackupHelper;
import bravevex.lonicera.backup.BackupManager;
import bravevex.lonicera.backup.WebDavBackupConfig;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.NumberUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

public class WebDavBackupGroupActivity extends TitleActivity {
    private BaseAdapter listAdapter;
    private PopupMenu itemMenu;
    private ConfirmDialog deleteDialog;
    private ConfirmDialog exitDialog;

    private TextView emptyView;

    private String groupId;
    private ListView listView;
    private List<BackupGroup> items = new ArrayList<>();
    /**
     * Busy flags. Each is set on the UI thread just before its task starts and cleared in that
     * task's onPostExecute. While any one is true, isIdle refuses new work.
     */
    private volatile boolean backingUp = false;
    private volatile boolean deleting = false;
    private volatile boolean refreshing = false;

    /**
     * Comes from the "isNeedRefresh" extra. The first onDataRefreshed consumes it and starts one
     * RefreshTask.
     */
    private boolean needRefresh = false;


    private void loadIntent() {
        Intent arg = getIntent();
        groupId = arg.getStringExtra("id");
        needRefresh = arg.getBooleanExtra("isNeedRefresh", false);
    }

    /**
     * Returns null when there is no id or no matching config, and setupViews then passes that null
     * to setTitleText.
     */
    private String getGroupName() {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }

        WebDavBackupConfig group = getAccountManager().findById(groupId);
        if (group == null) {
            return null;
        }

        return group.getName();
    }

    /**
     * A null result, from a missing id or config, is handled by onDataRefreshed the same way as an
     * empty list.
     */
    private List<BackupGroup> getBackupItems() {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }

        BackupManager backupManager = createBackupManager();
        if (backupManager == null) {
            return null;
        }

        return backupManager.listBackups();
    }

    private void setupViews() {
        setMoreEnabled(true);
        setTitleText(getGroupName());

        dismissTitleMenu();
        // Refresh downloads through RefreshTask and is refused while another job is busy.
        addMenuItem(getString(R.string.app_refresh), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!isIdle()) {
                    return;
                }

                refreshing = true;
                new RefreshTask().execute();


            }
        });

        addMenuItem(getString(R.string.app_settings), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openWebDavBackupSetting(WebDavBackupGroupActivity.this, groupId);
            }
        });

        // Exit only opens its confirm dialog when nothing is running and the config still exists.
        addMenuItem(getString(R.string.com_exit), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!isIdle()) {
                    return;
                }

                if (TextUtils.isEmpty(groupId)) {
                    return;
                }

                final WebDavBackupConfig group = getAccountManager().findById(groupId);
                if (group == null) {
                    return;
                }

                showExitDialog(group);
            }
        });

        listView = findViewById(R.id.backup_group_lv);
        emptyView = findViewById(R.id.empty_tv);
        listAdapter = new BackupGroupAdapter();
        listView.setAdapter(listAdapter);

        Button backupBtn = findViewById(R.id.backup_btn);
        backupBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The membership check runs before isIdle, so non-members are redirected even
                // while another task is busy.
                if (!getSettings().isPaidMember()) {
                    //不是VIP，不能备份
                    ActivityNavigator.openVipMember(WebDavBackupGroupActivity.this);
                    return;
                }

                if (!isIdle()) {
                    return;
                }

                backingUp = true;
                new BackupTask().execute();
            }
        });
    }

    /**
     * The flags are checked in a fixed order, so only one toast appears and a running backup is
     * reported ahead of a delete or refresh.
     */
    private boolean isIdle() {
        if (backingUp) {
            showToast(R.string.backup_backup_doing);
            return false;
        }

        if (deleting) {
            showToast(R.string.backup_delete_doing);
            return false;
        }

        if (refreshing) {
            showToast(R.string.backup_refresh_doing);
            return false;
        }

        return true;
    }

    /**
     * Builds a new manager on every call and returns null when the config can't be found. Each
     * task keeps its own instance.
     */
    private BackupManager createBackupManager() {
        WebDavBackupConfig group = getAccountManager().findById(groupId);
        if (group == null) {
            return null;
        }

        return new BackupManager(getApplicationContext(), group);
    }

    /**
     * Called from doInBackground threads. Posting to the handler moves the dialog update off the
     * worker thread. The string is formatted with both numbers; DeleteTask with 4 files posts
     * (1,4) through (4,4), one before each deletion.
     */
    private void showProgress(final int resId, final int progress, final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showMessageDialog(getString(resId, progress, count));
            }
        });
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // The list is cleared before reloading, so a failed or empty load leaves no stale rows.
        items.clear();
        List<BackupGroup> bs = getBackupItems();
        if (bs != null && !bs.isEmpty()) {
            items.addAll(bs);

            Collections.sort(items, new Comparator<BackupGroup>() {
                @Override
                public int compare(BackupGroup item1, BackupGroup item2) {
                    // The arguments are swapped to get descending time order. With times 100 and
                    // 200, the item at 200 is listed first.
                    return NumberUtils.compare(item2.time, item1.time);
                }
            });
        }

        if (items == null || items.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            listAdapter.notifyDataSetChanged();
        }

        // The flag is cleared before the busy check, so if a job is already running the automatic
        // refresh is dropped, not retried.
        if (needRefresh) {
            needRefresh = false;
            if (!isIdle()) {
                return;
            }

            refreshing = true;
            new RefreshTask().execute();
        }
    }

    /**
     * Dismisses any earlier menu so only one stays open. The menu is offset to 45% of the screen
     * width minus 16dp horizontally, and from the top of the anchor plus 16dp vertically, then
     * resized to half the screen width. On a 1080 px screen at density 3: rightMargin 48, x offset
     * 486 - 48 = 438, width 540.
     */
    private void showItemMenu(View anchor, final BackupGroup item) {
        if (itemMenu != null) {
            itemMenu.dismiss();
        }
        itemMenu = new PopupMenu(this);
        itemMenu.addItem(getString(R.string.com_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(item);
            }
        });

        final int rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        itemMenu.show(anchor, (int) ((double) dm.widthPixels * 0.45f - rightMargin),
                -anchor.getHeight() + rightMargin);
        itemMenu.getPopupWindow().update((int) (dm.widthPixels * 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup_group);

        // loadIntent must run before setupViews, which reads groupId for the title and the menu
        // actions.
        loadIntent();
        setupViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses every dialog and popup still open so none outlives the destroyed activity.
        if (itemMenu != null) {
            itemMenu.dismiss();
            itemMenu = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }

    private void handleError(Throwable error) {
        // Connectivity is checked first, so while offline every error is reported as no network.
        if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
            showToast(R.string.app_no_network);
            return;
        }

        // SocketTimeoutException is itself an IOException, so it has to be tested before the
        // IOException branch to get its own message.
        if (error instanceof SocketTimeoutException) {
            showToast(R.string.backup_webdav_connect_timeout);
        } else if (error instanceof SardineException) {
            showToast(R.string.backup_webdav_connect_failed);
        } else if (error instanceof IOException) {
            // For other I/O failures, a missing storage permission is offered as the likely cause;
            // otherwise the error is unknown.
            if (!PermissionRequester.hasStoragePermissions(this)) {
                showToast(R.string.com_lack_storage_permission);
            } else {
                showToast(R.string.com_unknown_error);
            }
        } else {
            showToast(R.string.com_unknown_error);
        }
    }

    private void showDeleteDialog(final BackupGroup item) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(item.name);
        deleteDialog.setMessage(getString(R.string.backup_delete_all_hint));
        deleteDialog.setDoneButton(R.string.app_delete, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog closes before the busy check, so a refused delete still dismisses it.
                deleteDialog.dismiss();

                if (!isIdle()) {
                    return;
                }

                deleting = true;
                new DeleteTask(item).execute();
            }
        });
        deleteDialog.show();
    }

    private void showExitDialog(final WebDavBackupConfig group) {
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        exitDialog = new ConfirmDialog(this);
        exitDialog.setTitle(group.getName());
        exitDialog.setMessage(getString(R.string.backup_exit_message, group.getName()));
        exitDialog.setDoneButton(R.string.com_exit, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitDialog.dismiss();

                // This account's local cache of the group is deleted before the config is
                // deleted. A failure here is only logged, and the exit still goes ahead.
                try {
                    FileUtils.deleteFile(
                            group.getLocalCachePath(getApplicationContext(), getSettings().getUserId()));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Removing the config makes this screen meaningless, so the activity finishes
                // right after.
                group.delete();

                showToast(R.string.com_exited);
                finish();
            }
        });
        exitDialog.show();
    }

    /**
     * Renders BackupGroup rows from the activity's items list, using list positions as ids.
     */
    private class BackupGroupAdapter extends BaseAdapter {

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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(WebDavBackupGroupActivity.this)
                        .inflate(R.layout.backup_group_list_item, null);
            }

            final BackupGroup item = items.get(position);

            TextView nameTv = convertView.findViewById(R.id.name_tv);
            TextView dateTv = convertView.findViewById(R.id.date_tv);

            nameTv.setText(item.name + "(" + item.count + ")");
            dateTv.setText(FormatUtils.formatDateAndTime(getApplicationContext(), item.time));

            // Both listeners are reassigned on every bind, so a reused row acts on its current
            // item and not on the one it showed before.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Opens the file list of this backup, passing the config id with the item's id
                    // and name.
                    ActivityNavigator.openWebDavBackupFile(WebDavBackupGroupActivity.this, groupId, item.id, item.name);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemMenu(v, item);
                    // Returning true consumes the long press, so the click listener isn't also
                    // fired.
                    return true;
                }
            });

            return convertView;
        }
    }

    private final class RefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created when the task is constructed on the UI thread. If the config is gone it is null,
         * the task does nothing, and the success toast still shows because no error was stored.
         */
        private BackupManager manager = createBackupManager();
        private Throwable error;

        @Override
        protected void onPreExecute() {
            showMessageDialog(R.string.backup_dialog_download_prepare);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (manager == null) {
                    return null;
                }

                manager.restoreBackup(new WebDavFileSystem.ProgressListener() {
                    @Override
                    public void onProgress(int progress, int count) {
                        showProgress(R.string.backup_dialog_download_progress, progress, count);
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The busy flag is cleared before the list reload, so the needRefresh path in
            // onDataRefreshed can pass isIdle.
            refreshing = false;
            dismissMessageDialog();
            if (!isFinishing()) {
                onDataRefreshed();
            }

            if (error == null) {
                showToast(R.string.com_refreshed);
            } else {
                handleError(error);
            }
        }
    }

    /**
     * Deletes every file of one BackupGroup through BackupManager.deleteBackup. It has no
     * onPreExecute, so the message dialog first appears with the first progress post.
     */
    private final class DeleteTask extends AsyncTask<Void, Void, Void> {
        private BackupGroup item;
        private BackupManager manager;
        private Throwable error;

        public DeleteTask(BackupGroup group) {
            item = group;
            manager = createBackupManager();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (manager == null) {
                    return null;
                }

                // Deletion is sequential, and an exception from any file ends the loop, leaving
                // the later files in place.
                if (item.files != null && !item.files.isEmpty()) {
                    for (int i = 0; i < item.files.size(); i++) {
                        WebDavBackupGroupActivity.this.showProgress(R.string.backup_dialog_delete_progress, i + 1,
                                item.files.size());

                        File file = item.files.get(i);
                        manager.deleteBackup(file);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            deleting = false;
            dismissMessageDialog();
            if (!isFinishing()) {
                onDataRefreshed();
            }

            if (error == null) {
                showToast(R.string.com_deleted);
            } else {
                handleError(error);
            }
        }
    }

    /**
     * Builds local backup files with BackupHelper.createAutoBackups, uploads them to the config's
     * remote directory and removes the local copies.
     */
    private final class BackupTask extends AsyncTask<Void, Integer, Void> {
        private Throwable error;

        @Override
        protected void onPreExecute() {
            showMessageDialog(R.string.backup_dialog_backup_prepare);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<File> files = BackupHelper.createAutoBackups((LoniceraApplication) getApplication(),
                        false);
                backupFiles(files);
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            }

            return null;
        }

        /**
         * Prepares the remote directory, then runs cleanOldBackups before any upload. Each file is
         * uploaded and deleted locally in turn. The last-backup time is stored only after every
         * upload succeeds.
         */
        private void backupFiles(List<File> files) throws IOException {
            if (files == null || files.isEmpty()) {
                return;
            }

            try {
                // These early returns store no error, so onPostExecute shows the backed-up toast.
                // The finally block still removes the local files.
                if (TextUtils.isEmpty(groupId)) {
                    return;
                }

                final WebDavBackupConfig group = getAccountManager().findById(groupId);
                if (group == null) {
                    return;
                }

                BackupManager backupManager = new BackupManager(getApplicationContext(), group);

                backupManager.ensureRemoteDirectory();

                backupManager.cleanOldBackups();

                for (int i = 0; i < files.size(); i++) {
                    showProgress(R.string.backup_dialog_backup_progress, i + 1, files.size());

                    File file = files.get(i);
                    backupManager.uploadBackup(file);
                    // Deleting right after upload removes each finished file. The finally loop
                    // repeats delete for all files, covering those never reached.
                    file.delete();
                }

                group.setLastBackupTime(System.currentTimeMillis());
            } finally {
                //不管成功、失败，都需删除残留的文件
                for (File file : files) {
                    file.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            backingUp = false;
            dismissMessageDialog();
            if (!isFinishing()) {
                onDataRefreshed();
            }
            if (error == null) {
                showToast(R.string.backup_data_backed_up);
            } else {
                handleError(error);
            }
        }
    }
}
