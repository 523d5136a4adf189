/*
 * Builds the account-management options screen and runs the bind, unbind, delete-account and
 * sign-out actions behind its rows. An unbound provider row (Weixin, QQ, Weibo, Google) starts
 * that provider's login, and its listener sends a bind request with the returned id and name. A
 * bound row opens the password dialog, which sends the matching unbind request. Delete account
 * goes from a confirm dialog to the same password dialog with type 100. Every request shows the
 * loading dialog before it is enqueued, and its callback dismisses it in onComplete, then stores
 * the returned account and refreshes the rows, or shows a toast for the result code.
 */
package bravevex.lonicera.activity.accountmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.setting.AbstractOptionActivity;
import bravevex.lonicera.login.GoogleLoginProvider;
import bravevex.lonicera.login.LoginListener;
import bravevex.lonicera.login.LoginProvider;
import bravevex.lonicera.login.TencentLoginProvider;
import bravevex.lonicera.login.WeiboLoginProvider;
import bravevex.lonicera.login.WeixinLoginProvider;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.user.BindGoogleRequest;
import bravevex.lonicera.user.BindQqRequest;
import bravevex.lonicera.user.BindWeiboRequest;
import bravevex.lonicera.user.BindWeixinRequest;
import bravevex.lonicera.user.DeleteUserRequest;
import bravevex.lonicera.user.UnbindGoogleRequest;
import bravevex.lonicera.user.UnbindQqRequest;
import bravevex.lonicera.user.UnbindWeiboRequest;
import bravevex.lonicera.user.UnbindWeixinRequest;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 帐户管理页面
 */
public class AccountManagementActivity extends AbstractOptionActivity {
    /**
     * One login provider per third-party service, created in initViews from onCreate. The rows
     * start a login on them, and onActivityResult forwards every result to all four, so they must
     * be set before any result arrives.
     */
    private LoginProvider qqAuth;
    private LoginProvider weiboAuth;
    private LoginProvider googleAuth;
    private LoginProvider weixinAuth;

    /**
     * The one live password dialog. showPasswordDialog dismisses and replaces it on each call, and
     * onDestroy dismisses and clears it.
     */
    private EditDialog passwordDialog;

    /**
     * Sign-out confirm dialog, replaced on each showLogoutDialog and dismissed in onDestroy.
     */
    private ConfirmDialog2 logoutDialog;

    /**
     * Delete-account confirm dialog. Its done button opens the password dialog, and onDestroy
     * dismisses it.
     */
    private ConfirmDialog deleteDialog;

    /**
     * Creates the four providers and wires each listener to its bind method. Only the uid and user
     * name reach the bind request; the token argument of onLogin is not passed on. This must run
     * before loadOptions' click handlers or onActivityResult touch the providers.
     */
    private void initViews() {
        qqAuth = new TencentLoginProvider(this, false);
        qqAuth.setListener(new LoginListener() {
            @Override
            public void onLogin(String uid, String userName, String token) {
                // The QQ uid becomes the request's QQ id and the user name becomes the stored QQ
                // name.
                bindQq(uid, userName);
            }
        });

        googleAuth = new GoogleLoginProvider(this, false);
        googleAuth.setListener(new LoginListener() {
            @Override
            public void onLogin(String uid, String userName, String token) {
                bindGoogle(uid, userName);
            }
        });

        weiboAuth = new WeiboLoginProvider(this, false);
        weiboAuth.setListener(new LoginListener() {
            @Override
            public void onLogin(String uid, String userName, String token) {
                bindWeibo(uid, userName);
            }
        });

        weixinAuth = new WeixinLoginProvider(this, false);
        weixinAuth.setListener(new LoginListener() {
            @Override
            public void onLogin(String uid, String userName, String token) {
                bindWeixin(uid, userName);
            }
        });

    }

    /**
     * Row summary for email: the stored address, or the not-bound string when it is null or empty.
     */
    private String getEmailSummary() {
        String text = getSettings().getEmail();
        return TextUtils.isEmpty(text) ? getString(R.string.account_management_not_bound) : text;
    }

