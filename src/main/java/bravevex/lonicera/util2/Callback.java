/*
 * Generic single-method callback that hands one value of type T to the receiver.
 */
package bravevex.lonicera.util2;

/**
 * 回调
 */
public interface Callback<T> {
    void accept(T callback);
}
