/*
 * Sync settings screen with two toggles. Auto sync is listed first, and only-Wi-Fi sync is
 * disabled whenever auto sync is off.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

import com.buxiang.jizhang.R;

/**
 * 数据同步窗口
 *
 */
public class SyncActivity extends AbstractOptionActivity {
    @Override
    public String getOptionsTitle() {
        return getString(R.string.setting_sync);
    }

    @Override
    public void loadOptions() {
        OptionItem onlyWifiOptionItem = new OptionItem(getString(R.string.setting_sync_only_wifi),
                null, true, getAccountManager().isOnlyWifiSync(), new OptionClickListener() {
            @Override
            public void onClick2(View v, OptionItem optionItem) {
                getAccountManager().setOnlyWifiSync(optionItem.checked);
            }
        });

        OptionItem autoSyncOptionItem = new OptionItem(getString(R.string.setting_sync_auto),
                getString(R.string.setting_sync_auto_hint), true, getAccountManager().isAutoSync(),
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        getAccountManager().setAutoSync(optionItem.checked);
                        // The only-Wi-Fi row is enabled or disabled with each auto sync toggle,
                        // using the checked state the base class has already updated.
                        onlyWifiOptionItem.disabled = !optionItem.checked;
                    }
                });
        // Sets the initial disabled state from the stored auto sync value, matching what the
        // listener later keeps in sync.
        onlyWifiOptionItem.disabled = !autoSyncOptionItem.checked;

        options.add(autoSyncOptionItem);
        options.add(onlyWifiOptionItem);
    }
}
