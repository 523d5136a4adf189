package com.yalantis.ucrop.util;

import java.io.UnsupportedEncodingException;

public class StringUtils {

    /**
     * Encodes the string with the named charset; an unsupported charset
     * is rethrown as a RuntimeException.
     */
    public static byte[] getBytes(String string, String charSetName) {
        try {
            return string.getBytes(charSetName);
        } catch (UnsupportedEncodingException ex) {
            // Wrapped unchecked so callers need no throws clause; a null string throws
            // NullPointerException.
            throw new RuntimeException(ex);
        }
    }
}
