/*
 * Top-level settings menu in which each row opens another settings screen. The account management
 * row is shown only when the user is logged in. The backup row first asks for storage permissions
 * through a PermissionRequester created in onCreate, and onRequestPermissionsResult passes the
 * permission results to that helper.
 */
package bravevex.lonicera.activity.setting;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.PermissionRequester;

/**
 * "设置"窗口
 *
 */
public class SettingActivity extends AbstractOptionActivity {

    /**
     * Created in onCreate. It is used when the backup row is clicked and whenever permission
     * results arrive.
     */
    private PermissionRequester permissionHelper;

    @Override
    public String getOptionsTitle() {
        return getString(R.string.app_settings);
    }

    @Override
    public void loadOptions() {
        // Whether the user is logged in is checked each time the options load, so the row appears
        // or disappears with the login state at that moment.
        if (getSettings().isLoggedIn()) {
            options.add(new OptionItem(getString(R.string.account_management), null, false, false,
                    new OptionClickListener() {
                        @Override
                        public void onClick2(View v, OptionItem optionItem) {
                            ActivityNavigator.openAccountManagement(SettingActivity.this);
                        }
                    }));
        }

        options.add(new OptionItem(getString(R.string.setting_option), null, false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        ActivityNavigator.openOption(SettingActivity.this);
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_security), null, false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        ActivityNavigator.openSecurity(SettingActivity.this);
                    }
                }));

        options.add(new OptionItem(getString(R.string.backup), null, false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        // Both read and write storage permissions are requested together. The
                        // backup screen opens only in onGranted, and onDenied shows a toast
                        // instead.
                        permissionHelper.requestWithCallback(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequester.Callback() {
                                    @Override
                                    public void onGranted() {
                                        ActivityNavigator.openBackup(SettingActivity.this);
                                    }

                                    @Override
                                    public void onDenied() {
                                        showToast(R.string.com_lack_storage_permission);
                                    }
                                });

                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_sync), null, false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        ActivityNavigator.openSync(SettingActivity.this);
                    }
                }));

        OptionItem aboutOptionItem = new OptionItem(getString(R.string.setting_about), null, false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        ActivityNavigator.openAbout(SettingActivity.this);
                    }
                });
        // The about row shows the new-version mark only when the server's version code is strictly
        // greater than the installed one. For example, 42 against 40 gives true, and equal codes
        // give false.
        aboutOptionItem.showNew = getSettings().getServerVersionCode() > KeyboardUtils.getVersionCode(getApplicationContext());
        options.add(aboutOptionItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionHelper = new PermissionRequester(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The results are passed to the helper so that it can call the pending Callback.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
