// Stand-in for Google Play services' Task, written from the app's calls.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    /** The result, or the failure if it is of the given type. */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