    /**
     * Checks the id first, so an empty id always reads not bound. With an id but an empty name, it
     * still shows the not-bound string, while the row's click handler checks only the id and
     * offers unbind. The QQ, Weibo and Google summaries follow the same two steps.
     */
    private String getWeixinSummary() {
        String text = getSettings().getWeixinId();
        if (TextUtils.isEmpty(text)) {
            return getString(R.string.account_management_not_bound);
        }

        text = getSettings().getWeixinName();
        return TextUtils.isEmpty(text) ? getString(R.string.account_management_not_bound) : text;
    }

    /**
     * Same id-then-name rule as the Weixin summary, applied to the QQ fields.
     */
    private String getQqSummary() {
        String text = getSettings().getQqId();
        if (TextUtils.isEmpty(text)) {
            return getString(R.string.account_management_not_bound);
        }

        text = getSettings().getQqName();
        return TextUtils.isEmpty(text) ? getString(R.string.account_management_not_bound) : text;
    }

    /**
     * Same id-then-name rule, applied to the Weibo fields.
     */
    private String getWeiboSummary() {
        String text = getSettings().getWeiboId();
        if (TextUtils.isEmpty(text)) {
            return getString(R.string.account_management_not_bound);
        }

        text = getSettings().getWeiboName();
        return TextUtils.isEmpty(text) ? getString(R.string.account_management_not_bound) : text;
    }

    /**
     * Same id-then-name rule, applied to the Google fields.
     */
    private String getGoogleSummary() {
        String text = getSettings().getGoogleId();
        if (TextUtils.isEmpty(text)) {
            return getString(R.string.account_management_not_bound);
        }

        text = getSettings().getGoogleName();
        return TextUtils.isEmpty(text) ? getString(R.string.account_management_not_bound) : text;
    }


    /**
     * Dismisses any earlier dialog before building a new one, so repeated taps never stack two
     * sign-out dialogs. The done button uses a throttled listener, so a double tap clears the user
     * only once.
     */
    private void showLogoutDialog() {
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }

