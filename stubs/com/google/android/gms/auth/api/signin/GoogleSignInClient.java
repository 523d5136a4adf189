// Stand-in for Google Sign-In's client, written from the app's calls. Its sign-in intent names the
// sign-in action, which no component here answers.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** Signs out; no one is ever signed in. */
    public void b() {
    }
}
