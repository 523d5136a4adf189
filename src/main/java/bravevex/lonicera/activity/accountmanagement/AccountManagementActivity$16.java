package bravevex.lonicera.activity.accountmanagement;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.user.DeleteUserRequest;

/**
 * Callback for deleteAccount. onComplete closes the loading dialog that deleteAccount opened.
 */
class AccountManagementActivity$16 extends JsonRequest<UserAccount>.ActivityCallback {
    final AccountManagementActivity this$0;

    AccountManagementActivity$16(AccountManagementActivity this$0,
            DeleteUserRequest deleteUserRequest, BaseActivity baseActivity) {
        deleteUserRequest.super(baseActivity);
        this.this$0 = this$0;
    }

    @Override
    protected void onComplete() {
        this.this$0.dismissLoadingDialog();
    }

    /**
     * A 200 logs out locally and closes the page; the returned account is not used. 403 and 1001
     * are handled as in unbinding, and anything else shows the generic error.
     */
    @Override
    protected void onSuccess(int resultCode, UserAccount userAccount) {
        if (resultCode == 200) {
            this.this$0.getSettings().clearUser();
            this.this$0.showToast(R.string.account_management_delete_success);
            this.this$0.finish();
        } else if (resultCode == 403) {
            this.this$0.showToast(R.string.account_management_not_bound_email);
        } else if (resultCode == 1001) {
            this.this$0.showToast(R.string.com_password_incorrect);
        } else {
            this.this$0.showToast(R.string.com_unknown_error);
        }
    }
}
