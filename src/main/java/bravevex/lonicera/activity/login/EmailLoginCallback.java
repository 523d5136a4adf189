/*
 * Handles the server reply to the email login request that LoginActivity.loginWithEmail enqueues.
 * onComplete closes the message dialog opened there. onSuccess maps the reply code: 200 with an
 * account signs the user in and leaves the screen, 1000 offers sign-up through
 * showLoginFailedDialog, and 1001 to 1003 and every other code show a toast.
 */
package bravevex.lonicera.activity.login;

import android.content.Intent;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.user.LoginRequest;
import bravevex.lonicera.pay.PendingOrderSync;

class EmailLoginCallback extends JsonRequest<UserAccount>.ActivityCallback {
  final LoginActivity loginActivity;

  EmailLoginCallback(LoginActivity activity, LoginRequest request, BaseActivity activity2) {
    // Qualified superclass call that binds this inner ActivityCallback to the given request
    // instance.
    request.super(activity2);
    loginActivity = activity;
  }

  @Override protected void onComplete() {
    loginActivity.dismissMessageDialog();
  }

  @Override protected void onSuccess(int code, UserAccount account) {
    // A 200 reply with a null account passes every check and ends at the generic failure toast.
    if (code == 200 && account != null) {
      loginActivity.getSettings().setUserAccount(account);
      // The stored email is the prefill fallback that LoginActivity.applyStatusBarStyle reads when
      // the intent carries none.
      loginActivity.getSettings().setLastLoginEmail(account.email);
      AnalyticsManager.logEvent(loginActivity.getApplicationContext(), "event_login");
      loginActivity.sendBroadcast(new Intent("bravevex.lonicera.login"));
      ActivityNavigator.openInit(loginActivity, true);
      PendingOrderSync.syncSubscription((LoniceraApplication) loginActivity.getApplication());
      loginActivity.finish();
      return;
    }
    if (code == 1000) {
      loginActivity.showLoginFailedDialog();
      return;
    }
    if (code == 1001) {
      loginActivity.showToast(R.string.login_erro_user);
      return;
    }
    if (code == 1002) {
      loginActivity.showToast(R.string.login_erro_locked);
      return;
    }
    if (code == 1003) {
      loginActivity.showToast(R.string.login_erro_deleted);
      return;
    }
    loginActivity.showToast(R.string.login_erro_failed);
  }
}
