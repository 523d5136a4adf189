/*
 * Password step of signup, built like the email step. It binds the views, restores the saved
 * password into the field, and validates the trimmed text when the next button or the keyboard's
 * next action is used. A valid password is saved before the submit screen opens, and an invalid
 * one only shows a toast. On each resume a root-layout listener is installed that toggles the
 * bottom hint with the soft keyboard.
 */
package bravevex.lonicera.activity.signup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.Validator;
import bravevex.lonicera.widget.ime.KeyboardRecognizableLinearLayout;

/**
 * 输入密码界面
 */
public class SignupInputPasswordActivity extends SignupBaseActivity {
    private KeyboardRecognizableLinearLayout rootLayout;//Android的软件盘展开收起监听
    private TextView infoText;//底部提示信息
    private ImageView clearIcon;//清除输入按钮
    private EditText passwordInput;//密码输入框
    private Button nextButton;//下一步按钮

    private void registerCloseReceiver() {
        rootLayout = findViewById(R.id.root_ll);
        infoText = findViewById(R.id.info_tv);
        clearIcon = findViewById(R.id.clear_iv);
        passwordInput = findViewById(R.id.password_et);
        nextButton = findViewById(R.id.next_btn);

        // The clear icon is tinted with the secondary foreground colour, and tapping it empties
        // the field.
        clearIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.setText(null);
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because this watcher is attached before fillEditText runs, a restored password
                // shows the clear icon at once.
                clearIcon.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's next action submits here; any other action returns false and
                // is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    registerDoneReceiver();
                    return true;
                }
                return false;
            }

        });
        // The field is pre-filled from the shared file, so returning from the submit screen shows
        // the password saved there.
        fillEditText(passwordInput, applyStatusBarStyle());

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDoneReceiver();
            }
        });
    }

    private void registerDoneReceiver() {
        // Validation runs before anything is trimmed for saving; a failure keeps the user on this
        // screen.
        if (!getPrefs()) {
            showToast(R.string.signup_input_password_hint);
            return;
        }

        // The same trimmed value that passed Validator.isValidPassword is saved, so leading or
        // trailing spaces are never stored.
        String password = passwordInput.getText().toString().trim();
        savePassword(password);
        // The listener is set to null before the keyboard is hidden, so the hint is not shown
        // again while the screen is leaving. onResume installs it again.
        rootLayout.setOnSoftKeyboardListener(null);
        KeyboardUtils.hideKeyboard(passwordInput);
        ActivityNavigator.openSignupSubmit(SignupInputPasswordActivity.this);
    }

    /**
     * The trimmed field text is passed to Validator.isValidPassword, and its result is returned.
     */
    private boolean getPrefs() {
        String password = passwordInput.getText().toString().trim();
        if (!Validator.isValidPassword(password)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_input_password);

        registerCloseReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is replaced each time the screen resumes because registerDoneReceiver
        // cleared it. The hint starts visible.
        rootLayout.setOnSoftKeyboardListener(new KeyboardRecognizableLinearLayout.SoftKeyboardListener() {
            @Override
            public void onKeyboardShown() {
                infoText.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHidden() {
                infoText.setVisibility(View.VISIBLE);
            }
        });
        infoText.setVisibility(View.VISIBLE);
    }

}
