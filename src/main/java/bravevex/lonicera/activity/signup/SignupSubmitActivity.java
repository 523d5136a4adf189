/*
 * Last signup step. It shows a terms notice whose second and fourth parts are coloured and
 * tappable, and the button sends the saved email and password as a register request. A message
 * dialog stays up while the request is processed. On a 200 reply with an account, the account and
 * last login email are stored, the saved signup values are cleared, the init screen opens, this
 * screen finishes, and login and signup done are broadcast. Codes 1004 and 1005 and every other
 * result each show their own toast.
 */
package bravevex.lonicera.activity.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.user.RegisterRequest;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.SpanUtils;
import bravevex.lonicera.widget.UnderlineClickableSpan;

/**
 * 注册帐号提交界面
 */
public class SignupSubmitActivity extends SignupBaseActivity {

    private Button signupButton;//注册按钮
    private TextView infoText;//底部提示信息

    private void registerCloseReceiver() {
        signupButton = findViewById(R.id.signup_btn);
        infoText = findViewById(R.id.info_tv);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read from the shared file at click time, so they are whatever
                // the earlier steps committed, and either may be null.
                submitSignup(createBitmapCache(), applyStatusBarStyle());
            }
        });
        // LinkMovementMethod is what lets taps on the clickable spans reach their onClick
        // handlers.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        infoText.setText(registerDoneReceiver());
    }

    private SpannableStringBuilder registerDoneReceiver() {
        String text1 = getString(R.string.signup_submit_content_1);
        String text2 = getString(R.string.signup_submit_content_2);
        String text3 = getString(R.string.signup_submit_content_3);
        String text4 = getString(R.string.signup_submit_content_4);
        String text5 = getString(R.string.signup_submit_content_5);

        // The start offsets are the summed lengths of the earlier parts, and each call also
        // receives that part's own length. For example, if the first three parts have lengths 5, 4
        // and 3, part two starts at 5 and part four starts at 12.
        SpannableStringBuilder spannable = new SpannableStringBuilder(text1 + text2 + text3 + text4 + text5);
        SpanUtils.setColorSpan(spannable, text1.length(), text2.length(), getResources().getColor(R.color.skin_content_foreground));
        SpanUtils.setColorSpan(spannable, text1.length() + text2.length() + text3.length(), text4.length(), getResources().getColor(R.color.skin_content_foreground));
        // Part two opens the use terms and part four opens the privacy page; both use the same
        // offsets as their colour spans.
        SpanUtils.setClickSpan(spannable, text1.length(), text2.length(), new UnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityNavigator.openUseTerms(SignupSubmitActivity.this);
            }
        });
        SpanUtils.setClickSpan(spannable, text1.length() + text2.length() + text3.length(), text4.length(), new UnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityNavigator.openPrivacy(SignupSubmitActivity.this);
            }
        });

        return spannable;
    }

    private void submitSignup(String username, String password) {
        RegisterRequest req = new RegisterRequest();
        req.setEmail(username);
        req.setPassword(password);
        // The app's version code is sent with the request and is obtained through
        // KeyboardUtils.getVersionCode.
        req.setVersionCode(KeyboardUtils.getVersionCode(getApplicationContext()));
        req.setCallback(req.new ActivityCallback(this) {
            @Override
            protected void onSuccess(int code, UserAccount account) {
                // Success needs both code 200 and a non-null account. A 200 reply without an
                // account falls through to the generic failure toast.
                if (code == 200 && account != null) {
                    AnalyticsManager.logEvent(getApplicationContext(), "event_register");

                    getSettings().setUserAccount(account);
                    getSettings().setLastLoginEmail(account.email);
                    // The saved email and password are removed only after the account has been
                    // stored in the settings.
                    applyNavigationBarColor();
                    ActivityNavigator.openInit(SignupSubmitActivity.this, false);
                    finish();

                    // finish only schedules the close, so these broadcasts still go out. The done
                    // action makes every other open signup screen finish through its base-class
                    // receiver.
                    sendBroadcast(new Intent("bravevex.lonicera.login"));
                    sendBroadcast(new Intent("bravevex.lonicera.signup.done"));
                } else if (code == 1004) {
                    showToast(R.string.signup_error_registered);
                } else if (code == 1005) {
                    showToast(R.string.signup_error_register_limit);
                } else {
                    showToast(R.string.signup_error_failed);
                }
            }

            @Override
            protected void onComplete() {
                // The message dialog shown just before the request was queued is dismissed here.
                dismissMessageDialog();
            }
        });
        // The dialog is shown before Transport.enqueue hands the request off, so it is already up
        // when the callback dismisses it.
        showMessageDialog(R.string.signup_doing);
        Transport.enqueue(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_submit);

        registerCloseReceiver();
    }

}
