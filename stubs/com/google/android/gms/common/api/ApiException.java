// Stand-in for Google Play services' ApiException, written from the app's calls.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
