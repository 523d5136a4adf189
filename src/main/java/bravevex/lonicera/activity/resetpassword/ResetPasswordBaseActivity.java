/*
 * Shared screen for each step of the password reset flow: one header, one input and a next button.
 * Subclasses supply the header text and what submitting does. The Done key and the next button
 * both pass the trimmed input to onSubmit. The email and check code are written to a private
 * preferences file so later steps can read what earlier ones saved. Every open step listens for
 * EVENT_DONE on the event bus and finishes when it arrives.
 */
package bravevex.lonicera.activity.resetpassword;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 重置密码流程基类：每一步输入一项内容（邮箱、验证码、新密码），邮箱和验证码保存到下一步使用
 */
public abstract class ResetPasswordBaseActivity extends BaseActivity {

    /**
     * Posted when the password has been reset; every step still open closes.
     */
    static final String EVENT_DONE = "event_reset_password_done";

    protected EditText inputEditText;

    private EventListener doneListener;

    /**
     * The flow is opened from the account password guard too, so it must not bring the guard
     * back on resume.
     */
    @Override
    public boolean shouldCheckLogin() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reset_password_input);

        TextView headerTextView = (TextView) findViewById(R.id.header_tv);
        // getHeaderText runs inside the subclass's call to super.onCreate, before the rest of the
        // subclass's onCreate, so it must not depend on anything that later code sets.
        headerTextView.setText(getHeaderText());
        inputEditText = (EditText) findViewById(R.id.input_et);
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any other editor action returns false so that the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        Button nextButton = (Button) findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onSingleClick(View view) {
                submit();
            }
        });

        doneListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                finish();
            }
        };
        // Each instance registers its own listener and removes it in onDestroy, so a destroyed
        // step no longer holds a listener on the bus.
        EventBus.getInstance().register(EVENT_DONE, doneListener);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(EVENT_DONE, doneListener);
        super.onDestroy();
    }

    private void submit() {
        KeyboardUtils.hideKeyboard(inputEditText);
        onSubmit(inputEditText.getText().toString().trim());
    }

    protected abstract String getHeaderText();

    /**
     * @param input 输入框中去掉首尾空格的内容
     */
    protected abstract void onSubmit(String input);

    private SharedPreferences getPrefs() {
        return getSharedPreferences("lonicera.resetpassword", Context.MODE_PRIVATE);
    }

    protected String getSavedEmail() {
        // Null until saveEmail has run.
        return getPrefs().getString("email", null);
    }

    protected void saveEmail(String email) {
        // commit writes synchronously, so the value is stored before the next step opens and reads
        // it.
        getPrefs().edit().putString("email", email).commit();
    }

    protected String getSavedCheckCode() {
        return getPrefs().getString("checkCode", null);
    }

    protected void saveCheckCode(String checkCode) {
        getPrefs().edit().putString("checkCode", checkCode).commit();
    }
}
