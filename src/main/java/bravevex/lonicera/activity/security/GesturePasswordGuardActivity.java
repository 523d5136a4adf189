/*
 * Lock screen that unlocks by gesture. checkPassword compares the drawn pattern with the stored
 * gesture. On a match it marks the session unlocked, posts the gesture unlock event and finishes
 * with RESULT_OK. Wrong patterns consume attempts, and once none remain the account password
 * becomes required and its guard opens. As in the other guards, the `unlocked` flag tells
 * onDestroy whether to send the close broadcast, and two base class hooks are overridden to unlock
 * and to toast the fingerprint-failed message.
 */
package bravevex.lonicera.activity.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.util2.ClickThrottle;
import bravevex.lonicera.util2.ToastUtils;

/**
 * 手势密码解锁页面。
 */
public class GesturePasswordGuardActivity extends GesturePasswordBaseActivity {

    /**
     * 是否已完成解锁操作，并正常退出
     */
    private boolean unlocked = false;

    @Override
    public boolean shouldCheckLogin() {
        return false;
    }

    /**
     * Back counts as giving up: the throttle time is cleared and the close broadcast sent, then
     * `unlocked` is set so onDestroy does not broadcast again.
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
            EventBus.getInstance().unregister("event_guard_unlock_gesture", unlockListener);
            unlockListener = null;
        }

        super.onDestroy();
    }

    @Override
    protected boolean applyStatusBarStyle() {
        return true;
    }

    /**
     * Registered once in onCreate and removed in onDestroy. Receiving the gesture unlock event
     * finishes this screen without the close broadcast.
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
            EventBus.getInstance().register("event_guard_unlock_gesture", unlockListener);
        }
    }

    private void showEnterHint() {
        // The hint names fingerprint only when the settings report fingerprint unlock enabled for
        // this context and database.
        boolean supportFingerprint = getSettings().isFingerprintUnlockEnabled(getApplicationContext(), getSixthDatabase());
        int headerTextResId = supportFingerprint
                ? R.string.security_enter_gesture_or_fingerprint : R.string.security_enter_gesture;
        setHeaderText(headerTextResId);
    }

    /**
     * Resets `unlocked` to false and toasts the fingerprint-failed message; the pattern view is
     * left alone, so the user can still draw.
     */
    @Override
    protected void applyNavigationBarColor() {
        unlocked = false;
        ToastUtils.showToast(getApplicationContext(), R.string.security_fingerprint_failed);
    }

    /**
     * Unlocks the same way a correct gesture does.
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

        EventBus.getInstance().postEvent("event_guard_unlock_gesture");
        finish();
    }

    @Override
    protected void onFingerprintError() {
        unlocked = false;
        setHeaderText(R.string.security_enter_gesture);
        showSubText(R.string.security_fingerprint_error);
    }

    /**
     * The stored gesture is passed through StringMirror before being compared with the drawn
     * string; the manager screen also uses StringMirror when saving. While consumeAttempt returns
     * true, each miss shows the error with getRemainingAttempts. The first false return switches
     * to the account password, with `unlocked` set so finishing does not broadcast close.
     */
    @Override
    public void checkPassword(String password, int patternSize) {
        String currentPwd = getSettings().getGesturePassword();
        String mirrorPwd = new StringMirror().mirror(currentPwd);
        if (password.equals(mirrorPwd)) {
            unlockAndFinish();
            return;
        }

        if (consumeAttempt()) {
            unlocked = false;
            showErrorThenReset(getString(R.string.security_gesture_error, getRemainingAttempts()));
        } else {
            // 尝试次数用尽，改为账号密码解锁
            unlocked = true;
            getSettings().setAccountPasswordRequired(true);
            ActivityNavigator.openAccountPasswordGuard(this);
            finish();
        }
    }

    private void sendCloseBroadcast(Context context) {
        Intent intent = new Intent("bravevex.lonicera.close");
        context.sendBroadcast(intent);
    }

}
