/*
 * Receives bytes completed and the expected total during a write; returning false stops the write.
 */
package bravevex.android.sdk.download;

public interface ProgressCallback {
	public boolean shouldContinue(long completed, long total);
}
