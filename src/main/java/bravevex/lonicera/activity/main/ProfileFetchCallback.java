/*
 * Receives the result of the profile request started by MainMeFragment.fetchProfile, clearing its
 * loginPending flag and, on a 200 result with a profile, caching the profile and redrawing the
 * header.
 */
package bravevex.lonicera.activity.main;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.UserProfile;
import bravevex.lonicera.userprofile.GetUserProfileRequest;

class ProfileFetchCallback extends JsonRequest<UserProfile>.ActivityCallback {
    final MainMeFragment fragment;

    ProfileFetchCallback(MainMeFragment fragment, GetUserProfileRequest request, BaseActivity activity) {
        // ActivityCallback is an inner class of JsonRequest, so the qualified super call binds
        // this callback to the given request instance.
        request.super(activity);
        this.fragment = fragment;
    }

    @Override
    protected void onComplete() {
        fragment.loginPending = false;
    }

    @Override
    protected void onSuccess(int resultCode, UserProfile profile) {
        fragment.loginPending = false;
        if (resultCode != 200 || profile == null) {
            return;
        }

        fragment.getCacheStore().saveUserProfile(profile);
        fragment.refreshUserHeader();
    }
}
