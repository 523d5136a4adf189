/*
 * First signup screen. It clears the saved signup values, then stores the email and password
 * extras from the launching intent, and its continue button opens the email step. A new intent
 * delivered to a running instance is stored the same way.
 */
package bravevex.lonicera.activity.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ActivityNavigator;

/**
 * 新用户注册引导界面
 */
public class SignupGreetActivity extends SignupBaseActivity {
    private Button continueButton;//继续按钮

    private void registerCloseReceiver() {
        continueButton = findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openSignupInputEmail(SignupGreetActivity.this);
            }
        });
    }

    /**
     * getStringExtra returns null for a missing extra. Saving that null removes the key, so a
     * launch without extras leaves both values absent.
     */
    private void registerDoneReceiver() {
        Intent i = getIntent();
        String email = i.getStringExtra("email");
        String password = i.getStringExtra("password");

        saveEmail(email);
        savePassword(password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_greet);

        // Clearing first means values left by an earlier attempt survive only if this intent
        // carries them again.
        applyNavigationBarColor();

        registerDoneReceiver();

        registerCloseReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so that getIntent inside registerDoneReceiver sees the new extras
        // and not the original ones.
        setIntent(intent);
        registerDoneReceiver();
    }
}
