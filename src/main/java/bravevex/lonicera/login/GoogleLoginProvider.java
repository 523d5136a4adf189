/*
 * Signs in with a Google account through the Play services sign-in client, then hands the
 * account's id, trimmed name and photo URL to the shared avatar step of LoginProvider. startLogin
 * shows the loading dialog and launches the sign-in intent. The host activity must forward its
 * result to onActivityResult, which turns the returned intent into a task for handleSignInResult.
 */
package bravevex.lonicera.login;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.buxiang.jizhang.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import bravevex.lonicera.activity.BaseActivity;

public class GoogleLoginProvider extends LoginProvider {
    private GoogleSignInClient signInClient;

    public GoogleLoginProvider(BaseActivity activity, boolean cacheEnabled) {
        super(activity, cacheEnabled);

        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.f)
                .a()
                .b()
                .build();
        signInClient = GoogleSignIn.getClient(activity, gso);
    }


    /**
     * On success the flow continues to downloadAvatar, whose background task ends in notifyLogin
     * and so dismisses the loading dialog; on failure the dialog is dismissed here instead, so it
     * closes on either path.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult with ApiException.class rethrows a failed sign-in as that checked
            // exception, which the catch below handles.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String nickname = account.e();
            nickname = !TextUtils.isEmpty(nickname) ? nickname.trim() : "";
            // A missing photo URL becomes null, so the avatar task skips downloading and reports a
            // null avatar.
            downloadAvatar(activity, account.a(), nickname, account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString());
            signInClient.b();
        } catch (ApiException e) {
            e.printStackTrace();
            activity.dismissLoadingDialog();
            Toast.makeText(activity, R.string.com_unknown_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void startLogin() {
        activity.showLoadingDialog();
        Intent intent = signInClient.getSignInIntent();
        // The same request code 10208 is matched in onActivityResult; if the two differ, the
        // result is ignored and the loading dialog stays open.
        activity.startActivityForResult(intent, 10208);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10208) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

}
