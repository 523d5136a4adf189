/*
 * Process-wide singleton that delivers events by name to registered listeners on the main thread.
 * post copies the listener list under a lock, then posts one Runnable per listener to a
 * main-looper Handler. Delivery is therefore asynchronous even when posting from the main thread.
 * register also delivers any events held in stickyEvents under that name to the new listener.
 */
package bravevex.android.sdk.event;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
	private final Map<String, List<EventListener>> listenersByName = new HashMap<String, List<EventListener>>();

	private final Map<String, List<Event>> stickyEvents = new HashMap<String, List<Event>>();

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private volatile static EventBus instance;

	public static EventBus getInstance() {
		if (instance == null) {
			synchronized (EventBus.class) {
				if (instance == null) {
					instance = new EventBus();
				}
			}
		}
		return instance;
	}

	/**
	 * Listeners run later on the main looper, in posting order. A listener unregistered after this
	 * call still receives events already posted to it.
	 */
	private void dispatch(final Event event, final EventListener listener) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onEvent(event);
			}
		});
	}

	/**
	 * Ignores empty names; otherwise drops every listener for the name at once.
	 */
	public void unregisterAll(final String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		}

		synchronized (listenersByName) {
			listenersByName.remove(name);
		}
	}

	public void register(final String name, final EventListener listener) {
		if (TextUtils.isEmpty(name)) {
			throw new NullPointerException("name is null.");
		}

		if (listener == null) {
			throw new NullPointerException("listener is null.");
		}

		synchronized (listenersByName) {
			List<EventListener> listeners = listenersByName.get(name);
			if (listeners == null) {
				listeners = new ArrayList<EventListener>();
				listenersByName.put(name, listeners);
			}

			// Duplicates are kept, so a listener registered twice receives each event twice.
			listeners.add(listener);
		}

		List<Event> stickies = null;
		synchronized (stickyEvents) {
			stickies = stickyEvents.get(name);
		}

		if (stickies != null && !stickies.isEmpty()) {
			for (int i = 0; i < stickies.size(); i++) {
				dispatch(stickies.get(i), listener);
			}
		}
	}

	public void post(Event event) {
		if (event == null) {
			throw new NullPointerException("event is null.");
		}

		List<EventListener> listeners = null;
		synchronized (listenersByName) {
			listeners = listenersByName.get(event.getName());
			if (listeners != null) {
				// Iterating a copy outside the lock keeps other threads' register or unregister
				// calls from changing the list mid-loop.
				listeners = new ArrayList<EventListener>(listeners);
			}
		}

		if (listeners != null && !listeners.isEmpty()) {
			for (int i = 0; i < listeners.size(); i++) {
				dispatch(event, listeners.get(i));
			}
		}
	}

	public void postEvent(String eventName) {
		post(new Event(eventName));
	}

	public void unregister(final String name, EventListener listener) {
		if (TextUtils.isEmpty(name)) {
			return;
		}

		if (listener == null) {
			return;
		}

		synchronized (listenersByName) {
			List<EventListener> listeners = listenersByName.get(name);
			if (listeners == null) {
				return;
			}

			// Removes only the first matching entry; an emptied list stays in the map.
			listeners.remove(listener);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		listenersByName.clear();
	}
}
