/*
 * First step: takes an email, optionally prefilled from the "email" intent extra, checks its form
 * and asks the server to send a check code. On a 200 reply, the email is saved for the later steps
 * and the code-entry step opens; any other reply shows a message and keeps this screen open.
 */
package bravevex.lonicera.activity.resetpassword;

import android.os.Bundle;
import android.text.InputType;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.user.SendVerifyCodeRequest;
import bravevex.lonicera.util2.Validator;
import bravevex.lonicera.util2.ViewUtils;

/**
 * 重置密码 - 输入邮箱，获取验证码
 */
public class ResetPasswordGetCheckCodeActivity extends ResetPasswordBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputEditText.setHint(R.string.com_enter_email);
        ViewUtils.setTextAndSelectEnd(inputEditText, getIntent().getStringExtra("email"));
    }

    @Override
    protected String getHeaderText() {
        return getString(R.string.reset_password_enter_email);
    }

    @Override
    protected void onSubmit(final String email) {
        if (!Validator.isValidEmail(email)) {
            inputEditText.requestFocus();
            showToast(R.string.com_enter_valid_email);
            return;
        }

        SendVerifyCodeRequest request = new SendVerifyCodeRequest();
        request.setEmail(email);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onSuccess(int code, Void data) {
                if (code == 200) {
                    // Saved only after the server accepts it, so the next step's header shows the
                    // address the code was requested for.
                    saveEmail(email);
                    ActivityNavigator.openResetPasswordConfirmCheckCode(ResetPasswordGetCheckCodeActivity.this);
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
