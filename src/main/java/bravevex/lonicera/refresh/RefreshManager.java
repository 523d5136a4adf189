/*
 * Coordinates a single background ledger rebuild and tells registered listeners when it starts,
 * when data changes and when it ends. refresh checks the running flag and a RefreshThrottle, then
 * starts a RefreshTask. That task rebuilds the current book's database off the main thread and, in
 * finishRefresh, records the time, notifies listeners, clears the flag, posts an event and updates
 * the three widget types. The refreshing flag and the throttle are the shared state that keep
 * refreshes from overlapping.
 */
package bravevex.lonicera.refresh;

import android.os.AsyncTask;
import android.widget.Toast;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.event.EventBus;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.appwidget.HorizontalWidgetProvider;
import bravevex.lonicera.appwidget.SimpleWidgetProvider;
import bravevex.lonicera.appwidget.VerticalWidgetProvider;
import bravevex.lonicera.database.LedgerRebuilder;

public class RefreshManager {
    private LoniceraApplication app;

    /**
     * Listeners are notified in the order they were added; a listener added twice is called twice.
     */
    private List<RefreshListener> listeners = new ArrayList<>();

    /**
     * Default interval of 1000 ms. It is marked only when a refresh finishes, so the interval
     * counts from the end of the last refresh.
     */
    private RefreshThrottle throttle = new RefreshThrottle();

    public RefreshManager(LoniceraApplication app) {
        this.app = app;
    }

    private void dispatchRefreshStart() {
        // The loop re-reads size on every pass, so a listener added during dispatch is also called
        // in the same round.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onRefreshStart();
        }
    }

    private void dispatchRefreshFinish() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onRefreshFinish();
        }
    }

    private void dispatchDataRefreshed() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDataRefreshed();
        }
    }

    private Object tag;
    private boolean loaded;
    /**
     * Set in refresh before the task starts and cleared in finishRefresh; it prevents a second
     * RefreshTask from starting while one runs.
     */
    private boolean refreshing = false;
    private String label;

    public String getLabel() {
        return label;
    }

    public void showToast(int resId) {
        Toast.makeText(app, resId, Toast.LENGTH_SHORT).show();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Add a listener.
     *
     * @param listener RefreshListener
     */
    public void addListener(RefreshListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }
        listeners.add(listener);
        // The new listener is brought up to date at once, so a view attached mid-refresh shows the
        // loading state without waiting for the next start event.
        if (this.refreshing) {
            listener.onRefreshStart();
        } else {
            listener.onRefreshFinish();
        }
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Remove a listener.
     *
     * @param listener RefreshListener
     */
    public void removeListener(RefreshListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }
        listeners.remove(listener);
    }

    /**
     * Starts a refresh unless one is running or the last one was too recent.
     */
    public void refresh(boolean userClick) {
        // A call made during a running refresh is dropped, not queued, even for a user click.
        if (refreshing) {
            return;
        }

        // A user click skips the throttle. Automatic calls within the interval show a toast and do
        // nothing; for example, a call 500 ms after the last finish is refused.
        if (!throttle.isIntervalElapsed() && !userClick) {
            showToast(R.string.app_refresh_too_frequently);
            return;
        }
        // The flag is set before execute, so a second refresh call made before onPreExecute is
        // already rejected.
        refreshing = true;
        new RefreshTask().execute();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isRefreshing() {
        return refreshing;
    }


    private final class RefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dispatchRefreshStart();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the background thread, so listeners hear nothing between onRefreshStart and
            // the final callbacks.
            syncData();
            return null;
        }

        /**
         * Runs the rebuild for the current book.
         */
        protected void syncData() {

            // Uses whatever database and book are current when the task runs, with that book's
            // currency code.
            LedgerRebuilder.rebuild(app, app.getCurrentDatabase(), app.getCurrentBook().currencyCode);

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so listeners and widgets are updated there.
            finishRefresh();
        }

        protected void finishRefresh() {
            // The time is stored on the account, separately from the throttle's own timestamp.
            app.getAccount().setLastRefreshTime(System.currentTimeMillis());

            throttle.markRefreshed();

            // Data-changed callbacks come before finish callbacks, so listeners can reload data
            // before hiding their progress state.
            dispatchDataRefreshed();
            dispatchRefreshFinish();
            // The flag is cleared only after both dispatches. During those callbacks isRefreshing
            // is still true, and a refresh requested from within them is ignored.
            refreshing = false;

            EventBus.getInstance().postEvent("work.refresh");

            // Widgets of all three providers are refreshed after every completed rebuild.
            SimpleWidgetProvider.updateAllWidgets(app);
            VerticalWidgetProvider.updateAllWidgets(app);
            HorizontalWidgetProvider.updateAllWidgets(app);

        }

    }
}
