package bravevex.android.sdk.webdav.impl;

import java.io.IOException;

/**
 * A WebDAV request that the server answered with a failing HTTP status.
 */
public class SardineException extends IOException {

    private final int statusCode;

    public SardineException(String message, int statusCode) {
        super(message + " (" + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
