/*
 * Shared base for gesture screens. It inflates the pattern layout and registers a listener on the
 * PatternLockView. In one listener callback it passes the string returned for the drawn dots,
 * together with the dot count, to the subclass's checkPassword. Subclasses give feedback through
 * the header, sub text and view-mode helpers, and showErrorThenReset combines these with a delayed
 * reset.
 */
package bravevex.lonicera.activity.security;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.buxiang.jizhang.R;

import java.util.List;

public abstract class GesturePasswordBaseActivity extends PasswordBaseActivity {

    private PatternLockView patternLockView;

    private TextView headerTextView;

    private TextView subTextView;

    /**
     * Created in onCreate, so it is bound to the UI thread's looper and the delayed runnable from
     * showErrorThenReset runs on that thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_gesture_passcode);

        // Created before initViews wires the pattern listener, so it already exists when a
        // callback reaches showErrorThenReset.
        handler = new Handler();

        initViews();
    }

    private void initViews() {
        setSwipeBackEnabled(false);

        patternLockView = (PatternLockView) findViewById(R.id.pattern_lock_view);
        // Of the four overridden callbacks, only b(List) does work; the other three are empty.
        patternLockView.a(new com.andrognito.patternlockview.a.a_2() {

            @Override
            public void a() {

            }

            @Override
            public void a(List<PatternLockView.Dot> pattern) {

            }

            @Override
            public void b(List<PatternLockView.Dot> pattern) {
                String password = com.andrognito.patternlockview.b.a_2.a(patternLockView, pattern);
                checkPassword(password, pattern.size());
            }

            @Override
            public void b() {

            }

        });

        headerTextView = (TextView) findViewById(R.id.header_tv);
        subTextView = (TextView) findViewById(R.id.sub_tv);
    }

    protected void resetPattern() {
        patternLockView.a();
    }

    /**
     * patternSize is the number of dots drawn, which lets subclasses enforce a minimum length.
     */
    protected abstract void checkPassword(String password, int patternSize);

    protected void setHeaderText(int strResId) {
        headerTextView.setText(strResId);
    }

    /**
     * The sub text view is made visible on first use, and nothing here hides it again; later calls
     * only replace its text.
     */
    protected void showSubText(int subText) {
        subTextView.setVisibility(View.VISIBLE);
        subTextView.setText(subText);
    }

    protected void showErrorRes(int errorRes) {
        showErrorThenReset(getString(errorRes));
    }

    protected void setHeaderText(String header) {
        headerTextView.setText(header);
    }

    protected void setViewMode(int mode) {
        patternLockView.setViewMode(mode);
    }

    /**
     * Puts the error in the header, sets view mode 2, then calls resetPattern 500 ms later. The
     * header keeps the error text after the reset until a subclass changes it.
     */
    protected void showErrorThenReset(String error) {
        setHeaderText(error);
        setViewMode(2);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetPattern();
            }
        }, 500L);
    }

}
