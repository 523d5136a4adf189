/*
 * Second step: shows the saved email in its header and takes a numeric code; when the code is six
 * digits, it stores the code and opens the new-password step.
 */
package bravevex.lonicera.activity.resetpassword;

import android.os.Bundle;
import android.text.InputType;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.util2.Validator;

/**
 * 重置密码 - 输入邮件中的验证码（验证码随新密码一起提交）
 */
public class ResetPasswordConfirmCheckCodeActivity extends ResetPasswordBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputEditText.setHint(R.string.reset_password_check_code_hint);
    }

    @Override
    protected String getHeaderText() {
        return getString(R.string.reset_password_enter_check_code, getSavedEmail());
    }

    @Override
    protected void onSubmit(String checkCode) {
        // Input that isn't six digits keeps the user on this step and shows the hint as a toast.
        if (!Validator.isSixDigitCode(checkCode)) {
            inputEditText.requestFocus();
            showToast(R.string.reset_password_check_code_hint);
            return;
        }
        saveCheckCode(checkCode);
        ActivityNavigator.openResetPasswordCreatePassword(this);
    }
}
