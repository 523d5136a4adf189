/*
 * Resolves layout tags that have no package name by trying the android.widget, android.webkit and
 * android.app packages in turn, then falling back to the base LayoutInflater lookup.
 * cloneInContext returns this same subclass, so inflaters derived for other contexts keep this
 * lookup.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class WidgetLayoutInflater extends LayoutInflater {

	public WidgetLayoutInflater(Context context) {
		super(context);
	}

	public WidgetLayoutInflater(LayoutInflater original, Context newContext) {
		super(original, newContext);
	}

	private static final String[] prefixes = new String[]{"android.widget.", "android.webkit.",
			"android.app."};

	@Override
	public LayoutInflater cloneInContext(Context newContext) {
		return new WidgetLayoutInflater(this, newContext);
	}

	// Tries each framework package prefix before falling back to the default lookup.
	@Override
	protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
		// A prefix whose class does not exist throws ClassNotFoundException, which is caught so
		// the next prefix is tried. For example, "WebView" fails under android.widget and is then
		// found under android.webkit.
		for (String prefix : prefixes) {
			try {
				View view = createView(name, prefix, attrs);
				if (view != null) {
					return view;
				}
			} catch (ClassNotFoundException e) {
			}
		}
		// The base lookup tries the android.view package. If that also fails, its
		// ClassNotFoundException propagates to the caller.
		return super.onCreateView(name, attrs);
	}

}
