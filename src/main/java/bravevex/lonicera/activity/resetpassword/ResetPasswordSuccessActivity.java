/*
 * Final screen of the password reset flow; it skips the login check and finishes when the done
 * button is tapped.
 */
package bravevex.lonicera.activity.resetpassword;

import android.os.Bundle;
import android.view.View;

import com.buxiang.jizhang.R;

import bravevex.lonicera.activity.BaseActivity;

/**
 * 重置密码 - 成功
 */
public class ResetPasswordSuccessActivity extends BaseActivity {

    /**
     * Like the other steps, opened from the account password guard too.
     */
    @Override
    public boolean shouldCheckLogin() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reset_password_success);

        findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input steps close on EVENT_DONE, so finishing here leaves the reset flow.
                finish();
            }
        });
    }
}
