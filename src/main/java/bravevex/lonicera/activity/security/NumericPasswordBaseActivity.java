/*
 * Shared base for numeric passcode screens. It inflates the keypad layout and sends every keypad
 * button to one onClick. That handler appends a digit, deletes the last one or calls onCancel. It
 * also forwards the string from PasswordView's onPasswordComplete to the subclass's checkPassword.
 * Subclasses use the header, sub text and shake helpers for feedback, and clearPassword to start a
 * new entry.
 */
package bravevex.lonicera.activity.security;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.widget.PasswordView;

import net.simonvt.datepicker.LocaleUtils;

public abstract class NumericPasswordBaseActivity extends PasswordBaseActivity implements View.OnClickListener {

    private PasswordView passwordView;

    private TextView headerTextView;

    private TextView subTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_numeric_passcode);

        initViews();
    }

    private void initViews() {
        setSwipeBackEnabled(false);

        passwordView = (PasswordView) findViewById(R.id.password_view);
        // When completion is reported is decided by PasswordView; this class only forwards the
        // full string.
        passwordView.setPasswordListener(new PasswordView.PasswordListener() {
            @Override
            public void onPasswordComplete(String password) {
                checkPassword(password);
            }
        });

        headerTextView = (TextView) findViewById(R.id.header_tv);
        subTextView = (TextView) findViewById(R.id.sub_tv);

        ImageView deleteImageView = (ImageView) findViewById(R.id.delete);
        // Tints the delete icon with a skin color using the single-argument
        // getResources().getColor(int).
        deleteImageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_cap));

        TextView cancelTextView = (TextView) findViewById(R.id.cancel);
        // Lowercases the cancel label with the locale from LocaleUtils, so case rules follow that
        // locale rather than the JVM default.
        String cancelTitle = getString(R.string.com_cancel).toLowerCase(LocaleUtils.getLocale(getApplicationContext()));
        cancelTextView.setText(cancelTitle);

        bindKeypadListeners();
    }

    /**
     * The activity itself listens to all ten digit keys plus cancel and delete, and onClick tells
     * them apart by view id.
     */
    private void bindKeypadListeners() {
        findViewById(R.id.num0).setOnClickListener(this);
        findViewById(R.id.num1).setOnClickListener(this);
        findViewById(R.id.num2).setOnClickListener(this);
        findViewById(R.id.num3).setOnClickListener(this);
        findViewById(R.id.num4).setOnClickListener(this);
        findViewById(R.id.num5).setOnClickListener(this);
        findViewById(R.id.num6).setOnClickListener(this);
        findViewById(R.id.num7).setOnClickListener(this);
        findViewById(R.id.num8).setOnClickListener(this);
        findViewById(R.id.num9).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
    }

    protected void clearPassword() {
        passwordView.clearPasswords();
    }

    protected abstract void checkPassword(String password);

    protected void setHeaderText(int strResId) {
        headerTextView.setText(strResId);
    }

    protected void showSubText(int subText) {
        subTextView.setVisibility(View.VISIBLE);
        subTextView.setText(subText);
    }

    protected void setHeaderText(String header) {
        headerTextView.setText(header);
    }

    /**
     * Loads a new shake animation on each call. A null listener is allowed and simply skips the
     * callback, so callers pass one only when text must change after the shake ends.
     */
    protected void startShakeAnimation(Animation.AnimationListener listener) {
        Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (listener != null) {
            shakeAnimation.setAnimationListener(listener);
        }
        passwordView.startAnimation(shakeAnimation);
    }

    /**
     * Called from the cancel key; each subclass decides what cancelling does.
     */
    protected abstract void onCancel();

    /**
     * Each digit id appends its own digit as a one-character string, and ids not listed do
     * nothing. Example: pressing num4 then num2 appends "4" and then "2".
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.num0) {
            passwordView.addPassword("0");
        } else if (id == R.id.num1) {
            passwordView.addPassword("1");
        } else if (id == R.id.num2) {
            passwordView.addPassword("2");
        } else if (id == R.id.num3) {
            passwordView.addPassword("3");
        } else if (id == R.id.num4) {
            passwordView.addPassword("4");
        } else if (id == R.id.num5) {
            passwordView.addPassword("5");
        } else if (id == R.id.num6) {
            passwordView.addPassword("6");
        } else if (id == R.id.num7) {
            passwordView.addPassword("7");
        } else if (id == R.id.num8) {
            passwordView.addPassword("8");
        } else if (id == R.id.num9) {
            passwordView.addPassword("9");
        } else if (id == R.id.cancel) {
            onCancel();
        } else if (id == R.id.delete) {
            passwordView.deleteLast();
        }
    }

}
