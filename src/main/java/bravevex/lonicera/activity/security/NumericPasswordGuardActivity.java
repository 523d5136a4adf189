/*
 * Lock screen that unlocks by numeric passcode. The keypad base delivers each completed entry to
 * checkPassword, which compares it with the stored numeric password passed through StringMirror. A
 * match runs unlockAndFinish, which marks the session unlocked, posts the numeric unlock event and
 * finishes with RESULT_OK. A miss consumes an attempt and shakes the view, and running out of
 * attempts switches to the account password guard. The `unlocked` flag decides in onDestroy
 * whether the close broadcast is sent, and the cancel key behaves like back.
 */
package bravevex.lonicera.activity.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.util2.ClickThrottle;

/**
 * 数字密码解锁页面。
 */
public class NumericPasswordGuardActivity extends NumericPasswordBaseActivity {

    /**
     * 是否已完成解锁操作，并正常退出
     */
    private boolean unlocked = false;

    @Override
    public boolean shouldCheckLogin() {
        return false;
    }

    /**
     * Reached from back and from the cancel key through onCancel. It clears the throttle time and
     * broadcasts close, then sets `unlocked` so onDestroy does not broadcast a second time.
     */
    @Override
    public void onBackPressed() {
        ClickThrottle.clearTime();
        sendCloseBroadcast(getApplicationContext());
        unlocked = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showEnterHint();

        registerUnlockListener();
    }

    @Override
    protected void onDestroy() {
        // 未完成解锁就关闭时，通知应用退出；旋转等配置变化重建页面时不退出
        if (!unlocked && !isChangingConfigurations()) {
            ClickThrottle.clearTime();
            sendCloseBroadcast(getApplicationContext());
        }

        if (unlockListener != null) {
            EventBus.getInstance().unregister("event_guard_unlock_numeric", unlockListener);
            unlockListener = null;
        }

        super.onDestroy();
    }

    @Override
    protected boolean applyStatusBarStyle() {
        return true;
    }

    /**
     * Kept so onDestroy can unregister the same instance. The event comes from unlockAndFinish or
     * any other poster of that name, and finishes this screen without the close broadcast.
     */
    private EventListener unlockListener;

    private void registerUnlockListener() {
        if (unlockListener == null) {
            unlockListener = new EventListener() {
                @Override
                public void onEvent(Event event) {
                    unlocked = true;
                    finish();
                }
            };
            EventBus.getInstance().register("event_guard_unlock_numeric", unlockListener);
        }
    }

    private void showEnterHint() {
        boolean supportFingerprint = getSettings().isFingerprintUnlockEnabled(getApplicationContext(), getSixthDatabase());
        int headerTextResId = supportFingerprint
                ? R.string.security_enter_lock_password_or_fingerprint
                : R.string.security_enter_lock_password;
        setHeaderText(headerTextResId);
    }

    /**
     * Resets `unlocked` and shows the fingerprint-failed text in the header. When the shake ends,
     * the header returns to the combined passcode-or-fingerprint hint.
     */
    @Override
    protected void applyNavigationBarColor() {
        unlocked = false;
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
     * Unlocks the same way a correct passcode does.
     */
    @Override
    protected void registerCloseReceiver() {
        unlockAndFinish();
    }

    /**
     * The settings and `unlocked` are updated before finish, so onDestroy sees the flag. The
     * posted event also reaches this instance's own listener, which calls finish again.
     */
    private void unlockAndFinish() {
        getSettings().markUnlocked();

        unlocked = true;

        setResult(RESULT_OK);

        ClickThrottle.markTime();

        EventBus.getInstance().postEvent("event_guard_unlock_numeric");
        finish();
    }

    /**
     * The header and the fingerprint error sub text are set only when the shake ends, and the sub
     * text then stays visible.
     */
    @Override
    protected void onFingerprintError() {
        unlocked = false;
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
        onBackPressed();
    }

    /**
     * On a miss, the header shows the error with getRemainingAttempts and the entry is cleared
     * before the shake starts, so the next digits begin a new entry. When the shake ends, the
     * header returns to the plain passcode hint. When consumeAttempt returns false, the account
     * password becomes required and its guard opens, and `unlocked` is set so this finish does not
     * broadcast close.
     */
    @Override
    public void checkPassword(String password) {
        String currentPwd = getSettings().getNumericPassword();
        String mirrorPwd = new StringMirror().mirror(currentPwd);
        if (password.equals(mirrorPwd)) {
            unlockAndFinish();
            return;
        }

        if (consumeAttempt()) {
            unlocked = false;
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
        } else {
            // 尝试次数用尽，改为账号密码解锁
            unlocked = true;
            getSettings().setAccountPasswordRequired(true);
            ActivityNavigator.openAccountPasswordGuard(this);
            finish();
        }
    }

    /**
     * Sends an implicit broadcast with the same close action string as the other guard screens,
     * from the application context.
     */
    private void sendCloseBroadcast(Context context) {
        Intent intent = new Intent("bravevex.lonicera.close");
        context.sendBroadcast(intent);
    }

}
