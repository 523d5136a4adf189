/*
 * Helpers for activity transitions: one starts a postponed enter transition when the window is
 * about to draw, the other two install shared-element callbacks whose target can be switched at
 * run time. Each callback listens on the EventBus under a key and keeps the latest event; when the
 * framework maps shared elements, an event naming a different view tag swaps the mapping to that
 * view and is then dropped, so it applies once.
 */
package bravevex.lonicera.util2;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.SharedElementCallback;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;
import java.util.Map;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;

public class TransitionUtils {

    public static void startPostponedTransitionOnPreDraw(final Activity activity) {
        final ViewTreeObserver viewTreeObserver = activity.getWindow().getDecorView().getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the transition starts on the first pre-draw only;
                // returning true lets that frame draw.
                viewTreeObserver.removeOnPreDrawListener(this);
                ActivityCompat.startPostponedEnterTransition(activity);
                return true;
            }
        });
    }

    public static void setExitSharedElement(final Activity activity, final String transitionName, final String transitionInfoKey) {
        ActivityCompat.setExitSharedElementCallback(activity, new TransitionCallback(transitionName, transitionInfoKey) {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (null == transitionInfo) {
                    return;
                }

                // The event's "transitionName" extra names a view tag; when it is empty or equal
                // to the default name, the framework's own mapping is kept.
                String sharedElementName = (String) transitionInfo.getExtra("transitionName");
                if (TextUtils.isEmpty(sharedElementName)) {
                    return;
                }

                if (sharedElementName.equals(transitionName)) {
                    return;
                }

                // The view is looked up by tag in the whole decor view; if none has that tag, the
                // mapping stays unchanged.
                View sharedView = activity.getWindow().
                        getDecorView().
                        findViewWithTag(sharedElementName);
                if (sharedView == null) {
                    return;
                }

                // Replaces every mapped element with the single tagged view under the event's
                // name.
                names.clear();
                names.add(sharedElementName);
                sharedElements.clear();
                sharedElements.put(sharedElementName, sharedView);
                // After a swap the exit side also removes all listeners for the key and forgets
                // the event.
                EventBus.getInstance().unregisterAll(transitionInfoKey);
                transitionInfo = null;
            }
        });
    }

    public static void setEnterSharedElement(final Activity activity, final String transitionName, final String transitionInfoKey) {
        ActivityCompat.setEnterSharedElementCallback(activity, new TransitionCallback(transitionName, transitionInfoKey) {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (null == transitionInfo) {
                    return;
                }

                String sharedElementName = (String) transitionInfo.getExtra("transitionName");
                if (TextUtils.isEmpty(sharedElementName)) {
                    return;
                }

                if (sharedElementName.equals(transitionName)) {
                    return;
                }

                View sharedView = activity.getWindow().
                        getDecorView().
                        findViewWithTag(sharedElementName);
                if (sharedView == null) {
                    return;
                }

                names.clear();
                names.add(sharedElementName);
                sharedElements.clear();
                sharedElements.put(sharedElementName, sharedView);
                transitionInfo = null;
            }
        });
    }

    private static class TransitionCallback extends SharedElementCallback {
        protected final String transitionName;
        /**
         * Written by the EventBus listener and cleared once used; null means no switch is pending.
         */
        protected Event transitionInfo;

        private TransitionCallback(String transitionName, String transitionInfoKey) {
            this.transitionName = transitionName;
            EventBus.getInstance().register(transitionInfoKey, new EventListener() {
                @Override
                public void onEvent(Event event) {
                    transitionInfo = event;
                }
            });
        }
    }
}
