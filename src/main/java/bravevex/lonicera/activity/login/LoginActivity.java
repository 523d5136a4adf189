/*
 * Sign-in screen that takes an email and password, or a sign-in through one of four third-party
 * providers, and sends the matching login request. onCreate builds the providers, registers a
 * receiver for the login broadcast, inflates the layout, reads the prefill values and then binds
 * the views, in that order. Each provider's onLogin hands its values to a loginWith method, which
 * attaches a callback from this package, shows a dialog and enqueues the request. The callback
 * closes the dialog and, on success, broadcasts the login action that makes this screen finish.
 * Results from provider screens come back through onActivityResult.
 */
package bravevex.lonicera.activity.login;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.Objects;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.login.GoogleLoginProvider;
import bravevex.lonicera.login.LoginListener;
import bravevex.lonicera.login.LoginProvider;
import bravevex.lonicera.login.TencentLoginProvider;
import bravevex.lonicera.login.WeiboLoginProvider;
import bravevex.lonicera.login.WeixinLoginProvider;
import bravevex.lonicera.user.LoginGoogleRequest;
import bravevex.lonicera.user.LoginQqRequest;
import bravevex.lonicera.user.LoginRequest;
import bravevex.lonicera.user.LoginWeiboRequest;
import bravevex.lonicera.user.LoginWeixinRequest;
import bravevex.lonicera.receiver.LoginReceiver;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.Validator;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    private EditText emailEt;
    private EditText passwordEt;
    private ImageView clearIv;
    private TextView showTv;
    private Button loginBtn;
    private TextView forgotTv;
    private TextView signupTv;

    private ImageView qqIv;
    private ImageView googleIv;
    private ImageView weiboIv;
    private ImageView weixinIv;

    /**
     * Built on first use by showLoginFailedDialog and reused after that; onDestroy dismisses it if
     * it exists.
     */
    private ConfirmDialog loginDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy, so the two must stay paired.
     */
    private LoginReceiver loginReceiver;

    /**
     * Prefill values that applyStatusBarStyle takes from the launching intent; email falls back to
     * the last login email, and password may stay null.
     */
    private String email;
    private String password;

    /**
     * Created in onCreate before any view is bound; onActivityResult calls all four, so none may
     * be left null.
     */
    private LoginProvider qqAuth;
    private LoginProvider googleAuth;
    private LoginProvider weiboAuth;
    private LoginProvider weixinAuth;

    /**
     * Tracks whether the password field shows plain text; the show/hide control flips it.
     */
    private boolean passwordVisible = false;

    /**
     * Builds the four providers and points each one's onLogin at the matching loginWith method,
     * passing the three values through in the same order.
     */
    private void createBitmapCache() {
        qqAuth = new TencentLoginProvider(this, true);
        qqAuth.setListener(new LoginListener() {
            @Override
            public void onLogin(String openId, String accessToken, String avatarId) {
                loginWithQq(openId, accessToken, avatarId);
            }
        });

        googleAuth = new GoogleLoginProvider(this, true);
        googleAuth.setListener(new LoginListener() {
            @Override
            public void onLogin(String openId, String accessToken, String avatarId) {
                loginWithGoogle(openId, accessToken, avatarId);
            }
        });

        weiboAuth = new WeiboLoginProvider(this, true);
        weiboAuth.setListener(new LoginListener() {
            @Override
            public void onLogin(String openId, String accessToken, String avatarId) {
                loginWithWeibo(openId, accessToken, avatarId);
            }
        });

        weixinAuth = new WeixinLoginProvider(this, true);
        weixinAuth.setListener(new LoginListener() {
            @Override
            public void onLogin(String openId, String accessToken, String avatarId) {
                loginWithWeixin(openId, accessToken, avatarId);
            }
        });
    }

    /**
     * Reads the email and password extras from the current intent; a missing or empty email is
     * replaced by the last login email that EmailLoginCallback saves. It only sets fields, so the
     * views must be refilled separately, as the end of applyNavigationBarColor and onNewIntent do.
     */
    private void applyStatusBarStyle() {
        Intent intent = getIntent();
        email = intent.getStringExtra("email");
        password = intent.getStringExtra("password");
        if (TextUtils.isEmpty(email)) {
            email = getSettings().getLastLoginEmail();
        }
    }

    /**
     * Looks up every view, wires its listeners, then fills both fields from the prefill values. It
     * calls findViewById, so it must run after setContentView, and after applyStatusBarStyle so
     * that email and password are already read.
     */
    private void applyNavigationBarColor() {
        setSwipeBackEnabled(false);

        emailEt = (EditText) findViewById(R.id.email_et);
        passwordEt = (EditText) findViewById(R.id.password_et);
        clearIv = (ImageView) findViewById(R.id.clear_iv);
        showTv = (TextView) findViewById(R.id.show_tv);
        loginBtn = (Button) findViewById(R.id.login_btn);
        forgotTv = (TextView) findViewById(R.id.forgot_tv);
        signupTv = (TextView) findViewById(R.id.signup_tv);

        qqIv = (ImageView) findViewById(R.id.qq_iv);
        googleIv = (ImageView) findViewById(R.id.google_iv);
        weiboIv = (ImageView) findViewById(R.id.weibo_iv);
        weixinIv = (ImageView) findViewById(R.id.weixin_iv);

        googleIv.setColorFilter(getResources().getColor(R.color.red));
        clearIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        // Clearing the text fires the email watcher below, which hides this icon again.
        clearIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailEt.setText(null);
            }
        });

        emailEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Checks the raw length, while the focus listener trims: typing only spaces shows
                // the icon, but moving focus back to the field hides it.
                if (editable.length() > 0) {
                    clearIv.setVisibility(View.VISIBLE);
                } else {
                    clearIv.setVisibility(View.GONE);
                }
            }
        });
        emailEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                String s = emailEt.getText().toString().trim();
                // The icon shows only while the field has focus and holds non-blank text, so
                // leaving the field always hides it.
                if (b && !TextUtils.isEmpty(s)) {
                    clearIv.setVisibility(View.VISIBLE);
                } else {
                    clearIv.setVisibility(View.GONE);
                }
            }
        });

        showTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps between masked and plain text and sets the label to the action the next
                // tap will take.
                if (passwordVisible) {
                    passwordVisible = false;
                    showTv.setText(getString(R.string.com_show));
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordVisible = true;
                    showTv.setText(getString(R.string.com_hide));
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Puts the cursor at the end of the trimmed text once the display mode changes.
                // With trailing spaces, for example "ab  ", the cursor lands after "ab", at 2.
                String s = passwordEt.getText().toString().trim();
                if (!TextUtils.isEmpty(s)) {
                    try {
                        passwordEt.setSelection(s.length());
                    } catch (Exception e) {
                    }
                }
            }
        });

        passwordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    showTv.setVisibility(View.VISIBLE);
                } else {
                    showTv.setVisibility(View.GONE);
                }
            }
        });
        passwordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                String s = passwordEt.getText().toString().trim();
                if (b && !TextUtils.isEmpty(s)) {
                    showTv.setVisibility(View.VISIBLE);
                } else {
                    showTv.setVisibility(View.GONE);
                }
            }
        });
        // The keyboard's Done action submits the form like the login button does; returning true
        // consumes it, and other actions return false so the default handling runs.
        passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    registerCloseReceiver();
                    return true;
                } else {
                    return false;
                }
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerCloseReceiver();
            }
        });

        // Passes whatever is typed in the email field, possibly empty, to the password reset
        // screen.
        forgotTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                String email = emailEt.getText().toString().trim();
                ActivityNavigator.openResetPasswordGetCheckCode(LoginActivity.this, email);
            }
        });

        signupTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Opens sign-up with no prefilled values, unlike the sign-up button in the
                // login-failed dialog, which passes the typed ones.
                ActivityNavigator.openSignupGreet(LoginActivity.this, null, null);
            }
        });

        // Provider buttons start that provider's own sign-in; its result comes back through the
        // listener set in createBitmapCache.
        qqIv.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onSingleClick(View arg0) {
                qqAuth.startLogin();
            }
        });
        googleIv.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onSingleClick(View arg0) {
                googleAuth.startLogin();
            }
        });
        weiboIv.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onSingleClick(View arg0) {
                weiboAuth.startLogin();
            }
        });
        weixinIv.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onSingleClick(View arg0) {
                weixinAuth.startLogin();
            }
        });
        // The fields are filled after the watchers are attached, so any text change made here
        // reaches them and the clear and show controls follow the prefilled values.
        ViewUtils.setTextAndSelectEnd(emailEt, email);
        ViewUtils.setTextAndSelectEnd(passwordEt, password);
    }

    private void registerCloseReceiver() {
        if (!validateInput()) {
            return;
        }
        hideKeyboard();
        String email = emailEt.getText().toString().trim();
        String password = passwordEt.getText().toString().trim();
        loginWithEmail(email, password);
    }

    /**
     * Hides the keyboard only for whichever field holds focus; with neither focused it does
     * nothing.
     */
    private void hideKeyboard() {
        if (emailEt.hasFocus()) {
            KeyboardUtils.hideKeyboard(emailEt);
        }
        if (passwordEt.hasFocus()) {
            KeyboardUtils.hideKeyboard(passwordEt);
        }
    }

    /**
     * Checks the email before the password and stops at the first failure, so at most one field
     * gets focus and at most one toast appears. Both values are trimmed first, the same way
     * registerCloseReceiver trims what it sends.
     */
    private boolean validateInput() {
        int hint = 0;
        String email = emailEt.getText().toString().trim();
        if (!Validator.isValidEmail(email)) {
            emailEt.requestFocus();
            hint = R.string.login_input_email_hint;
            showToast(hint);
            return false;
        }

        String password = passwordEt.getText().toString().trim();
        if (!Validator.isValidPassword(password)) {
            passwordEt.requestFocus();
            hint = R.string.login_input_password_hint;
            showToast(hint);
            return false;
        }

        return true;
    }

    /**
     * Called by EmailLoginCallback for reply code 1000. The sign-up button reads both fields when
     * clicked, not when the dialog is built, so later edits are passed on even though the dialog
     * is created only once.
     */
    final void showLoginFailedDialog() {
        if (loginDialog == null) {
            loginDialog = new ConfirmDialog(this);
            loginDialog.setTitle(R.string.login_failed);
            loginDialog.setDoneButton(R.string.login_sign_up, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.dismiss();
                    String email = emailEt.getText().toString().trim();
                    String password = passwordEt.getText().toString().trim();
                    ActivityNavigator.openSignupGreet(LoginActivity.this, email, password);
                }
            });
            loginDialog.setMessage(R.string.login_need_account);
        }
        loginDialog.show();
    }

    /**
     * Listens for the login action that the callbacks broadcast on success and finishes this
     * screen when it arrives, so every open instance of this screen closes.
     */
    private void registerLoginReceiver() {
        loginReceiver = new LoginReceiver();
        loginReceiver.setListener(new LoginReceiver.OnLoginListener() {
            @Override
            public void onLogin() {
                finish();
            }
        });
        // From Android 13 a receiver registered at run time must say whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(loginReceiver, new IntentFilter("bravevex.lonicera.login"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(loginReceiver, new IntentFilter("bravevex.lonicera.login"));
        }
    }

    /**
     * Builds the email request and binds its callback to it. showMessageDialog opens the dialog
     * that EmailLoginCallback.onComplete dismisses, and it is shown before the request is
     * enqueued. The value from KeyboardUtils.getVersionCode is sent along with the credentials.
     */
    private void loginWithEmail(String email, String password) {
        LoginRequest request = new LoginRequest();
        request.setEmail(email);
        request.setPassword(password);
        request.setVersionCode(KeyboardUtils.getVersionCode(getApplicationContext()));
        request.setCallback(new EmailLoginCallback(this, Objects.requireNonNull(request), this));
        showMessageDialog(R.string.login_logining_in);
        Transport.enqueue(request);
    }

    /**
     * Builds the QQ request from the provider's three values; the loading dialog shown here is the
     * one QqLoginCallback.onComplete dismisses. loginWithWeibo, loginWithWeixin and
     * loginWithGoogle follow the same steps with their own request and callback types.
     */
    private void loginWithQq(String openId, String accessToken, String avatarId) {
        LoginQqRequest request = new LoginQqRequest();
        request.setQqId(openId);
        request.setNickname(accessToken);
        request.setAvatarId(avatarId);
        request.setCallback(new QqLoginCallback(this, Objects.requireNonNull(request), this));
        showLoadingDialog();
        Transport.enqueue(request);
    }

    private void loginWithWeibo(String openId, String accessToken, String avatarId) {
        LoginWeiboRequest request = new LoginWeiboRequest();
        request.setWeiboId(openId);
        request.setNickname(accessToken);
        request.setAvatarId(avatarId);
        request.setCallback(new WeiboLoginCallback(this, Objects.requireNonNull(request), this));
        showLoadingDialog();
        Transport.enqueue(request);
    }

    private void loginWithWeixin(String openId, String accessToken, String avatarId) {
        LoginWeixinRequest request = new LoginWeixinRequest();
        request.setWeixinId(openId);
        request.setNickname(accessToken);
        request.setAvatarId(avatarId);
        request.setCallback(new WeixinLoginCallback(this, Objects.requireNonNull(request), this));
        showLoadingDialog();
        Transport.enqueue(request);
    }

    private void loginWithGoogle(String openId, String accessToken, String avatarId) {
        LoginGoogleRequest request = new LoginGoogleRequest();
        request.setGoogleId(openId);
        request.setNickname(accessToken);
        request.setAvatarId(avatarId);
        request.setCallback(new GoogleLoginCallback(this, Objects.requireNonNull(request), this));
        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Hands every result to all four providers, in the order QQ, Weibo, Google, Weixin; nothing
     * here filters by requestCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        qqAuth.onActivityResult(requestCode, resultCode, data);
        weiboAuth.onActivityResult(requestCode, resultCode, data);
        googleAuth.onActivityResult(requestCode, resultCode, data);
        weixinAuth.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: the providers and the receiver exist before any view does, the layout is
     * inflated before views are looked up, and the prefill values are read before
     * applyNavigationBarColor writes them into the fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createBitmapCache();
        registerLoginReceiver();
        setContentView(R.layout.login);
        applyStatusBarStyle();
        applyNavigationBarColor();
    }

    /**
     * Undoes the registration made in onCreate and closes the login-failed dialog if it was ever
     * built, so the dialog is not left on a destroyed window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver);
        }
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
    }

    /**
     * setIntent makes getIntent return this new intent, so applyStatusBarStyle reads its extras.
     * Views are already bound, so only the two fields are refilled. A new intent with no email
     * extra falls back to the last login email, and one with no password extra passes null for the
     * password.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyStatusBarStyle();
        ViewUtils.setTextAndSelectEnd(emailEt, email);
        ViewUtils.setTextAndSelectEnd(passwordEt, password);
    }

}
