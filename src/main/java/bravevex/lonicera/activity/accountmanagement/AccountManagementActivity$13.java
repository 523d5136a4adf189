package bravevex.lonicera.activity.accountmanagement;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.user.UnbindWeiboRequest;

/**
 * Callback for unbindWeibo. onComplete closes the loading dialog that unbindWeibo opened.
 */
class AccountManagementActivity$13 extends JsonRequest<UserAccount>.ActivityCallback {
    final AccountManagementActivity this$0;

    AccountManagementActivity$13(
            final AccountManagementActivity this$0,
            final UnbindWeiboRequest unbindWeiboRequest, final BaseActivity baseActivity) {
        unbindWeiboRequest.super(baseActivity);
        this.this$0 = this$0;
    }

    @Override
    protected void onComplete() {
        this.this$0.dismissLoadingDialog();
    }

    /**
     * Only a 200 with a body stores the account and refreshes the rows. 403 shows the
     * not-bound-email toast and 1001 shows wrong password. Anything else, including a 200 without
     * a body, shows the generic error.
     */
    @Override
    protected void onSuccess(int resultCode, UserAccount userAccount) {
        if (resultCode == 200 && userAccount != null) {
            this.this$0.getSettings().setUserAccount(userAccount);
            this.this$0.showToast(R.string.account_management_unbind_success);
            this.this$0.onDataRefreshed();
        } else if (resultCode == 403) {
            this.this$0.showToast(R.string.account_management_not_bound_email);
        } else if (resultCode == 1001) {
            this.this$0.showToast(R.string.com_password_incorrect);
        } else {
            this.this$0.showToast(R.string.com_unknown_error);
        }
    }
}
