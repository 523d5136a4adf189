/*
 * Receives events posted through EventBus, always called on the main thread.
 */
package bravevex.android.sdk.event;

public interface EventListener {
	public void onEvent(Event event);
}
