/*
 * Checks that posted events are delivered later on the main looper, only to listeners registered
 * under the event's name, and no longer to a listener once it is unregistered.
 */
package bravevex.android.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void eventsReachTheListenersOfTheirNameOnTheMainLooperUntilUnregistered() {
        EventBus bus = new EventBus();
        final List<Event> sync = new ArrayList<>();
        final List<Event> other = new ArrayList<>();
        EventListener syncListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                sync.add(event);
            }
        };
        bus.register("sync", syncListener);
        bus.register("other", new EventListener() {
            @Override
            public void onEvent(Event event) {
                other.add(event);
            }
        });

        // putExtra returns the event, so it can be built in one expression.
        bus.post(new Event("sync").putExtra("count", 3));
        // Posting only queues the delivery, so nothing has arrived until the main looper runs.
        assertTrue(sync.isEmpty());
        // Running the paused Robolectric main looper delivers the queued events.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sync.size());
        assertEquals(3, sync.get(0).getExtra("count"));
        assertTrue(other.isEmpty());

        bus.unregister("sync", syncListener);
        // postEvent takes just a name; after unregister the sync listener must stay at one event
        // while the other listener gets its first.
        bus.postEvent("sync");
        bus.postEvent("other");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sync.size());
        assertEquals(1, other.size());
    }
}
