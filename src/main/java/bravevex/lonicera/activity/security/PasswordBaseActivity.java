/*
 * Gives lock screens a shared attempt counter and optional fingerprint unlock. onPostCreate starts
 * fingerprint authentication when the settings enable it and the subclass's applyStatusBarStyle
 * agrees. The system callbacks are then forwarded to the subclass's abstract hooks unless the
 * activity is already finishing. The cancellation signal is cancelled in onDestroy so the sensor
 * stops listening once the screen is gone.
 */
package bravevex.lonicera.activity.security;

import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import bravevex.lonicera.activity.BaseActivity;

/**
 * 使用自定义的锁屏密码的activity基类, 可以验证输入的密码
 */
public abstract class PasswordBaseActivity extends BaseActivity {

    //操作指纹硬件 也需要一个用来取消操作的对象
    private CancellationSignal cancellationSignal;

    /**
     * 剩余的尝试次数
     */
    protected int getRemainingAttempts() {
        // Reads the counter from settings, the same value consumeAttempt lowers.
        return getSettings().getPasswordAttemptsLeft();
    }

    /**
     * 减少一次剩余的尝试次数
     *
     * @return false 表示已经输错了太多次数
     */
    protected boolean consumeAttempt() {
        // Writes the decremented counter before testing it: with 3 left it stores 2 and returns
        // true, and with 1 left it stores 0 and returns false.
        getSettings().setPasswordAttemptsLeft(getSettings().getPasswordAttemptsLeft() - 1);
        return getSettings().getPasswordAttemptsLeft() > 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Started after onCreate so that a subclass has already restored its state, such as its
        // mode, before applyStatusBarStyle is asked.
        startFingerprintAuthentication();
    }

    private void startFingerprintAuthentication() {
        boolean support = getSettings().isFingerprintUnlockEnabled(getApplicationContext(), getSixthDatabase());
        if (!support) {
            return;
        }
        boolean have1 = applyStatusBarStyle();
        if (!have1) {
            return;
        }

        cancellationSignal = new CancellationSignal();
        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(getApplicationContext());
        // Authenticates without a crypto object; the callbacks below map each outcome to one
        // abstract hook.
        fingerprintManagerCompat.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // On an error the signal is cancelled but the field stays set, so onDestroy
                // cancels it again.
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                }
                // Callbacks that arrive after finish() are dropped, so no hook runs on a closing
                // screen.
                if (isFinishing()) {
                    return;
                }
                //指纹硬件调用错误
                onFingerprintError();
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if (isFinishing()) {
                    return;
                }
                //指纹认证通过
                registerCloseReceiver();
            }

            @Override
            public void onAuthenticationFailed() {
                if (isFinishing()) {
                    return;
                }
                //指纹认证失败
                applyNavigationBarColor();
            }
        }, null);
    }

    /**
     * 是否启用指纹验证
     */
    protected abstract boolean applyStatusBarStyle();

    /**
     * 指纹认证失败
     */
    protected abstract void applyNavigationBarColor();

    /**
     * 指纹认证通过
     */
    protected abstract void registerCloseReceiver();

    /**
     * 指纹硬件调用错误
     */
    protected abstract void onFingerprintError();
}
