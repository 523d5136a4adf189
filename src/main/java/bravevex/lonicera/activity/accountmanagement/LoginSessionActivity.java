/*
 * Shows the account's login sessions as option rows and lets the user log out any session except
 * the one on this device. onCreate fetches the sessions with GetLoginSessionsRequest. A
 * successful, non-empty result replaces the shared sessions list and calls onDataRefreshed.
 * loadOptions sorts that list and appends one OptionItem per session. Tapping a row other than the
 * current one opens a ConfirmDialog, whose done button sends a LogoutSessionRequest for that
 * session's token. On 200 the session is removed from the list and onDataRefreshed is called
 * again.
 */
package bravevex.lonicera.activity.accountmanagement;

import android.os.Bundle;
import android.view.View;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.activity.setting.AbstractOptionActivity;
import bravevex.lonicera.user.GetLoginSessionsRequest;
import bravevex.lonicera.user.LogoutSessionRequest;
import bravevex.lonicera.model.LoginSession;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.NumberUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 登录会话列表
 */
public class LoginSessionActivity extends AbstractOptionActivity {

    /**
     * This list is shared by the fetch callback, the logout callback and loadOptions, and
     * loadOptions sorts it in place.
     */
    List<LoginSession> sessions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        GetLoginSessionsRequest request = new GetLoginSessionsRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int statusCode, List<LoginSession> result) {
                // A non-200 status, a null result or an empty result leaves the current list
                // untouched and skips onDataRefreshed.
                if (statusCode != 200 || result == null || result.isEmpty()) {
                    return;
                }
                // The list is cleared before the result is added, so repeated fetches replace the
                // entries instead of duplicating them.
                sessions.clear();
                sessions.addAll(result);
                onDataRefreshed();
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * At most one confirm dialog is kept. showLogoutDialog dismisses the previous one before
     * creating a new one, and onDestroy dismisses and clears it.
     */
    private ConfirmDialog sessionDialog;

    /**
     * The session parameter is final so that the done-button callback logs out exactly the session
     * this dialog was opened for.
     */
    private void showLogoutDialog(final LoginSession session) {
        if (sessionDialog != null) {
            sessionDialog.dismiss();
        }
        sessionDialog = new ConfirmDialog(this);
        sessionDialog.setTitle(R.string.account_management_logout_session);
        sessionDialog.setMessage(getString(R.string.account_management_logout_session_hint, session.getDisplayName(getApplicationContext())));
        sessionDialog.setCancelText(getString(R.string.app_cancel));
        sessionDialog.setDoneButton(getString(R.string.account_management_logout_session), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                sessionDialog.dismiss();
                logoutSession(session);
            }
        });
        sessionDialog.show();
    }

    private void logoutSession(final LoginSession session) {
        LogoutSessionRequest request = new LogoutSessionRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        // The session to end is identified by its own token, while encodeParam receives this
        // device's token from settings.
        request.setLogoutToken(session.token);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int statusCode, Void result) {
                // Only status 200 changes the list and shows a toast. Any other status leaves the
                // rows as they are, with no message.
                if (statusCode == 200) {
                    sessions.remove(session);
                    onDataRefreshed();
                    showToast(getString(R.string.account_management_logout_session_success, session.getDisplayName(getApplicationContext())));
                }
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If a confirm dialog is still open when the activity is destroyed, it is dismissed and
        // the reference is dropped.
        if (sessionDialog != null) {
            sessionDialog.dismiss();
            sessionDialog = null;
        }
    }

    @Override
    public String getOptionsTitle() {
        return getString(R.string.account_management_login_session);
    }

    @Override
    public void loadOptions() {
        // Without loaded sessions no rows are added; this is the state before the fetch succeeds.
        if (sessions == null || sessions.isEmpty()) {
            return;
        }

        final String currentToken = getSettings().getToken();
        // The current device's session comes first, the rest newest first
        Collections.sort(sessions, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                LoginSession s1 = (LoginSession) lhs;
                LoginSession s2 = (LoginSession) rhs;
                if (s1.token.equals(currentToken)) {
                    return -1;
                }
                if (s2.token.equals(currentToken)) {
                    return 1;
                }
                return -NumberUtils.compare(s1.createTime, s2.createTime);
            }
        });

        for (int i = 0; i < sessions.size(); i++) {
            final LoginSession session = sessions.get(i);
            String displayName = session.getDisplayName(getApplicationContext());
            // isCurrent marks this device's own session. Its label gets the local suffix, and its
            // click handler returns early, so it never opens the logout dialog.
            final boolean isCurrent = session.token.equals(currentToken);
            if (isCurrent) {
                displayName = displayName + " (" + getString(R.string.account_management_login_session_local) + ")";
            }
            // The row's secondary text is the session's createTime, formatted as a date and time.
            OptionItem item = new OptionItem(displayName, FormatUtils.formatDateAndTime(getApplicationContext(), session.createTime), false, false,
                    new OptionClickListener() {
                        @Override
                        public void onClick2(View v, OptionItem option) {
                            if (isCurrent) {
                                return;
                            }
                            showLogoutDialog(session);
                        }
                    });
            // Each row is appended to the inherited options list in the order just sorted.
            this.options.add(item);
        }
    }

    @Override
    protected String getFooterHint() {
        return getString(R.string.account_management_login_session_vip_hint);
    }
}