        logoutDialog = new ConfirmDialog2(this);
        logoutDialog.setMessage(getString(R.string.setting_logout_dialog_message));
        logoutDialog.setCancelText(getString(R.string.app_cancel));
        logoutDialog.setDoneButton(getString(R.string.app_sign_out), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The click can arrive after the activity has started finishing; it then does
                // nothing, so it never toasts or calls finish twice.
                if (isFinishing()) {
                    return;
                }

                // If the user is already signed out, only a toast is shown; the settings are left
                // alone and the screen stays open.
                if (!getSettings().isLoggedIn()) {
                    Toast.makeText(getApplicationContext(), R.string.app_login_none,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Clears the stored user before finish, so the screen below sees the signed-out
                // state when it resumes.
                getSettings().clearUser();
                Toast.makeText(getApplicationContext(), R.string.app_logouted, Toast.LENGTH_SHORT)
                        .show();

                finish();
            }
        });
        logoutDialog.show();
    }

    /**
     * Deleting needs two steps: this confirm dialog, then the password dialog with type 100, whose
     * done button calls deleteAccount.
     */
    private void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(R.string.account_management_delete);
        deleteDialog.setMessage(getString(R.string.account_management_delete_alert));
        deleteDialog.setCancelText(getString(R.string.app_cancel));
        // Recolors whatever view initView returns with the red_light color to mark the action as
        // destructive.
        deleteDialog.initView().setTextColor(getResources().getColor(R.color.red_light));
        deleteDialog.setDoneButton(getString(R.string.app_delete), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the password dialog before dismissing this one. If no email is bound,
                // showPasswordDialog only toasts and returns, and this dialog still closes.
                showPasswordDialog(100);
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Sends the bind request for the signed-in user. The user id and token come from settings, and
     * the token goes to encodeParam. The loading dialog is shown before enqueue;
     * BindQqCallback.onComplete dismisses it.
     */
    private void bindQq(String openId, String nickname) {
        BindQqRequest request = new BindQqRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setQqId(openId);
        request.setQqName(nickname);
        request.setCallback(new BindQqCallback(this, request, this));

        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Same flow as bindQq with the Weibo id and name; BindWeiboCallback handles the result.
     */
    private void bindWeibo(String openId, String nickname) {
        BindWeiboRequest request = new BindWeiboRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setWeiboId(openId);
        request.setWeiboName(nickname);
        request.setCallback(new BindWeiboCallback(this, request, this));

        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Same flow as bindQq with the Weixin id and name; BindWeixinCallback handles the result.
     */
    private void bindWeixin(String openId, String nickname) {
        BindWeixinRequest request = new BindWeixinRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setWeixinId(openId);
        request.setWeixinName(nickname);
        request.setCallback(new BindWeixinCallback(this, request, this));

        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Same flow as bindQq with the Google id and name; BindGoogleCallback handles the result.
     */
    private void bindGoogle(String openId, String nickname) {
        BindGoogleRequest request = new BindGoogleRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setGoogleId(openId);
        request.setGoogleName(nickname);
        request.setCallback(new BindGoogleCallback(this, request, this));

        showLoadingDialog();
        Transport.enqueue(request);
    }

    // type: 1 QQ, 2 Weibo, 3 Google, 4 Weixin, 100 delete account
    private void showPasswordDialog(final int type) {
        // Every unbind and the account delete require a password, which needs a bound email.
        // Without an email only a toast appears, and no dialog or request is made.
        if (TextUtils.isEmpty(getSettings().getEmail())) {
            showToast(R.string.account_management_not_bound_email);
            return;
        }

        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }

        passwordDialog = new EditDialog(this, true);
        // Caps typed input at 32 characters. An empty entry is rejected in the click handler
        // below.
        passwordDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        passwordDialog.getEditText().setHint(R.string.com_enter_password);
        // Title and button text are chosen by type. Any type other than 1, 2, 3, 4 or 100 leaves
        // the dialog's defaults, and its click then sends nothing.
        if (type == 4) {
            passwordDialog.setTitle(R.string.account_management_unbind_weixin);
            passwordDialog.getDoneView().setText(R.string.account_management_unbind);
        } else if (type == 1) {
            passwordDialog.setTitle(R.string.account_management_unbind_qq);
            passwordDialog.getDoneView().setText(R.string.account_management_unbind);
        } else if (type == 2) {
            passwordDialog.setTitle(R.string.account_management_unbind_weibo);
            passwordDialog.getDoneView().setText(R.string.account_management_unbind);
        } else if (type == 3) {
            passwordDialog.setTitle(R.string.account_management_unbind_google);
            passwordDialog.getDoneView().setText(R.string.account_management_unbind);
        } else if (type == 100) {
            passwordDialog.setTitle(R.string.account_management_delete);
            passwordDialog.getDoneView().setText(R.string.account_management_delete);
        }

        // An empty password shows a toast and leaves the dialog open for retry. Otherwise the
        // dialog is dismissed before the request starts, so the loading dialog is not covered. The
        // captured type picks the request: 4 unbinds Weixin, 1 QQ, 2 Weibo, 3 Google, and 100
        // deletes the account.
        passwordDialog.getDoneView().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                String pwd = passwordDialog.getText();
                if (TextUtils.isEmpty(pwd)) {
                    showToast(R.string.com_enter_password);
                    return;
                }
                passwordDialog.dismiss();
                if (type == 4) {
                    unbindWeixin(pwd);
                } else if (type == 1) {
                    unbindQq(pwd);
                } else if (type == 2) {
                    unbindWeibo(pwd);
                } else if (type == 3) {
                    unbindGoogle(pwd);
                } else if (type == 100) {
                    deleteAccount(pwd);
                }
            }
        });

        passwordDialog.show();
    }

    /**
     * Sends the entered password with the user id and token; on 200, UnbindQqCallback stores the
     * returned account, whose QQ id is what the row checks next time.
     */
    private void unbindQq(String password) {
        UnbindQqRequest request = new UnbindQqRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setPassword(password);
        request.setCallback(new UnbindQqCallback(this, request, this));

        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Same as unbindQq for Weibo, with UnbindWeiboCallback.
     */
    private void unbindWeibo(String password) {
        UnbindWeiboRequest request = new UnbindWeiboRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setPassword(password);
        request.setCallback(new UnbindWeiboCallback(this, request, this));

        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Same as unbindQq for Weixin, with UnbindWeixinCallback.
     */
    private void unbindWeixin(String password) {
        UnbindWeixinRequest request = new UnbindWeixinRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setPassword(password);
        request.setCallback(new UnbindWeixinCallback(this, request, this));

        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Same as unbindQq for Google, with UnbindGoogleCallback.
     */
    private void unbindGoogle(String password) {
        UnbindGoogleRequest request = new UnbindGoogleRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setPassword(password);
        request.setCallback(new UnbindGoogleCallback(this, request, this));

        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Sends the delete request with the password. DeleteAccountCallback clears the user and closes
     * the screen on 200.
     */
    private void deleteAccount(String password) {
        DeleteUserRequest request = new DeleteUserRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setPassword(password);
        request.setCallback(new DeleteAccountCallback(this, request, this));

        showLoadingDialog();
        Transport.enqueue(request);
    }

    @Override
    public String getOptionsTitle() {
        return getString(R.string.account_management);
    }

    /**
     * Adds rows in display order: email, password (only with an email), Weixin, QQ, Weibo, Google,
     * login sessions, delete, sign out. Summaries are read from settings when the rows are built,
     * so they show the state at that moment.
     */
    @Override
    public void loadOptions() {
        // With no email the tap opens the bind-email screen; with one it opens the update-email
        // screen.
        options.add(new OptionItem(getString(R.string.com_email), getEmailSummary(), false, false, new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                if (TextUtils.isEmpty(getSettings().getEmail())) {
                    ActivityNavigator.openBindEmail(AccountManagementActivity.this);
                } else {
                    ActivityNavigator.openUpdateEmail(AccountManagementActivity.this);
                }
            }
        }));

        // The modify-password row exists only when an email is bound, matching the email check in
        // showPasswordDialog.
        if (!TextUtils.isEmpty(getSettings().getEmail())) {
            options.add(new OptionItem(getString(R.string.com_password), getString(R.string.com_modify_password), false, false, new OptionClickListener() {
                @Override
                public void onClick2(View view, OptionItem item) {
                    ActivityNavigator.openModifyPassword(AccountManagementActivity.this);
                }
            }));
        }

        // The click re-reads the stored id rather than the summary: with an empty id it starts the
        // Weixin login, which ends in bindWeixin; otherwise it asks for the password to unbind
        // (type 4).
        options.add(new OptionItem(getString(R.string.account_management_weixin), getWeixinSummary(), false, false, new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                if (TextUtils.isEmpty(getSettings().getWeixinId())) {
                    weixinAuth.startLogin();
                } else {
                    showPasswordDialog(4);
                }
            }
        }));

        // Empty QQ id starts the QQ login, which leads to bindQq; otherwise the password dialog
        // unbinds (type 1).
        options.add(new OptionItem(getString(R.string.account_management_qq), getQqSummary(), false, false, new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                if (TextUtils.isEmpty(getSettings().getQqId())) {
                    qqAuth.startLogin();
                } else {
                    showPasswordDialog(1);
                }
            }
        }));

        // Empty Weibo id starts the Weibo login; otherwise the password dialog unbinds (type 2).
        options.add(new OptionItem(getString(R.string.account_management_weibo), getWeiboSummary(), false, false, new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                if (TextUtils.isEmpty(getSettings().getWeiboId())) {
                    weiboAuth.startLogin();
                } else {
                    showPasswordDialog(2);
                }
            }
        }));

        // Empty Google id starts the Google login; otherwise the password dialog unbinds (type 3).
        options.add(new OptionItem(getString(R.string.account_management_google), getGoogleSummary(), false, false, new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                if (TextUtils.isEmpty(getSettings().getGoogleId())) {
                    googleAuth.startLogin();
                } else {
                    showPasswordDialog(3);
                }
            }
        }));

        // Rows with a null summary show only their title.
        options.add(new OptionItem(getString(R.string.account_management_login_session), null, false, false, new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                ActivityNavigator.openLoginSession(AccountManagementActivity.this);
            }
        }));

        options.add(new OptionItem(getString(R.string.account_management_delete), null, false, false, new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                showDeleteDialog();
            }
        }));

        options.add(new OptionItem(getString(R.string.com_exit_login), null, false, false, new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                showLogoutDialog();
            }
        }));
    }


    /**
     * Every activity result is passed to all four providers in turn; this method does not filter
     * by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        qqAuth.onActivityResult(requestCode, resultCode, data);
        weiboAuth.onActivityResult(requestCode, resultCode, data);
        googleAuth.onActivityResult(requestCode, resultCode, data);
        weixinAuth.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the providers exist before any row click or activity
        // result can reach them.
        initViews();
    }

    /**
     * Dismisses any open dialogs and drops the references, so none stays attached to the destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (passwordDialog != null) {
            passwordDialog.dismiss();
            passwordDialog = null;
        }

        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * Static nested callback that keeps an explicit activity reference. ActivityCallback is an
     * inner class of JsonRequest, so the constructor must call super on the request instance. The
     * same activity object is passed as both activity and baseActivity.
     */
    static class BindQqCallback extends JsonRequest<UserAccount>.ActivityCallback {
        final AccountManagementActivity activity;

        BindQqCallback(AccountManagementActivity activity, BindQqRequest bindQqRequest,
                BaseActivity baseActivity) {
            bindQqRequest.super(baseActivity);
            this.activity = activity;
        }

        @Override
        protected void onComplete() {
            this.activity.dismissLoadingDialog();
        }

        @Override
        protected void onSuccess(int resultCode, UserAccount userAccount) {
            // Success needs both code 200 and a non-null account; a 200 with no body falls to the
            // generic error. Code 450 shows the bound-to-another-account toast. On success the new
            // account is stored before onDataRefreshed, so the rows read the new binding.
            if (resultCode == 200 && userAccount != null) {
                this.activity.getSettings().setUserAccount(userAccount);
                this.activity.showToast(R.string.account_management_bind_success);
                this.activity.onDataRefreshed();
            } else if (resultCode == 450) {
                this.activity.showToast(R.string.account_management_bound_other);
            } else {
                this.activity.showToast(R.string.com_unknown_error);
            }
        }
    }

    /**
     * Same structure as BindQqCallback, bound to the Weibo request.
     */
    static class BindWeiboCallback extends JsonRequest<UserAccount>.ActivityCallback {
        final AccountManagementActivity activity;

        BindWeiboCallback(AccountManagementActivity activity, BindWeiboRequest bindWeiboRequest,
                BaseActivity baseActivity) {
            bindWeiboRequest.super(baseActivity);
            this.activity = activity;
        }

        @Override
        protected void onComplete() {
            this.activity.dismissLoadingDialog();
        }

        @Override
        protected void onSuccess(int resultCode, UserAccount userAccount) {
            // Same codes as the QQ bind: 200 with an account stores it and refreshes, 450 means
            // bound elsewhere, and all other cases show the generic error.
            if (resultCode == 200 && userAccount != null) {
                this.activity.getSettings().setUserAccount(userAccount);
                this.activity.showToast(R.string.account_management_bind_success);
                this.activity.onDataRefreshed();
            } else if (resultCode == 450) {
                this.activity.showToast(R.string.account_management_bound_other);
            } else {
                this.activity.showToast(R.string.com_unknown_error);
            }
        }
    }

    /**
     * Same structure as BindQqCallback, bound to the Weixin request.
     */
    static class BindWeixinCallback extends JsonRequest<UserAccount>.ActivityCallback {
        final AccountManagementActivity activity;

        BindWeixinCallback(AccountManagementActivity activity, BindWeixinRequest bindWeixinRequest,
                BaseActivity baseActivity) {
            bindWeixinRequest.super(baseActivity);
            this.activity = activity;
        }

        @Override
        protected void onComplete() {
            this.activity.dismissLoadingDialog();
        }

        @Override
        protected void onSuccess(int resultCode, UserAccount userAccount) {
            // Same codes as the QQ bind: 200 with an account, 450 bound elsewhere, and otherwise
            // the generic error.
            if (resultCode == 200 && userAccount != null) {
                this.activity.getSettings().setUserAccount(userAccount);
                this.activity.showToast(R.string.account_management_bind_success);
                this.activity.onDataRefreshed();
            } else if (resultCode == 450) {
                this.activity.showToast(R.string.account_management_bound_other);
            } else {
                this.activity.showToast(R.string.com_unknown_error);
            }
        }
    }

    /**
     * Same structure as BindQqCallback, bound to the Google request.
     */
    static class BindGoogleCallback extends JsonRequest<UserAccount>.ActivityCallback {
        final AccountManagementActivity activity;

        BindGoogleCallback(AccountManagementActivity activity,
                BindGoogleRequest bindGoogleRequest, BaseActivity baseActivity) {
            bindGoogleRequest.super(baseActivity);
            this.activity = activity;
        }

        @Override
        protected void onComplete() {
            this.activity.dismissLoadingDialog();
        }

        @Override
        protected void onSuccess(int resultCode, UserAccount userAccount) {
            // Same codes as the QQ bind: 200 with an account, 450 bound elsewhere, and otherwise
            // the generic error.
            if (resultCode == 200 && userAccount != null) {
                this.activity.getSettings().setUserAccount(userAccount);
                this.activity.showToast(R.string.account_management_bind_success);
                this.activity.onDataRefreshed();
            } else if (resultCode == 450) {
                this.activity.showToast(R.string.account_management_bound_other);
            } else {
                this.activity.showToast(R.string.com_unknown_error);
            }
        }
    }

    /**
     * Unbind callback. Its result codes differ from the bind callbacks: 403 and 1001 are handled,
     * and 450 is not.
     */
    static class UnbindQqCallback extends JsonRequest<UserAccount>.ActivityCallback {
        final AccountManagementActivity activity;

        UnbindQqCallback(
                final AccountManagementActivity activity,
                final UnbindQqRequest unbindQqRequest, final BaseActivity baseActivity) {
            unbindQqRequest.super(baseActivity);
            this.activity = activity;
        }

        @Override
        protected void onComplete() {
            this.activity.dismissLoadingDialog();
        }

        @Override
        protected void onSuccess(int resultCode, UserAccount userAccount) {
            // 200 with an account stores it, toasts, and refreshes the rows. 403 shows the
            // not-bound-email toast and 1001 shows wrong password. A 200 without an account ends
            // in the generic error.
            if (resultCode == 200 && userAccount != null) {
                this.activity.getSettings().setUserAccount(userAccount);
                this.activity.showToast(R.string.account_management_unbind_success);
                this.activity.onDataRefreshed();
            } else if (resultCode == 403) {
                this.activity.showToast(R.string.account_management_not_bound_email);
            } else if (resultCode == 1001) {
                this.activity.showToast(R.string.com_password_incorrect);
            } else {
                this.activity.showToast(R.string.com_unknown_error);
            }
        }
    }

    /**
     * Same structure and codes as UnbindQqCallback, for the Weibo request.
     */
    static class UnbindWeiboCallback extends JsonRequest<UserAccount>.ActivityCallback {
        final AccountManagementActivity activity;

        UnbindWeiboCallback(
                final AccountManagementActivity activity,
                final UnbindWeiboRequest unbindWeiboRequest, final BaseActivity baseActivity) {
            unbindWeiboRequest.super(baseActivity);
            this.activity = activity;
        }

        @Override
        protected void onComplete() {
            this.activity.dismissLoadingDialog();
        }

        @Override
        protected void onSuccess(int resultCode, UserAccount userAccount) {
            if (resultCode == 200 && userAccount != null) {
                this.activity.getSettings().setUserAccount(userAccount);
                this.activity.showToast(R.string.account_management_unbind_success);
                this.activity.onDataRefreshed();
            } else if (resultCode == 403) {
                this.activity.showToast(R.string.account_management_not_bound_email);
            } else if (resultCode == 1001) {
                this.activity.showToast(R.string.com_password_incorrect);
            } else {
                this.activity.showToast(R.string.com_unknown_error);
            }
        }
    }

    /**
     * Same structure and codes as UnbindQqCallback, for the Weixin request.
     */
    static class UnbindWeixinCallback extends JsonRequest<UserAccount>.ActivityCallback {
        final AccountManagementActivity activity;

        UnbindWeixinCallback(
                final AccountManagementActivity activity,
                final UnbindWeixinRequest unbindWeixinRequest, final BaseActivity baseActivity) {
            unbindWeixinRequest.super(baseActivity);
            this.activity = activity;
        }

        @Override
        protected void onComplete() {
            this.activity.dismissLoadingDialog();
        }

        @Override
        protected void onSuccess(int resultCode, UserAccount userAccount) {
            if (resultCode == 200 && userAccount != null) {
                this.activity.getSettings().setUserAccount(userAccount);
                this.activity.showToast(R.string.account_management_unbind_success);
                this.activity.onDataRefreshed();
            } else if (resultCode == 403) {
                this.activity.showToast(R.string.account_management_not_bound_email);
            } else if (resultCode == 1001) {
                this.activity.showToast(R.string.com_password_incorrect);
            } else {
                this.activity.showToast(R.string.com_unknown_error);
            }
        }
    }

    /**
     * Same structure as UnbindQqCallback, for the Google request.
     */
    static class UnbindGoogleCallback extends JsonRequest<UserAccount>.ActivityCallback {
        final AccountManagementActivity activity;

        UnbindGoogleCallback(
                final AccountManagementActivity activity,
                final UnbindGoogleRequest unbindGoogleRequest, final BaseActivity baseActivity) {
            unbindGoogleRequest.super(baseActivity);
            this.activity = activity;
        }

        @Override
        protected void onComplete() {
            this.activity.dismissLoadingDialog();
        }

        /**
         * A 200 with a returned account stores it, confirms with a toast, and refreshes the rows. 403 shows
         * the not-bound-email toast and 1001 shows wrong password. Every other code shows the generic
         * error.
         */
        @Override
        protected void onSuccess(int resultCode, UserAccount userAccount) {
            if (resultCode == 200 && userAccount != null) {
                this.activity.getSettings().setUserAccount(userAccount);
                this.activity.showToast(R.string.account_management_unbind_success);
                this.activity.onDataRefreshed();
            } else if (resultCode == 403) {
                this.activity.showToast(R.string.account_management_not_bound_email);
            } else if (resultCode == 1001) {
                this.activity.showToast(R.string.com_password_incorrect);
            } else {
                this.activity.showToast(R.string.com_unknown_error);
            }
        }
    }

    /**
     * Delete callback, built the same way as the others, through the request's inner-class super
     * call.
     */
    static class DeleteAccountCallback extends JsonRequest<UserAccount>.ActivityCallback {
        final AccountManagementActivity activity;

        DeleteAccountCallback(AccountManagementActivity activity,
                DeleteUserRequest deleteUserRequest, BaseActivity baseActivity) {
            deleteUserRequest.super(baseActivity);
            this.activity = activity;
        }

        @Override
        protected void onComplete() {
            this.activity.dismissLoadingDialog();
        }

        @Override
        protected void onSuccess(int resultCode, UserAccount userAccount) {
            // Unlike the bind and unbind callbacks, code 200 alone counts as success, and the
            // account body is ignored. The stored user is cleared before finish, so the screen
            // below sees the signed-out state.
            if (resultCode == 200) {
                this.activity.getSettings().clearUser();
                this.activity.showToast(R.string.account_management_delete_success);
                this.activity.finish();
            } else if (resultCode == 403) {
                this.activity.showToast(R.string.account_management_not_bound_email);
            } else if (resultCode == 1001) {
                this.activity.showToast(R.string.com_password_incorrect);
            } else {
                this.activity.showToast(R.string.com_unknown_error);
            }
        }
    }
}
