/*
 * Edits the automatic-backup settings of one WebDAV backup config, found by the "id" intent extra.
 * onDataRefreshed rebuilds the items list. It always holds an auto-backup toggle, and while auto
 * backup is on it adds interval and retain-count rows that open ListDialog2 pickers. Every change
 * is written straight to the config and followed by onDataRefreshed, so the rows always show
 * stored values. SettingAdapter draws each SettingItem and resets every view property on each
 * bind.
 */
package bravevex.lonicera.activity.backup.webdav;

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

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.IntervalDays;
import bravevex.lonicera.backup.RetainCount;
import bravevex.lonicera.backup.WebDavBackupConfig;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

public class WebDavBackupSettingActivity extends TitleActivity {
    private BaseAdapter listAdapter;
    private ListDialog2 cycleDialog;
    private ListDialog2 retainDialog;

    private WebDavBackupConfig group;

    private List<SettingItem> items = new ArrayList<>();

    /**
     * The config stays null when the extra is missing or no config matches. The title then falls
     * back to the generic settings string and onDataRefreshed leaves the list empty.
     */
    private void loadGroup() {
        Intent arg = getIntent();
        String id = arg.getStringExtra("id");
        if (!TextUtils.isEmpty(id)) {
            group = getAccountManager().findById(id);
        }

    }

    private void initViews() {
        if (group == null) {
            setTitle(R.string.backup_settings);
        } else {
            setTitleText(group.getName());
        }
        setMoreEnabled(false);

        ListView listView = findViewById(R.id.backup_setting_lv);
        listAdapter = new SettingAdapter();
        listView.setAdapter(listAdapter);
    }

    /**
     * Adds one choice per IntervalDays constant in declaration order. Each listener captures its
     * own final index copy, and a choice stores that constant's days and rebuilds the rows.
     */
    private void showCycleDialog() {
        if (cycleDialog != null) {
            cycleDialog.dismiss();
        }
        cycleDialog = new ListDialog2(this);
        cycleDialog.setTitle(R.string.backup_cycle);
        final IntervalDays[] options = IntervalDays.values();
        for (int i = 0; i < options.length; i++) {
            final int index = i;
            cycleDialog.addItem(options[i].getLabel(getApplicationContext())
                    , new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            group.setIntervalDays(options[index].days);
                            onDataRefreshed();
                        }
                    });
        }
        cycleDialog.setCancelable(true);
        cycleDialog.setCanceledOnTouchOutside(true);
        cycleDialog.show();
    }

    /**
     * Works like showCycleDialog but over RetainCount constants, storing the chosen count as the
     * number of automatic backups to keep.
     */
    private void showRetainDialog() {
        if (retainDialog != null) {
            retainDialog.dismiss();
        }
        retainDialog = new ListDialog2(this);
        retainDialog.setTitle(R.string.backup_retain_auto_count);
        final RetainCount[] options = RetainCount.values();
        for (int i = 0; i < options.length; i++) {
            final int index = i;
            retainDialog.addItem(options[i].getLabel(getApplicationContext())
                    , new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            group.setRetainAutoBackupCount(options[index].count);
                            onDataRefreshed();
                        }
                    });
        }
        retainDialog.setCancelable(true);
        retainDialog.setCanceledOnTouchOutside(true);
        retainDialog.show();
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        if (group == null) {
            return;
        }

        // Rows are rebuilt from scratch, so the interval and retain rows appear or vanish as the
        // toggle changes.
        items.clear();
        items.add(new SettingItem(
                getString(R.string.backup_auto)
                , null
                , true
                , true
                , group.isAutoBackupEnabled(getSixthDatabase())
                , new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Non-members are sent to the membership page and the setting is left unchanged.
                if (!getSettings().isPaidMember()) {
                    //不是VIP
                    ActivityNavigator.openVipMember(WebDavBackupSettingActivity.this);
                    return;
                }

                // Reads the current state again at click time and stores its inverse, so the
                // toggle follows the stored value rather than the row's snapshot.
                group.setAutoBackup(!group.isAutoBackupEnabled(getSixthDatabase()));
                onDataRefreshed();
            }
        }));

        if (group.isAutoBackupEnabled(getSixthDatabase())) {
            // The note shows the stored interval through a formatted day-count string. These rows
            // have no check mark.
            items.add(new SettingItem(
                    getString(R.string.backup_cycle)
                    , getString(R.string.app_day_count, group.getIntervalDays())
                    , group.isAutoBackupEnabled(getSixthDatabase())
                    , false
                    , false
                    , new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    showCycleDialog();
                }
            }));

            items.add(new SettingItem(
                    getString(R.string.backup_retain_auto_count)
                    , getString(R.string.com_number_of_ge, group.getRetainAutoBackupCount())
                    , group.isAutoBackupEnabled(getSixthDatabase())
                    , false
                    , false
                    , new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    showRetainDialog();
                }
            }));
        }

        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup_setting);

        loadGroup();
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

    /**
     * One row's display data: title, an optional note, whether it is enabled and clickable,
     * whether a check mark is shown, its checked state, and its click action.
     */
    private class SettingItem {
        String title;
        String note;
        boolean enabled;
        boolean showCheck;
        boolean checked;
        View.OnClickListener listener;

        SettingItem(String title, String note
                , boolean enabled, boolean showCheck
                , boolean checked, View.OnClickListener listener) {
            this.title = title;
            this.note = note;
            this.enabled = enabled;
            this.showCheck = showCheck;
            this.checked = checked;
            this.listener = listener;
        }
    }

    private class SettingAdapter extends BaseAdapter {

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

        /**
         * Reuses convertView when given, so every visibility, padding, color and listener is set
         * again on each bind to clear state left by the previous row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(WebDavBackupSettingActivity.this)
                        .inflate(R.layout.backup_setting_list_item, null);
            }


            TextView nameTv = convertView.findViewById(R.id.name_tv);
            TextView noteTv = convertView.findViewById(R.id.note_tv);
            ImageView checkIv = convertView.findViewById(R.id.check_iv);
            checkIv.setColorFilter(
                    getResources().getColor(R.color.skin_content_foreground));

            SettingItem item = items.get(position);

            nameTv.setText(item.title);
            nameTv.setTextColor(getResources().getColor(item.enabled ?
                    R.color.skin_content_foreground : R.color.skin_content_foreground_secondary));
            convertView.setEnabled(item.enabled);
            convertView.setOnClickListener(item.listener);
            int padding = DensityUtils.dpToPx(getApplicationContext(), 6);
            // Without a note, the name gets 6dp of top and bottom padding. With a note, the
            // padding is cleared and the note is shown below it.
            if (TextUtils.isEmpty(item.note)) {
                noteTv.setVisibility(View.GONE);
                nameTv.setPadding(0, padding, 0, padding);
            } else {
                noteTv.setVisibility(View.VISIBLE);
                noteTv.setText(item.note);
                nameTv.setPadding(0, 0, 0, 0);
            }

            if (item.showCheck) {
                checkIv.setVisibility(View.VISIBLE);
            } else {
                checkIv.setVisibility(View.GONE);
            }
            // The checked or unchecked checkbox drawable is chosen by item.checked even when the
            // check image is hidden.
            checkIv.setImageResource(item.checked ? com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015
                    : com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);

            return convertView;
        }
    }
}
