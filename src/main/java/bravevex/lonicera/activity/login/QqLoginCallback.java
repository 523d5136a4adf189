/*
 * Turns the server reply to the QQ login request from LoginActivity.loginWithQq into UI actions.
 * onComplete closes the loading dialog opened before the request was enqueued. On 200 with an
 * account, onSuccess saves it, logs the QQ login event, broadcasts the login action, opens the
 * init screen and finishes the activity. Codes 1005, 1002 and 1003 each get their own toast; any
 * other code, including 200 with no account, gets the generic failure toast.
 */
package bravevex.lonicera.activity.login;

import android.content.Intent;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.user.LoginQqRequest;

class QqLoginCallback extends JsonRequest<UserAccount>.ActivityCallback {
  final LoginActivity loginActivity;

  QqLoginCallback(LoginActivity activity, LoginQqRequest request, BaseActivity activity2) {
    request.super(activity2);
    loginActivity = activity;
  }

  @Override protected void onComplete() {
    loginActivity.dismissLoadingDialog();
  }

  @Override protected void onSuccess(int code, UserAccount account) {
    if (code == 200 && account != null) {
      loginActivity.getSettings().setUserAccount(account);
      AnalyticsManager.logEvent(loginActivity.getApplicationContext(), "event_login_qq");
      loginActivity.sendBroadcast(new Intent("bravevex.lonicera.login"));
      ActivityNavigator.openInit(loginActivity, true);
      loginActivity.finish();
      return;
    }
    if (code == 1005) {
      loginActivity.showToast(R.string.signup_error_register_limit);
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
