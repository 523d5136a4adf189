/*
 * Builds the security settings rows (numeric password, gesture password, fingerprint unlock, reset
 * password and lock time) and drives the flow behind each one. Disabling or replacing a lock first
 * opens the matching auth screen with a request code, and onActivityResult completes the change
 * only on RESULT_OK. Codes 101 to 103 come from numeric auth and 201 to 203 from gesture auth.
 * Enabling a lock when none exists goes straight to a set screen if the user is logged in with an
 * email, and otherwise through a bind-email prompt. Each settings change is followed by
 * onDataRefreshed.
 */
package bravevex.lonicera.activity.security;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.setting.AbstractOptionActivity;
import bravevex.lonicera.util2.FingerprintUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 安全设置界面
 */
public class SecurityActivity extends AbstractOptionActivity {
    private ConfirmDialog bindEmailDialog;
    private ListDialog2 lockTimeDialog;
    /**
     * Created in onCreate and fed by onRequestPermissionsResult; the fingerprint toggle relies on
     * both.
     */
    private bravevex.lonicera.util2.PermissionRequester permissionManager;

    /**
     * 设置数字密码
     */
    private void initViews() {
        // Toggles the numeric password. When it is on, code 101 verifies it before it is disabled.
        // When it is off and a gesture password exists, code 203 verifies the gesture first and
        // then leads to numeric setup.
        if (!getSettings().isNumericPasswordEnabled()) {
            if (getSettings().isGesturePasswordEnabled(getSixthDatabase())) {
                //已设置手势密码，需要先验证手势密码
                ActivityNavigator.openGesturePasswordAuth(SecurityActivity.this, 203);
                return;
            }
            //已登录且绑定了邮箱，直接设置密码
            if (getSettings().isLoggedIn() && !TextUtils.isEmpty(getSettings().getEmail())) {
                ActivityNavigator.openNumericPasswordSet(SecurityActivity.this);
            } else {

                // Type 1 makes the dialog's continue button open the numeric set screen.
                showBindEmailDialog(1);
            }
            return;
        }
        //需要先验证原有密码，才能关闭数字密码
        ActivityNavigator.openNumericPasswordAuth(SecurityActivity.this, 101);

    }

    /**
     * 设置手势密码
     */
    private void toggleGesturePassword() {
        if (!getSettings().isGesturePasswordEnabled(getSixthDatabase())) {
            // An enabled numeric password must be verified before gesture setup, and code 103 then
            // opens the gesture set screen.
            if (getSettings().isNumericPasswordEnabled()) {
                ActivityNavigator.openNumericPasswordAuth(SecurityActivity.this, 103);
                return;
            }
            //已登录且绑定了邮箱，直接设置手势密码
            if (getSettings().isLoggedIn() && !TextUtils.isEmpty(getSettings().getEmail())) {
                ActivityNavigator.openGesturePasswordSet(SecurityActivity.this);
            } else {
                showBindEmailDialog(2);
            }
            return;
        }
        //需要先验证手势密码，才能关闭手势密码
        ActivityNavigator.openGesturePasswordAuth(SecurityActivity.this, 201);
    }

    /**
     * 指纹密码 不需要界面设置
     */
    private void toggleFingerprint() {
        //设置已经支持了指纹解锁，那么关闭该指纹功能
        if (getSettings().isFingerprintUnlockEnabled(getApplicationContext(), getSixthDatabase())) {
            // Turning fingerprint unlock off needs no verification and leaves both passwords
            // unchanged.
            getSettings().setFingerprintUnlockEnabled(false);
            onDataRefreshed();
            return;
        }
        //先请求指纹识别权限
        permissionManager.requestWithCallback(new String[]{Manifest.permission.USE_FINGERPRINT}, new PermissionRequester.Callback() {
            @Override
            public void onGranted() {
                //先判断硬件是否存在，在判断是否注册过指纹，都正常了，再去判断是否有数字或者手势密码
                //没有硬件
                if (!FingerprintUtils.isFingerprintHardwareDetected(getApplicationContext())) {
                    // Each failed check shows its message and leaves fingerprint unlock off.
                    showProgressDialog(R.string.security_fingerprint_hardware_invalid);
                    return;
                }
                //没有录入指纹
                if (!FingerprintUtils.hasEnrolledFingerprints2(getApplicationContext())) {
                    showProgressDialog(R.string.security_no_enrolled_fingerprints);
                    return;
                }
                //没设置密码
                if (!getSettings().isNumericPasswordEnabled() && !getSettings().isGesturePasswordEnabled(getSixthDatabase())) {
                    showProgressDialog(R.string.security_no_password);
                    return;
                }
                getSettings().setFingerprintUnlockEnabled(true);
                onDataRefreshed();
            }

            @Override
            public void onDenied() {
                showProgressDialog(R.string.com_lack_use_fingerprint_permission);
            }
        });
    }

