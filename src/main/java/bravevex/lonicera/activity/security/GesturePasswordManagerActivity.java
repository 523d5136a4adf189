/*
 * Gesture screen with two modes chosen by a PasswordAction: AUTH verifies the stored gesture, and
 * SET asks for a new gesture twice and saves it. The mode is read from saved state first, then
 * from the intent's "action" extra, and a missing mode throws during onCreate. In SET mode the
 * first drawing is kept in firstPassword and saved through onSaveInstanceState, so recreating the
 * activity between drawing and confirming keeps it.
 */
package bravevex.lonicera.activity.security;

import android.os.Bundle;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.util2.ToastUtils;

/**
 * 手势密码管理页面。
 */
public class GesturePasswordManagerActivity extends GesturePasswordBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        showHeaderHint();
    }

    /**
     * The action is always saved. The first SET drawing is saved only when present, so
     * restoreState reads null otherwise.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("action", action);

        if (!TextUtils.isEmpty(firstPassword) && action == PasswordAction.SET) {
            outState.putString("setPassword", firstPassword);
        }
    }

    /**
     * Returns true only in AUTH mode.
     */
    @Override
    protected boolean applyStatusBarStyle() {
        return action == PasswordAction.AUTH;
    }

    private PasswordAction action;

    /**
     * Null or empty until the first SET drawing is accepted. Its emptiness is how checkPassword
     * and handleSetGesture tell the first drawing from the confirmation.
     */
    private String firstPassword;

    /**
     * AUTH shows the gesture hint, naming fingerprint when it is enabled, and SET shows the
     * set-gesture hint. Because restoreState rejects null and the enum has only these two values,
     * the final return is not reached.
     */
    private void showHeaderHint() {
        int headerTextResId;
        if (action == PasswordAction.AUTH) {
            boolean supportFingerprint = getSettings().isFingerprintUnlockEnabled(getApplicationContext(),
                    getSixthDatabase());
            headerTextResId = supportFingerprint
                    ? R.string.security_enter_gesture_or_fingerprint
                    : R.string.security_enter_gesture;
        } else if (action == PasswordAction.SET) {
            headerTextResId = R.string.security_set_gesture;
        } else {
            return;
        }
        setHeaderText(headerTextResId);
    }

    /**
     * Saved state takes priority over the intent, so the mode stays fixed across recreation. The
     * exception fires when neither source supplies an action.
     */
    private void restoreState(Bundle savedInstanceState) {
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
    protected void applyNavigationBarColor() {
        ToastUtils.showToast(getApplicationContext(), R.string.security_fingerprint_failed);
    }

    /**
     * Marks the session unlocked and finishes with RESULT_OK, the same outcome as a correct AUTH
     * gesture, without checking the mode.
     */
    @Override
    protected void registerCloseReceiver() {
        getSettings().markUnlocked();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onFingerprintError() {
        setHeaderText(R.string.security_enter_gesture);
        showSubText(R.string.security_fingerprint_error);
    }

    /**
     * The minimum applies only to the first drawing: a 3-dot pattern with an empty firstPassword
     * shows an error. Once firstPassword is set, any length goes to handleSetGesture, where a
     * mismatch is caught.
     */
    @Override
    public void checkPassword(String password, int patternSize) {
        if (action == PasswordAction.AUTH) {
            verifyGesture(password);
        } else if (action == PasswordAction.SET) {
            // 首次设置时手势至少连接 4 个点
            if (patternSize < 4
                    && TextUtils.isEmpty(firstPassword)) {
                showErrorRes(R.string.security_set_gesture_error);
                return;
            }
            handleSetGesture(password);
        }
    }

    /**
     * Compares the drawn string with the stored gesture passed through StringMirror. Unlike the
     * guard screen, a match posts no event. When consumeAttempt returns false, the account
     * password becomes required and its guard opens.
     */
    private void verifyGesture(String password) {
        String currentPwd = getSettings().getGesturePassword();
        String mirrorPwd = new StringMirror().mirror(currentPwd);
        if (password.equals(mirrorPwd)) {
            getSettings().markUnlocked();

            setResult(RESULT_OK);

            finish();
            return;
        }

        if (consumeAttempt()) {
            showErrorThenReset(getString(R.string.security_gesture_error, getRemainingAttempts()));
        } else {
            getSettings().setAccountPasswordRequired(true);
            ActivityNavigator.openAccountPasswordGuard(this);
            finish();
        }
    }

    /**
     * The first call stores the drawing and asks for confirmation; the second call compares. On a
     * match the mirrored value is saved, the gesture lock is enabled and the numeric lock is
     * turned off with its value cleared. On a mismatch firstPassword is kept, so the next drawing
     * is again a confirmation. Example: draw A, then B gives an error; drawing A again saves A.
     */
    private void handleSetGesture(String password) {
        if (TextUtils.isEmpty(firstPassword)) {
            this.firstPassword = password;

            setHeaderText(R.string.security_confirm_gesture);
            resetPattern();

            return;
        }

        if (firstPassword.equals(password)) {
            String mirror = new StringMirror().mirror(firstPassword);
            getSettings().setGesturePassword(mirror);
            getSettings().setGesturePasswordEnabled(true);
            getSettings().setNumericPasswordEnabled(false);
            getSettings().setNumericPassword((String) null);

            finish();
        } else {
            showErrorRes(R.string.security_confirm_gesture_error);
        }
    }

    public enum PasswordAction {
        AUTH, SET,
    }

}
