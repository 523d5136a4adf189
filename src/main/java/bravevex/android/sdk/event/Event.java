/*
 * A named, serializable event with an optional map of serializable extras; the name must not be
 * null or empty.
 */
package bravevex.android.sdk.event;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Event implements Serializable {

	private final String name;

	/**
	 * Stays null until the first putExtra, so getExtra and toString check for null.
	 */
	private Map<String, Serializable> extras;

	public Event(final String name) {
		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("Event name is null.");
		}
		this.name = name;
	}

	public Serializable getExtra(String key) {
		if (extras == null) {
			return null;
		}
		return extras.get(key);
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns this so calls can be chained; a repeated key replaces its earlier value.
	 */
	public Event putExtra(String key, Serializable value) {
		if (extras == null) {
			extras = new HashMap<String, Serializable>();
		}
		extras.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Example output: Event:login,{id=7}.
		sb.append("Event:" + name);
		if (extras != null) {
			sb.append("," + extras.toString());
		}
		return sb.toString();
	}
}
