/*
 * Replaces the account's bound email address, with the login password as confirmation. The Done
 * key on the password field and the OK button both call attemptUpdate. It validates the trimmed
 * fields, hides the keyboard, and calls updateEmail. updateEmail sends an UpdateEmailRequest with
 * the user id and token from settings. A loading dialog is shown before the request is enqueued
 * and dismissed in onComplete. onSuccess either stores the returned account and closes the screen,
 * or shows a toast for status 403, 1001, 1004 or any other code.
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
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.user.UpdateEmailRequest;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.Validator;

/**
 * 修改邮箱
 */
public class UpdateEmailActivity extends TitleActivity {

    private EditText emailEditText;
    private EditText passwordEditText;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountmanagement_update_email);
        initViews();
    }

    private void initViews() {
        setTitle(R.string.account_management_modify_email);
        setMoreEnabled(false);

        emailEditText = findViewById(R.id.email_et);
        passwordEditText = findViewById(R.id.password_et);
        okButton = findViewById(R.id.ok_btn);

        // Pressing Done on the password field submits the same way as the OK button. Returning
        // true consumes the action, and any other action returns false.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptUpdate();
                    return true;
                }
                return false;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptUpdate();
            }
        });
    }

    /**
     * Bad input stops here: no request is sent and the keyboard stays open. validateInput has
     * already focused the field and shown the toast.
     */
    private void attemptUpdate() {
        boolean ok = validateInput();
        if (!ok) {
            return;
        }
        hideKeyboard();
        updateEmail();
    }

    private void updateEmail() {
        // The values are trimmed exactly as in validateInput, so the new email and password that
        // were checked are the ones sent.
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        UpdateEmailRequest request = new UpdateEmailRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setEmail(email);
        request.setPassword(password);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int statusCode, UserAccount result) {
                // Success needs both status 200 and a non-null account. A 200 with a null body
                // matches none of the listed codes and ends in the unknown-error toast.
                if (statusCode == 200 && result != null) {
                    // The returned account is saved into settings before finish() closes the
                    // screen.
                    getSettings().setUserAccount(result);
                    showToast(R.string.account_management_update_email_success);
                    finish();
                } else if (statusCode == 403) {//当前用户没有绑定电子邮箱
                    showToast(R.string.account_management_not_bound_email);
                } else if (statusCode == 1001) {//密码错误
                    showToast(R.string.com_password_incorrect);
                } else if (statusCode == 1004) {//新的电子邮箱已经被绑定了
                    showToast(R.string.account_management_bound_other);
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
        if (emailEditText.hasFocus()) {
            KeyboardUtils.hideKeyboard(emailEditText);
        }

        if (passwordEditText.hasFocus()) {
            KeyboardUtils.hideKeyboard(passwordEditText);
        }
    }

    /**
     * Checks run in this order: email empty, email format, password empty, password format. The
     * first failure focuses its field, shows a toast and returns false. An empty email prompts for
     * a new email, and an empty password prompts for the login password.
     */
    private boolean validateInput() {
        String email = emailEditText.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailEditText.requestFocus();
            showToast(R.string.com_enter_new_email);
            return false;
        }
        if (!Validator.isValidEmail(email)) {
            emailEditText.requestFocus();
            showToast(R.string.com_enter_valid_email);
            return false;
        }

        String password = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            passwordEditText.requestFocus();
            showToast(R.string.com_enter_login_password);
            return false;
        }
        if (!Validator.isValidPassword(password)) {
            passwordEditText.requestFocus();
            showToast(R.string.login_input_password_hint);
            return false;
        }

        return true;
    }
}
