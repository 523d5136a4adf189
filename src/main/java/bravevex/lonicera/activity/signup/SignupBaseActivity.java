/*
 * Shared base for the signup screens. On creation each screen registers two broadcast receivers
 * that finish it when the app sends the signup cancel action or the signup done action, and
 * onDestroy unregisters them. The email and password typed during signup are kept in one private
 * preferences file: saveEmail and savePassword write them, createBitmapCache and
 * applyStatusBarStyle read them, and applyNavigationBarColor empties the file. Because all screens
 * use the same file, a value committed on one screen is what a later screen reads.
 */
package bravevex.lonicera.activity.signup;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.receiver.SignupCancelReceiver;
import bravevex.lonicera.receiver.SignupDoneReceiver;
import bravevex.lonicera.util2.Callback;

/**
 * 注册流程基类Activity
 */
public class SignupBaseActivity extends BaseActivity {

    private SignupCancelReceiver cancelReceiver;//关闭流程广播
    private SignupDoneReceiver doneReceiver;//关闭流程广播

    /**
     * On the cancel action every open signup screen closes, because each one registers its own
     * receiver and the listener only calls finish.
     */
    private void registerCloseReceiver() {
        cancelReceiver = new SignupCancelReceiver();
        cancelReceiver.setListener(new Callback<Void>() {
            @Override
            public void accept(Void v) {
                SignupBaseActivity.this.finish();
            }
        });
        // From Android 13 a receiver registered at run time must say whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(cancelReceiver, new IntentFilter("bravevex.lonicera.signup.cancel"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, new IntentFilter("bravevex.lonicera.signup.cancel"));
        }
    }

    /**
     * Each screen finishes on the done action, so after a successful registration the whole stack
     * of signup screens closes, not only the one that sent it.
     */
    private void registerDoneReceiver() {
        doneReceiver = new SignupDoneReceiver();
        doneReceiver.setListener(new Callback<Void>() {
            @Override
            public void accept(Void v) {
                SignupBaseActivity.this.finish();
            }
        });
        // Same version split as the cancel receiver. On API 33 and above the receiver is not
        // exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(doneReceiver, new IntentFilter("bravevex.lonicera.signup.done"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(doneReceiver, new IntentFilter("bravevex.lonicera.signup.done"));
        }
    }

    /**
     * Each call looks up the private file "lonicera.signup" again instead of keeping a reference.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("lonicera.signup", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved email, or null if none was saved or the file has been cleared.
     */
    public String createBitmapCache() {
        return getPrefs().getString("email", null);
    }

    /**
     * Returns the saved password, or null if none is stored.
     */
    public String applyStatusBarStyle() {
        return getPrefs().getString("password", null);
    }

    /**
     * Removes every saved signup key. commit writes synchronously on the calling thread.
     */
    public void applyNavigationBarColor() {
        getPrefs().edit().clear().commit();
    }

    /**
     * Puts the cursor after the last character of non-empty text. Null or empty text only sets the
     * field, and any exception from setSelection is swallowed.
     */
    public void fillEditText(EditText eidtText, String text) {
        eidtText.setText(text);
        if (!TextUtils.isEmpty(text)) {
            try {
                eidtText.setSelection(text.length());
            } catch (Exception e) {
            }
        }
    }

    /**
     * putString with a null value removes the key, so saving a null email leaves createBitmapCache
     * returning null.
     */
    public void saveEmail(String text) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("email", text);
        editor.commit();
    }

    public void savePassword(String text) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("password", text);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerCloseReceiver();

        registerDoneReceiver();
    }

    /**
     * A receiver is unregistered only if its field was set by the registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cancelReceiver != null) {
            unregisterReceiver(cancelReceiver);
        }

        if (doneReceiver != null) {
            unregisterReceiver(doneReceiver);
        }
    }

}
