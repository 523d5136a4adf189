/*
 * Runs the numeric keypad screen in one of two modes, chosen by the launching intent: checking an
 * entered code against the stored one, or taking a new code twice and storing it. onCreate
 * restores the mode and any first entry before initViews sets the header. Each keypad submission
 * from the base class arrives in checkPassword, which routes it to verifyPassword or
 * setNewPassword. Fingerprint callbacks from the base class only fire in AUTH mode, because
 * applyStatusBarStyle returns true only then. A wrong code costs one stored attempt, and running
 * out switches to the account password guard.
 */
package bravevex.lonicera.activity.security;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.Animation;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.model.StringMirror;

/**
 * 数字密码界面，统一处理用户输入密码后的业务（验证密码或设置密码）
 */
public class NumericPasswordManagerActivity extends NumericPasswordBaseActivity {
    /**
     * Modes passed under the "action" extra: AUTH reports RESULT_OK on success, while SET stores
     * the code and finishes.
     */
    public enum PasswordAction {
        AUTH, //验证本地密码
        SET //设置新密码
    }


    private PasswordAction action;
    /**
     * Holds the first entry in SET mode until the confirmation arrives, and is saved across
     * recreation under "setPassword".
     */
    private String firstPassword;

    /**
     * 初始化界面，设置不同的头部文字
     */
    private void initViews() {
        if (action == PasswordAction.AUTH) {
            boolean support = getSettings().isFingerprintUnlockEnabled(getApplicationContext(), getSixthDatabase());
            setHeaderText(support ? R.string.security_enter_lock_password_or_fingerprint : R.string.security_enter_lock_password);
        } else if (action == PasswordAction.SET) {
            setHeaderText(R.string.security_set_lock_password);
        }
    }

    /**
     * 恢复状态
     */
    private void restoreState(Bundle savedInstanceState) {
        // Saved state wins over the intent, so a recreated screen keeps its mode and first entry;
        // a mode missing from both places throws.
        if (savedInstanceState != null) {
            action = (PasswordAction) savedInstanceState.getSerializable("action");
            firstPassword = savedInstanceState.getString("setPassword", null);
        }

        if (action == null) {
            action = (PasswordAction) getIntent().getSerializableExtra("action");
        }

        if (action == null) {
            throw new RuntimeException("Password action is null.");
        }
    }

    @Override
    public void checkPassword(String password) {
        if (action == PasswordAction.AUTH) {
            //校验密码
            verifyPassword(password);
        } else if (action == PasswordAction.SET) {
            //设置密码
            setNewPassword(password);
        }
    }

    @Override
    protected boolean applyStatusBarStyle() {
        // The base class starts fingerprint authentication only when this is true, so SET mode
        // never listens for fingerprints.
        boolean applied = action == PasswordAction.AUTH;
        return applied;
    }

    /**
     * Called by the base class on a rejected fingerprint: it shows the failure text, shakes, then
     * restores the password-or-fingerprint prompt.
     */
    @Override
    protected void applyNavigationBarColor() {
        setHeaderText(R.string.security_fingerprint_failed);
        startShakeAnimation(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setHeaderText(R.string.security_enter_lock_password_or_fingerprint);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Called by the base class on fingerprint success and handled the same way as a correct code.
     */
    @Override
    protected void registerCloseReceiver() {
        getSettings().markUnlocked();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * After a hardware error the base class has cancelled the signal, so the prompt drops the
     * fingerprint mention and shows the error as sub text.
     */
    @Override
    protected void onFingerprintError() {
        startShakeAnimation(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setHeaderText(R.string.security_enter_lock_password);
                showSubText(R.string.security_fingerprint_error);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    protected void onCancel() {
        // Only AUTH sets RESULT_CANCELED, so a caller waiting on the check sees that it was
        // abandoned.
        if (action == PasswordAction.AUTH) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * 校验密码，并在业务层面处理逻辑
     */
    private void verifyPassword(String password) {
        String pwdCompare = getSettings().getNumericPassword();

        StringMirror stringMirror = new StringMirror();
        // The stored value goes through StringMirror before the comparison, matching the way
        // setNewPassword stores it.
        String passwordStr = stringMirror.mirror(pwdCompare);
        if (!password.equals(passwordStr)) {
            // consumeAttempt lowers the stored counter first; for example, with 1 left it reaches
            // 0 and returns false, so the account password guard replaces this screen instead of
            // allowing another try.
            boolean hasReminder = consumeAttempt();
            if (!hasReminder) {
                //输错次数用尽，开启账号密码保护
                getSettings().setAccountPasswordRequired(true);
                //打开账号保护界面
                ActivityNavigator.openAccountPasswordGuard(this);
                finish();
                return;
            }
            //输入密码不正确，震动，然后提示错误
            setHeaderText(getString(R.string.security_lock_password_error, getRemainingAttempts()));
            clearPassword();
            startShakeAnimation(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setHeaderText(R.string.security_enter_lock_password);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return;
        }
        //输入密码正确
        getSettings().markUnlocked();
        setResult(RESULT_OK);
        this.finish();
    }

    /**
     * 设置新密码，在业务层面处理逻辑
     */
    private void setNewPassword(String password) {
        // An empty firstPassword means this is the first entry, so it is kept and the keypad is
        // cleared for the confirmation.
        if (TextUtils.isEmpty(firstPassword)) {
            firstPassword = password;
            setHeaderText(R.string.security_confirm_lock_password);
            clearPassword();
            return;
        }

        //设置失败，错误，要求重新设置
        if (!firstPassword.equals(password)) {
            setHeaderText(R.string.security_confirm_lock_password_error);
            clearPassword();
            startShakeAnimation(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setHeaderText(R.string.security_confirm_lock_password);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return;
        }
        StringMirror stringMirror = new StringMirror();
        String pwd = stringMirror.mirror(firstPassword);
        // Numeric and gesture locks are exclusive: enabling this one disables and clears the
        // gesture password.
        getSettings().setNumericPassword(pwd);
        getSettings().setNumericPasswordEnabled(true);
        getSettings().setGesturePasswordEnabled(false);
        getSettings().setGesturePassword(null);
        this.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restoreState must run before initViews, because the header text depends on the mode.
        restoreState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("action", action);
        // The first entry is saved only in SET mode and only when present, so otherwise
        // restoreState reads null.
        if (!TextUtils.isEmpty(firstPassword) && action == PasswordAction.SET) {
            outState.putString("setPassword", firstPassword);
        }
    }
}
