/*
 * Guards the app behind the account password. The user types a password, it is checked locally,
 * and then it is sent to the server with the stored email. A success response turns off every
 * local lock setting, posts the account-password unlock event and finishes. Leaving any other way
 * sends the close broadcast: through back, the exit button, or being destroyed while not unlocked.
 * The `unlocked` flag is shared by these paths and decides in onDestroy whether that broadcast
 * goes out. When the settings report no login, the password row is hidden and the button only
 * exits.
 */
package bravevex.lonicera.activity.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.user.AuthPasswordRequest;
import bravevex.lonicera.util2.ClickThrottle;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.Validator;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 账号密码解锁页面。
 */
public class AccountPasswordGuardActivity extends BaseActivity {

    private EditText passwordEditText;

    /**
     * 是否已完成解锁操作，并正常退出
     */
    private boolean unlocked = false;

    /**
     * Returns false through the base class hook; this screen handles the not-logged-in case itself
     * by hiding the password row and offering only an exit.
     */
    @Override
    public boolean shouldCheckLogin() {
        return false;
    }

    /**
     * Back counts as giving up: the throttle time is cleared and the close broadcast sent, and
     * only then is `unlocked` set to true, so onDestroy does not send the broadcast a second time.
     */
    @Override
    public void onBackPressed() {
        ClickThrottle.clearTime();
        sendCloseBroadcast(getApplicationContext());
        unlocked = true;
        super.onBackPressed();
    }

    /**
     * The layout must be set before initPasswordViews looks up its views. The listener is
     * registered afterwards, so any posting of the unlock event finishes this instance, including
     * the post from this screen's own disablePassword.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_account_passcode);

        initPasswordViews();

        registerUnlockListener();
    }

    @Override
    protected void onDestroy() {
        // 未完成解锁就关闭时，通知应用退出；旋转等配置变化重建页面时不退出
        if (!unlocked && !isChangingConfigurations()) {
            ClickThrottle.clearTime();
            sendCloseBroadcast(getApplicationContext());
        }

        // Unregisters with the same event name used in registerUnlockListener and nulls the field,
        // so the bus no longer holds this destroyed activity.
        if (unlockListener != null) {
            EventBus.getInstance().unregister("event_guard_unlock_account_password", unlockListener);
            unlockListener = null;
        }

        super.onDestroy();
    }

    /**
     * Non-null only between registerUnlockListener and onDestroy; the null check there keeps a
     * repeated call from registering a second listener.
     */
    private EventListener unlockListener;

    private void registerUnlockListener() {
        if (unlockListener == null) {
            unlockListener = new EventListener() {
                @Override
                public void onEvent(Event event) {
                    unlocked = true;
                    finish();
                }
            };
            EventBus.getInstance().register("event_guard_unlock_account_password", unlockListener);
        }
    }

