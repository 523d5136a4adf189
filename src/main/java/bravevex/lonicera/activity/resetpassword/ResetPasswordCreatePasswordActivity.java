/*
 * Last input step: after a local check of the password, it builds one request from the saved
 * email, the saved check code and the new password, shows a loading dialog and queues the request.
 * The callback turns the reply code into either the success screen or a message, and onComplete
 * closes the dialog.
 */
package bravevex.lonicera.activity.resetpassword;

import android.os.Bundle;
import android.text.InputType;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.user.UpdatePasswordRequest;
import bravevex.lonicera.util2.Validator;

/**
 * 重置密码 - 设置新密码，连同邮箱和验证码提交
 */
public class ResetPasswordCreatePasswordActivity extends ResetPasswordBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputEditText.setHint(R.string.login_input_password_hint);
    }

    @Override
    protected String getHeaderText() {
        return getString(R.string.reset_password_create_password);
    }

    @Override
    protected void onSubmit(String password) {
        if (!Validator.isValidPassword(password)) {
            inputEditText.requestFocus();
            showToast(R.string.login_input_password_hint);
            return;
        }

        UpdatePasswordRequest request = new UpdatePasswordRequest();
        request.setEmail(getSavedEmail());
        request.setVerifyCode(getSavedCheckCode());
        request.setNewPassword(password);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onSuccess(int code, Void data) {
                if (code == 200) {
                    ActivityNavigator.openResetPasswordSuccess(ResetPasswordCreatePasswordActivity.this);
                    // Posted after the success screen opens, so every reset step, this one
                    // included, finishes and leaves the success screen on top.
                    EventBus.getInstance().postEvent(EVENT_DONE);
                } else if (code == 1006) {
                    showToast(R.string.reset_password_wrong_check_code);
                } else if (code == 1000) {
                    showToast(R.string.reset_password_no_account);
                } else {
                    showToast(R.string.com_unknown_error);
                }
            }

            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }
}
