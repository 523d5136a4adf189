/*
 * Prints an exception's stack trace to standard error and does nothing else.
 */
package bravevex.lonicera.util;

public class ErrorLogger {

    public static void logException(Exception e) {
        e.printStackTrace();
    }
}