    private void initPasswordViews() {
        setSwipeBackEnabled(false);

        TextView headerTextView = (TextView) findViewById(R.id.header_tv);
        passwordEditText = (EditText) findViewById(R.id.password_et);
        Button okButton = (Button) findViewById(R.id.ok_btn);

        // The keyboard's Done action submits the same way the button does; other editor actions
        // return false and keep their default handling.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPassword();
                    return true;
                }
                return false;
            }
        });
        // The button's role follows the login state, matching the labels set below: logged-in
        // users submit, and others go through onBackPressed, which broadcasts close.
        okButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (getSettings().isLoggedIn()) {
                    submitPassword();
                } else {
                    onBackPressed();
                }
            }
        });

        TextView forgotTextView = (TextView) findViewById(R.id.forgot_tv);
        // Opens the reset flow prefilled with the stored email; this screen is not finished here.
        forgotTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(passwordEditText);
                String account = getSettings().getEmail();
                ActivityNavigator.openResetPasswordGetCheckCode(AccountPasswordGuardActivity.this, account);
            }
        });

        LinearLayout passwordLinearLayout = (LinearLayout) findViewById(R.id.password_ll);

        // One visibility value drives both the password row and the forgot link: VISIBLE when
        // logged in and GONE otherwise, so a logged-out user sees only the header and an exit
        // button.
        int visibility;
        if (getSettings().isLoggedIn()) {
            headerTextView.setText(R.string.security_reset_error_password);
            okButton.setText(R.string.com_sign_in);
            visibility = View.VISIBLE;
        } else {
            headerTextView.setText(R.string.security_exit_for_error_password);
            okButton.setText(R.string.com_exit);
            visibility = View.GONE;
        }

        passwordLinearLayout.setVisibility(visibility);
        forgotTextView.setVisibility(visibility);
    }

    /**
     * A failed validation returns early, leaving focus on the field and a toast. Only a passing
     * entry is trimmed again and sent, so leading or trailing spaces never reach the server.
     */
    private void submitPassword() {
        if (!validatePassword()) return;

        KeyboardUtils.hideKeyboard(passwordEditText);

        checkAccountPassword(getSettings().getEmail(), passwordEditText.getText().toString().trim());
    }

    /**
     * Runs two checks in order. An entry that is empty after trimming shows the enter-password
     * message, then Validator.isValidPassword rejects a bad format with the hint message. Example:
     * "   " trims to "" and stops at the first check.
     */
    private boolean validatePassword() {
        String password = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            passwordEditText.requestFocus();
            showToast(R.string.com_enter_password);
            return false;
        }
        if (!Validator.isValidPassword(password)) {
            passwordEditText.requestFocus();
            showToast(R.string.login_input_password_hint);
            return false;
        }
        return true;
    }

    /**
     * Runs after the server returns 200. `unlocked` is set first so onDestroy skips the close
     * broadcast. It then sets RESULT_OK, marks the throttle time, clears the lock settings and
     * posts the unlock event, which also reaches this activity's own listener.
     */
    final void disablePassword() {
        unlocked = true;

        setResult(RESULT_OK);

        ClickThrottle.markTime();

        clearSecuritySettings();
        showToast(R.string.security_disabled_password);
        EventBus.getInstance().postEvent("event_guard_unlock_account_password");

        finish();
    }

    /**
     * Turns off the account-password requirement, the numeric and gesture locks with their stored
     * values set to null, and fingerprint unlock.
     */
    private void clearSecuritySettings() {
        getSettings().setAccountPasswordRequired(false);
        getSettings().setNumericPasswordEnabled(false);
        getSettings().setNumericPassword((String) null);
        getSettings().setGesturePasswordEnabled(false);
        getSettings().setGesturePassword((String) null);
        getSettings().setFingerprintUnlockEnabled(false);
    }

    private void sendCloseBroadcast(Context context) {
        Intent intent = new Intent("bravevex.lonicera.close");
        context.sendBroadcast(intent);
    }

    /**
     * The loading dialog is shown just before enqueueing. In onSuccess, 200 disables the local
     * locks, 1001, 1002 and 1003 each show their own message, and any other code shows the
     * unknown-error message.
     */
    private void checkAccountPassword(String account, String password) {
        AuthPasswordRequest request = new AuthPasswordRequest();
        request.setEmail(account);
        request.setPassword(password);
        request.setCallback(request.new ActivityCallback(this) {

            @Override
            protected void onSuccess(int respCode, Void respData) {
                if (respCode == 200) {
                    disablePassword();
                } else if (respCode == 1001) {
                    showToast(R.string.com_password_incorrect);
                } else if (respCode == 1002) {
                    showToast(R.string.login_erro_locked);
                } else if (respCode == 1003) {
                    showToast(R.string.login_erro_deleted);
                } else {
                    showToast(R.string.com_unknown_error);
                }
            }

            // The only place the loading dialog shown before Transport.enqueue is dismissed.
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

}
