/*
 * Shows the local backup settings as a list of rows, which onDataRefreshed builds from the stored
 * LocalBackupConfig: backup path, auto backup toggle and, only while auto backup is on, backup
 * interval and number of retained auto backups. Each row's click handler changes the config, saves
 * it through the account manager and calls onDataRefreshed to rebuild the rows, so the adapter
 * only renders the items field. The path is changed through a directory chooser launched with
 * request code 100; the static FileListFragment.fileFilter is set before the launch and cleared in
 * onActivityResult. The interval and the retain count are chosen from dialogs that list the
 * IntervalDays and RetainCount values.
 */
package bravevex.lonicera.activity.backup;

import android.content.Intent;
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
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.fs.FileListFragment;
import bravevex.lonicera.activity.fs.FileType;
import bravevex.lonicera.backup.IntervalDays;
import bravevex.lonicera.backup.LocalBackupConfig;
import bravevex.lonicera.backup.RetainCount;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 本地备份设置界面
 */
public class BackupSettingActivity extends TitleActivity {
    /**
     * Rebuilt in place by onDataRefreshed; the adapter reads rows from it by position.
     */
    private List<BackupSettingItem> items = new ArrayList<>();
    private BaseAdapter adapter;
    /**
     * Both dialogs are kept so that reopening one dismisses the previous instance, and so that
     * onDestroy can dismiss whichever is still open.
     */
    private ListDialog2 cycleDialog;
    private ListDialog2 retainDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_setting);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cycleDialog != null) {
            cycleDialog.dismiss();
            cycleDialog = null;
        }
        if (retainDialog != null) {
            retainDialog.dismiss();
            retainDialog = null;
        }
    }

    private void initViews() {
        setTitle(R.string.backup_settings);
        setMoreEnabled(false);

        ListView listView = (ListView) findViewById(R.id.backup_setting_lv);
        adapter = new BackupSettingAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * One settings row. A non-empty note shows under the title. enabled sets both the title colour
     * and whether the row accepts clicks. checkable shows the check icon, and checked picks which
     * check drawable it displays.
     */
    private class BackupSettingItem {
        String title;
        String note;
        boolean enabled;
        boolean checkable;
        boolean checked;
        View.OnClickListener clickListener;

        public BackupSettingItem(String title, String note, boolean enabled, boolean checkable,
                                  boolean checked, View.OnClickListener clickListener) {
            this.title = title;
            this.note = note;
            this.enabled = enabled;
            this.checkable = checkable;
            this.checked = checked;
            this.clickListener = clickListener;
        }
    }

    private class BackupSettingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Because rows are recycled, every property (colour, enabled state, listener, note
         * visibility, padding, check icon) is set on each bind, so nothing from a previous row
         * carries over.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(BackupSettingActivity.this).inflate(R.layout.backup_setting_list_item, null);
            }
            TextView nameTV = view.findViewById(R.id.name_tv);
            TextView noteTV = view.findViewById(R.id.note_tv);
            ImageView checkIV = view.findViewById(R.id.check_iv);

            checkIV.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
            final BackupSettingItem item = items.get(i);
            nameTV.setText(item.title);
            nameTV.setTextColor(item.enabled ? getResources().getColor(R.color.skin_content_foreground) : getResources().getColor(R.color.skin_content_foreground_secondary));
            view.setEnabled(item.enabled);
            view.setOnClickListener(item.clickListener);

            int verticalPadding = DensityUtils.dpToPx(getApplicationContext(), 6);
            // Without a note, the title gets 6dp padding above and below so the row does not
            // collapse to a single short line. With a note, the padding is zero, since the note
            // adds the height.
            if (TextUtils.isEmpty(item.note)) {
                noteTV.setVisibility(View.GONE);
                nameTV.setPadding(0, verticalPadding, 0, verticalPadding);
            } else {
                noteTV.setVisibility(View.VISIBLE);
                noteTV.setText(item.note);
                nameTV.setPadding(0, 0, 0, 0);
            }

            if (item.checkable) {
                checkIV.setVisibility(View.VISIBLE);
            } else {
                checkIV.setVisibility(View.GONE);
            }

            checkIV.setImageResource(item.checked ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
            return view;
        }
    }

    /**
     * Rebuilds all rows from a fresh config, in this order: path, auto backup, then interval and
     * retain count only while auto backup is enabled. The click handlers capture this config
     * instance.
     */
    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        items.clear();
        final LocalBackupConfig config = getAccountManager().getLocalBackupConfig();
        // The path row shows the current backup path as its note and has no check icon.
        items.add(new BackupSettingItem(getString(R.string.backup_path), config.getBackupPath(getApplicationContext(), getSettings().getUserId()), true, false, false, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The chooser reads this static filter, so only directories are listed. It stays
                // set until onActivityResult clears it.
                FileListFragment.fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                };
                ActivityNavigator.openFileChooserForResult(BackupSettingActivity.this, 
                        BackupSettingActivity.this.getResources().getString(R.string.backup_select_path), 
                        FileType.DIRECTORY, config.getBackupPath(getApplicationContext(), getSettings().getUserId()), 100);
            }
        }));

        // The checked state comes from isAutoBackupEnabled(getSixthDatabase()), the same call that
        // decides below whether the interval and retain rows exist.
        items.add(new BackupSettingItem(getString(R.string.backup_auto), null, true, true, config.isAutoBackupEnabled(getSixthDatabase()), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Non-members are sent to the membership screen and the toggle is left unchanged.
                if (!getSettings().isPaidMember()) {
                    ActivityNavigator.openVipMember(BackupSettingActivity.this);
                    return;
                }
                // The new value is the inverse of what isAutoBackupEnabled reports now, then the config
                // is saved and the rows rebuilt.
                config.setAutoBackup(!config.isAutoBackupEnabled(getSixthDatabase()));
                getAccountManager().saveLocalBackupConfig(config);
                onDataRefreshed();
            }
        }));
        if (config.isAutoBackupEnabled(getSixthDatabase())) {
            // The enabled argument repeats isAutoBackupEnabled, which is always true inside this
            // branch, so both rows are clickable. The note formats the interval, e.g. 7 days into
            // the day-count string.
            items.add(new BackupSettingItem(getString(R.string.backup_cycle), getString(R.string.app_day_count, config.getIntervalDays()), config.isAutoBackupEnabled(getSixthDatabase()), false, false, new ThrottledClickListener() {
                @Override
                public void onSingleClick(View view) {
                    showCycleDialog();
                }
            }));
            items.add(new BackupSettingItem(getString(R.string.backup_retain_auto_count), getString(R.string.com_number_of_ge, config.getRetainAutoBackupCount()), config.isAutoBackupEnabled(getSixthDatabase()), false, false, new ThrottledClickListener() {
                @Override
                public void onSingleClick(View view) {
                    showRetainDialog();
                }
            }));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The filter is cleared before any early return, so it is reset even when the chooser is
     * cancelled. Only request 100 is handled: the chosen directory arrives as a File under the
     * "file" extra, and its absolute path becomes the new backup path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        FileListFragment.fileFilter = null;
        if (resultCode != RESULT_OK || intent == null) {
            return;
        }
        if (requestCode == 100) {
            File file = (File) intent.getSerializableExtra("file");
            if (file == null) {
                return;
            }
            LocalBackupConfig config = getAccountManager().getLocalBackupConfig();
            config.setBackupPath(file.getAbsolutePath());
            getAccountManager().saveLocalBackupConfig(config);
            onDataRefreshed();
        }
    }

    /**
     * Lists one entry per IntervalDays value, in declaration order. Each listener captures its own
     * index, fetches a fresh config, stores that value's days, saves and rebuilds the rows.
     */
    private void showCycleDialog() {
        if (cycleDialog != null) {
            cycleDialog.dismiss();
        }
        cycleDialog = new ListDialog2(this);
        cycleDialog.setTitle(R.string.backup_cycle);
        final IntervalDays[] intervals = IntervalDays.values();
        for (int i = 0; i < intervals.length; i++) {
            final int index = i;
            cycleDialog.addItem(intervals[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocalBackupConfig config = getAccountManager().getLocalBackupConfig();
                    config.setIntervalDays(intervals[index].days);
                    getAccountManager().saveLocalBackupConfig(config);
                    onDataRefreshed();
                }
            });
        }
        cycleDialog.setCancelable(true);
        cycleDialog.setCanceledOnTouchOutside(true);
        cycleDialog.show();
    }

    /**
     * Same pattern as showCycleDialog, using the RetainCount values: the chosen count is stored as
     * the number of auto backups to keep, which BackupGroupActivity passes when trimming old
     * backups.
     */
    private void showRetainDialog() {
        if (retainDialog != null) {
            retainDialog.dismiss();
        }
        retainDialog = new ListDialog2(this);
        retainDialog.setTitle(R.string.backup_retain_auto_count);
        final RetainCount[] retainCounts = RetainCount.values();
        for (int i = 0; i < retainCounts.length; i++) {
            final int index = i;
            retainDialog.addItem(retainCounts[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocalBackupConfig config = getAccountManager().getLocalBackupConfig();
                    config.setRetainAutoBackupCount(retainCounts[index].count);
                    getAccountManager().saveLocalBackupConfig(config);
                    onDataRefreshed();
                }
            });
        }
        retainDialog.setCancelable(true);
        retainDialog.setCanceledOnTouchOutside(true);
        retainDialog.show();
    }

}
