package bravevex.lonicera.activity.accountmanagement;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.user.BindQqRequest;

/**
 * Callback for bindQq. onComplete closes the loading dialog that bindQq opened.
 */
class AccountManagementActivity$6 extends JsonRequest<UserAccount>.ActivityCallback {
    final AccountManagementActivity this$0;

    AccountManagementActivity$6(AccountManagementActivity this$0, BindQqRequest bindQqRequest,
            BaseActivity baseActivity) {
        bindQqRequest.super(baseActivity);
        this.this$0 = this$0;
    }

    @Override
    protected void onComplete() {
        this.this$0.dismissLoadingDialog();
    }

    /**
     * Only a 200 with a body stores the account and refreshes the rows. 450 shows the bound-other
     * toast. Everything else shows the generic error; binding sends no password, so there is no
     * wrong-password case.
     */
    @Override
    protected void onSuccess(int resultCode, UserAccount userAccount) {
        if (resultCode == 200 && userAccount != null) {
            this.this$0.getSettings().setUserAccount(userAccount);
            this.this$0.showToast(R.string.account_management_bind_success);
            this.this$0.onDataRefreshed();
        } else if (resultCode == 450) {
            this.this$0.showToast(R.string.account_management_bound_other);
        } else {
            this.this$0.showToast(R.string.com_unknown_error);
        }
    }
}