    /**
     * 选择锁定时间
     */
    private void showLockTimeDialog() {
        // Any earlier dialog is dismissed before a new one replaces the field, so only one is
        // shown.
        if (lockTimeDialog != null) {
            lockTimeDialog.dismiss();
        }

        lockTimeDialog = new ListDialog2(this);
        lockTimeDialog.setTitle(R.string.security_lock_time);

        final LockTime[] lockTimes = LockTime.values();
        for (int i = 0; i < lockTimes.length; i++) {
            // Each listener captures its own copy of the index; choosing an item stores that
            // LockTime and refreshes.
            final int index = i;
            lockTimeDialog.addItem(lockTimes[i].getDisplayName(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSettings().setPasscodeLockTime(lockTimes[index]);
                    onDataRefreshed();
                }
            });
        }
        lockTimeDialog.setCancelable(true);
        lockTimeDialog.setCanceledOnTouchOutside(true);
        lockTimeDialog.show();
    }


    /**
     * 提示未绑定邮箱，要求绑定邮箱
     *
     * @param type 数字密码和手势密码不同的绑定流程
     */
    private void showBindEmailDialog(final int type) {
        if (bindEmailDialog != null) {
            bindEmailDialog.dismiss();
        }

        bindEmailDialog = new ConfirmDialog(this);
        bindEmailDialog.setTitle(R.string.com_hint);
        bindEmailDialog.setMessage(getString(R.string.security_bind_email_for_password_hint));
        // The cancel slot carries "continue", which goes ahead without binding according to type;
        // any other type value only dismisses.
        bindEmailDialog.setCancelButton(R.string.com_continue, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                bindEmailDialog.dismiss();
                if (type == 1) {
                    ActivityNavigator.openNumericPasswordSet(SecurityActivity.this);
                } else if (type == 2) {
                    ActivityNavigator.openGesturePasswordSet(SecurityActivity.this);
                }
            }
        });
        bindEmailDialog.setDoneButton(R.string.security_go_bind, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                bindEmailDialog.dismiss();
                // A logged-in user goes to bind an email; otherwise the login screen opens,
                // prefilled with the last login email.
                if (getSettings().isLoggedIn()) {
                    ActivityNavigator.openBindEmail(SecurityActivity.this);
                } else {
                    ActivityNavigator.openLogin(SecurityActivity.this, getSettings().getLastLoginEmail());
                }
            }
        });
        bindEmailDialog.show();
    }

    @Override
    public String getOptionsTitle() {
        return getString(R.string.setting_security);
    }

    @Override
    public void loadOptions() {
        options.add(new OptionItem(getString(R.string.security_numeric_password), null, false, getSettings().
                isNumericPasswordEnabled(), true, new OptionClickListener() {
            @Override
            public void onClick2(View v, OptionItem optionItem) {
                initViews();
            }
        }));
        options.add(new OptionItem(getString(R.string.security_gesture_password), null, false, getSettings().isGesturePasswordEnabled(getSixthDatabase()), true, new OptionClickListener() {
            @Override
            public void onClick2(View v, OptionItem optionItem) {
                // The gesture and fingerprint rows are for paid members only; other users are sent
                // to the membership screen before any toggle.
                if (!getSettings().isPaidMember()) {
                    ActivityNavigator.openVipMember(SecurityActivity.this);
                    return;
                }
                toggleGesturePassword();
            }
        }));
        options.add(new OptionItem(getString(R.string.security_fingerprint_unlock), null, false, getSettings().isFingerprintUnlockEnabled(getApplicationContext(), getSixthDatabase()), true, new OptionClickListener() {
            @Override
            public void onClick2(View v, OptionItem optionItem) {
                if (!getSettings().isPaidMember()) {
                    ActivityNavigator.openVipMember(SecurityActivity.this);
                    return;
                }
                toggleFingerprint();
            }
        }));
        //设置了数字密码或手势密码时才显示重置密码
        if (getSettings().isNumericPasswordEnabled() || getSettings().isGesturePasswordEnabled(getSixthDatabase())) {
            // This row appears only when a lock is set. Numeric takes priority with code 102,
            // otherwise gesture with code 202, and each leads to setting a new password of the
            // same kind.
            options.add(new OptionItem(getString(R.string.security_reset_password), null, false, false, new OptionClickListener() {
                @Override
                public void onClick2(View v, OptionItem optionItem) {
                    if (getSettings().isNumericPasswordEnabled()) {
                        ActivityNavigator.openNumericPasswordAuth(SecurityActivity.this, 102);
                        return;
                    }
                    if (getSettings().isGesturePasswordEnabled(getSixthDatabase())) {
                        ActivityNavigator.openGesturePasswordAuth(SecurityActivity.this, 202);
                    }
                }
            }));
        }
        // The subtitle shows the current lock time label; for example, S60 is rendered through the
        // minutes string with 1.
        options.add(new OptionItem(getString(R.string.security_lock_time), getString(R.string.security_lock_time_hint, getSettings().getPasscodeLockTime().getDisplayName(getApplicationContext())), false, false, new OptionClickListener() {
            @Override
            public void onClick2(View v, OptionItem optionItem) {
                showLockTimeDialog();
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled auth screen, changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        //数字密码验证成功，关闭数字密码和指纹解锁
        if (requestCode == 101) {
            // Removing the numeric password also turns off fingerprint unlock, which
            // toggleFingerprint only allows while a password exists.
            getSettings().setNumericPasswordEnabled(false);
            getSettings().setNumericPassword(null);
            getSettings().setFingerprintUnlockEnabled(false);
            onDataRefreshed();
            //数字密码校验成功，继续设置新的数字密码
        } else if (requestCode == 102) {
            ActivityNavigator.openNumericPasswordSet(this);
            //数字密码校验成功，继续设置手势密码
        } else if (requestCode == 103) {
            // Code 103 comes from toggleGesturePassword, so a verified numeric password leads on
            // to gesture setup.
            ActivityNavigator.openGesturePasswordSet(this);

            //手势密码验证成功，关闭手势密码和指纹解锁
        } else if (requestCode == 201) {
            // Mirrors request code 101 for gestures: the gesture password is disabled and cleared,
            // and fingerprint unlock is turned off.
            getSettings().setGesturePasswordEnabled(false);
            getSettings().setGesturePassword(null);
            getSettings().setFingerprintUnlockEnabled(false);
            onDataRefreshed();
            //手势密码校验成功，继续设置新的手势密码
        } else if (requestCode == 202) {
            ActivityNavigator.openGesturePasswordSet(this);
            //手势密码校验成功，继续设置数字密码
        } else if (requestCode == 203) {
            // Code 203 comes from initViews, so a verified gesture password leads on to numeric
            // setup.
            ActivityNavigator.openNumericPasswordSet(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionManager = new PermissionRequester(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both dialogs are dismissed on destroy so that neither outlives the activity window.
        if (lockTimeDialog != null) {
            lockTimeDialog.dismiss();
            lockTimeDialog = null;
        }

        if (bindEmailDialog != null) {
            bindEmailDialog.dismiss();
            bindEmailDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the requester can run the callbacks registered in toggleFingerprint.
        this.permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
