// Stand-in for Google Sign-In (play-services-auth), written from the app's calls. There are no
// Google Play services here: the sign-in result never carries an account, it fails with ApiException.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return new Task<GoogleSignInAccount>() {
            @Override
            public <X extends Throwable> GoogleSignInAccount getResult(Class<X> exceptionType) throws X {
                ApiException e = new ApiException("Google sign-in is not available");
                if (exceptionType.isInstance(e)) {
                    throw exceptionType.cast(e);
                }
                throw new IllegalStateException(e);
            }
        };
    }
}
