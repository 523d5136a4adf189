/*
 * Starts two sessions on one day and reports an error, then reads the events the test statistics
 * server received and keeps only those created since the test began.
 */
package bravevex.lonicera.analytics;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.Ui;

/** A day's session and an error report reach the statistics server once a session ends. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest extends ServerTest {

    @Test
    public void sessionOncePerDayAndErrorsAreUploaded() throws Exception {
        long start = System.currentTimeMillis();
        // A zero last-session time lets the first startSession count as a new day; the second call
        // on the same day must add no event.
        Ui.app().getSettings().setLastSessionTime(0);
        AnalyticsManager.startSession(Ui.app());
        AnalyticsManager.startSession(Ui.app());
        AnalyticsManager.reportError(Ui.app(), new IllegalStateException("broken ledger"));
        Ui.waitFor(() -> TestApp.server.getStatEvents().toString().contains("broken ledger"));
        // Gives any late upload a moment to arrive, so a duplicate session event would still be
        // caught.
        Thread.sleep(200);
        StringBuilder names = new StringBuilder();
        for (JSONObject event : TestApp.server.getStatEvents()) {
            // Events older than start belong to other tests on the shared server and are skipped;
            // the expected text has exactly one "session" followed by the exception's class name.
            names.append(event.getLong("createTime") >= start ? event.getString("name") + " " : "");
        }
        assertEquals("session java.lang.IllegalStateException ", names.toString());
    }
}
