/*
 * Changes the account password after checking the old and new passwords locally, and links into
 * the reset-password flow. The Done key on the new-password field and the OK button both call
 * attemptModify. It validates, hides the keyboard, and calls updatePassword. updatePassword sends
 * a ModifyPasswordRequest with the user id and token from settings. A loading dialog covers the
 * request and is dismissed in onComplete. onSuccess closes the screen on 200 and shows a specific
 * or generic toast for every other status.
 */
package bravevex.lonicera.activity.accountmanagement;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.user.ModifyPasswordRequest;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.Validator;

/**
 * 修改密码
 */
public class ModifyPasswordActivity extends TitleActivity {

    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private Button okButton;
    private TextView forgotPasswordTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountmanagement_modify_password);
        initViews();
    }

    private void initViews() {
        setTitle(R.string.com_modify_password);
        setMoreEnabled(false);

        oldPasswordEditText = findViewById(R.id.old_password_et);
        newPasswordEditText = findViewById(R.id.new_password_et);
        okButton = findViewById(R.id.ok_btn);
        forgotPasswordTextView = findViewById(R.id.forgot_tv);

        // Pressing Done on the new-password field submits the same way as the OK button. Returning
        // true consumes the action, and any other action returns false.
        newPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptModify();
                    return true;
                }
                return false;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptModify();
            }
        });

        // The forgot link skips validation. It hides the keyboard and passes along the email saved
        // in settings, not anything typed on this screen.
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                String email = getSettings().getEmail();
                ActivityNavigator.openResetPasswordGetCheckCode(ModifyPasswordActivity.this, email);
            }
        });
    }

    /**
     * Bad input stops here: no request is sent. validateInput has already focused the field and
     * shown the toast.
     */
    private void attemptModify() {
        boolean ok = validateInput();
        if (!ok) {
            return;
        }
        hideKeyboard();
        updatePassword();
    }

    private void updatePassword() {
        // Both passwords are trimmed as in validateInput; for example " abc123 " is sent as
        // "abc123".
        String oldPassword = oldPasswordEditText.getText().toString().trim();
        String newPassword = newPasswordEditText.getText().toString().trim();

        ModifyPasswordRequest request = new ModifyPasswordRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setOldPassword(oldPassword);
        request.setNewPassword(newPassword);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int statusCode, Void result) {
                // Only 200 closes the screen. For 403, 1001 or any other status the typed
                // passwords stay in place, so the user can correct them and retry.
                if (statusCode == 200) {
                    showToast(R.string.account_management_update_password_success);
                    finish();
                } else if (statusCode == 403) {//未绑定电子邮箱
                    showToast(R.string.account_management_not_bound_email);
                } else if (statusCode == 1001) {//之前的密码错误
                    showToast(R.string.com_old_password_incorrect);
                } else {
                    showToast(R.string.com_unknown_error);
                }
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Only the focused field is passed to KeyboardUtils. If neither field has focus, nothing is
     * hidden.
     */
    private void hideKeyboard() {
        if (oldPasswordEditText.hasFocus()) {
            KeyboardUtils.hideKeyboard(oldPasswordEditText);
        }

        if (newPasswordEditText.hasFocus()) {
            KeyboardUtils.hideKeyboard(newPasswordEditText);
        }
    }

    /**
     * Checks run in this order: old empty, old format, new empty, new format. The first failure
     * focuses its field, shows a toast and returns false. Both format failures show the same
     * password hint. An old password that isValidPassword rejects is therefore refused locally and
     * never reaches the server.
     */
    private boolean validateInput() {
        String oldPassword = oldPasswordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordEditText.requestFocus();
            showToast(R.string.com_enter_old_password);
            return false;
        }
        if (!Validator.isValidPassword(oldPassword)) {
            oldPasswordEditText.requestFocus();
            showToast(R.string.login_input_password_hint);
            return false;
        }

        String newPassword = newPasswordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)) {
            newPasswordEditText.requestFocus();
            showToast(R.string.com_enter_new_password);
            return false;
        }
        if (!Validator.isValidPassword(newPassword)) {
            newPasswordEditText.requestFocus();
            showToast(R.string.login_input_password_hint);
            return false;
        }

        return true;
    }
}
