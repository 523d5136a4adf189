/*
 * Handles the server reply to an invite sent by InviteMemberActivity, turning each status code
 * into a toast and, on success, closing the screen. Through onComplete it dismisses the loading
 * dialog that the activity showed before enqueueing.
 */
package bravevex.lonicera.activity.accountbook;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.member.InviteMemberRequest;
import bravevex.lonicera.accountbook.member.BookMemberDao;

class InviteTask extends JsonRequest<Void>.ActivityCallback {
    final InviteMemberActivity activity;

    InviteTask(InviteMemberActivity activity, InviteMemberRequest request, final BaseActivity callbackActivity) {
        // Qualified superclass call: ActivityCallback is an inner class of JsonRequest, so the
        // request becomes its enclosing instance.
        request.super(callbackActivity);
        this.activity = activity;
    }

    @Override
    protected void onComplete() {
        this.activity.dismissLoadingDialog();
    }

    @Override
    protected void onSuccess(int statusCode, Void responseObject) {
        // Success shows a toast, logs an analytics event and finishes the invite screen; every
        // other code keeps the screen open for another try.
        if (statusCode == 200) {
            this.activity.showToast(R.string.accountbook_invite_successed);
            AnalyticsManager.logEvent(this.activity.getApplicationContext(), "event_invite_member");
            this.activity.finish();
            return;
        }

        if (statusCode == 403) {
            this.activity.showToast(R.string.app_not_allowed);
            return;
        }

        if (statusCode == 1000) {
            this.activity.showToast(R.string.app_email_unregistered);
            return;
        }

        if (statusCode == 8402) {
            this.activity.showToast(R.string.accountbook_not_exists);
            return;
        }

        if (statusCode == 460) {
            this.activity.showToast(R.string.accountbook_invite_cannot_self);
            return;
        }

        if (statusCode == 9450) {
            this.activity.showToast(R.string.accountbook_invite_member_exists);
            return;
        }

        if (statusCode == 470) {
            this.activity.showToast(R.string.accountbook_invite_over_count);
            // After the over-count message, the VIP page opens only if the local member database
            // holds two or fewer members for this book; for example, 2 opens it and 3 does not.
            if (BookMemberDao.countByBookId(activity.getDefaultMemberDatabase(), activity.bookId) <= 2) {
                ActivityNavigator.openVipMember(activity);
            }
            return;
        }

        // Any code not matched above falls through to the generic error toast.
        this.activity.showToast(R.string.com_unknown_error);
    }
}
