// Stand-in for Google Sign-In's account, written from the app's calls. The stand-in sign-in never
// yields an account, so nothing here creates one.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public abstract class GoogleSignInAccount {
    /** The account id. */
    public abstract String a();

    /** The display name. */
    public abstract String e();

    public abstract Uri getPhotoUrl();
}
