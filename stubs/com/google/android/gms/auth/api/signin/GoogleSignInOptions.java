// Stand-in for Google Sign-In's options, written from the app's calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** The default sign-in options. */
    public static final GoogleSignInOptions f = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        /** Requests the account id. */
        public Builder a() {
            return this;
        }

        /** Requests the profile. */
        public Builder b() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
