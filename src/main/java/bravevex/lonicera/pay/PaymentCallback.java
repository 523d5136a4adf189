/*
 * Called by each payment path on success, before server verification.
 */
package bravevex.lonicera.pay;

public interface PaymentCallback {
    void onPaid();
}
