/*
 * Email step of signup. The field is pre-filled with the saved email. The next button or the
 * keyboard's next action validates the trimmed text, asks for confirmation if it contains ".con",
 * then saves it and opens the password step. While the screen is resumed, a listener on the root
 * layout hides the bottom hint whenever the soft keyboard is shown and shows it again when the
 * keyboard is hidden.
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
 * 输入邮箱地址界面
 */
public class SignupInputEmailActivity extends SignupBaseActivity {
    private KeyboardRecognizableLinearLayout rootLayout;//Android的软件盘展开收起监听
    private TextView infoText;//底部提示信息
    private ImageView clearIcon;//清除输入按钮
    private EditText emailInput;//邮箱输入框
    private Button nextButton;//下一步按钮

    private void registerCloseReceiver() {
        rootLayout = findViewById(R.id.root_ll);
        infoText = findViewById(R.id.info_tv);
        clearIcon = findViewById(R.id.clear_iv);
        emailInput = findViewById(R.id.email_et);
        nextButton = findViewById(R.id.next_btn);

        clearIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailInput.setText(null);
            }
        });
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is added before the field is pre-filled below, so the restored text
                // sets the clear icon correctly: shown for saved text, gone for null.
                clearIcon.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the next action is consumed by returning true; any other action returns
                // false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    registerDoneReceiver();
                    return true;
                }
                return false;
            }
        });
        fillEditText(emailInput, createBitmapCache());

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDoneReceiver();
            }
        });
    }

    private void registerDoneReceiver() {
        // Invalid input stops here with a toast, and nothing is saved or opened.
        if (!getPrefs()) {
            showToast(R.string.signup_input_email_hint);
            return;
        }

        final String email = emailInput.getText().toString().trim();
        if (email.contains(".con")) {
            showConfirmDialog(R.string.signup_email_con_hint, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveEmailAndNext(email);
                }
            });
        } else {
            saveEmailAndNext(email);
        }
    }

    /**
     * The trimmed field text is passed to Validator.isValidEmail, and its result is returned.
     */
    private boolean getPrefs() {
        String email = emailInput.getText().toString().trim();
        if (!Validator.isValidEmail(email)) {
            return false;
        }
        return true;
    }

    private void saveEmailAndNext(String email) {
        saveEmail(email);
        // The keyboard listener is removed before the keyboard is hidden, so hiding it does not
        // make the bottom hint visible again on this screen as it leaves.
        rootLayout.setOnSoftKeyboardListener(null);
        KeyboardUtils.hideKeyboard(emailInput);
        // Navigation happens only after saveEmail has committed, so the next step's file already
        // holds this email.
        ActivityNavigator.openSignupInputPassword(SignupInputEmailActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_input_email);

        registerCloseReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is installed on every resume because leaving through saveEmailAndNext sets
        // it to null. The hint is made visible here and is not tied to the keyboard's current
        // state.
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
