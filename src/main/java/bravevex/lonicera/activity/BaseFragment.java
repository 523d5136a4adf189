/*
 * An abstract fragment that inflates the layout named by getLayoutId in onCreateView and then
 * calls initViews, initData and loadContent, in that order. Its other methods reach the host's
 * databases, settings, cache and refresh calls by casting getActivity() to BaseActivity. Some of
 * these return null or do nothing when there is no host or the host is finishing. The rest cast
 * and call directly, so they need an attached BaseActivity.
 */
package bravevex.lonicera.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import bravevex.lonicera.cache.CacheStore;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.personalized.SyncSettings;
import bravevex.lonicera.data.DataManager;
import bravevex.lonicera.storage.accountbook.AccountBook;

public abstract class BaseFragment extends Fragment {

    /**
     * Null until onCreateView assigns it, so findRootView only works from initViews onwards.
     */
    private View rootView;

    /**
     * Searches only inside this fragment's inflated layout. It is valid once onCreateView has set
     * rootView, for example from initViews.
     */
    protected View findRootView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Returns null instead of failing when the host is gone or finishing. getCurrencySymbol does
     * no such check.
     */
    public String getCurrencySymbolOrNull() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }
        return ((BaseActivity) getActivity()).getCurrencySymbol();
    }

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public abstract void initViews();

    public void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the toast through the host's own showToast and drops it silently when the host is
     * missing or finishing.
     */
    public void showActivityToast(String message) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isFinishing())
            activity.showToast(message);
    }

    public abstract void initData();

    public void showActivityToast(int resId) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isFinishing())
            activity.showToast(resId);
    }

    /**
     * Checks for a live host and that the fragment is added, so onContentReady never runs while
     * detached. Subclasses may call this again later to reload.
     */
    public void loadContent() {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }

        onContentReady();
    }

    protected abstract void onContentReady();

    public abstract int getLayoutId();

    protected void onVisible() {
    }

    /**
     * Gives the same result as getMainDatabase.
     */
    public SQLiteDatabase getDatabase() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }
        return ((BaseActivity) getActivity()).getMainDatabase();
    }

    /**
     * Has no null check: a missing host causes a NullPointerException, and a host that is not a
     * BaseActivity causes a ClassCastException. The getters down to getCurrencySymbol, and
     * getAccountBookCurrencyCode, behave the same way.
     */
    public AppSettings getSettingsStore() {
        return ((BaseActivity) getActivity()).getSettings();
    }

    public CacheStore getCacheStore() {
        return ((BaseActivity) getActivity()).getCacheStore();
    }

    public DataManager getDataManager() {
        return ((BaseActivity) getActivity()).getDataManager();

    }

    public SyncSettings getConfigManager() {
        return ((BaseActivity) getActivity()).getAccountManager();
    }

    public AccountBook getAccountBook() {
        return ((BaseActivity) getActivity()).getAccountBook();
    }

    public String getCurrencySymbol() {
        return ((BaseActivity) getActivity()).getCurrencySymbol();
    }

    /**
     * Calls the host's onRefreshFinish, which in a TitleActivity also hides the title bar
     * progress.
     */
    public void refreshActivity() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isFinishing())
            activity.onRefreshFinish();
    }

    /**
     * Calls the host's onRefreshStart, which in a TitleActivity shows the title bar progress.
     */
    public void finishActivity() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isFinishing())
            activity.onRefreshStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot so the container adds the returned view itself. rootView
        // is set before initViews so that findRootView works there.
        rootView = LayoutInflater.from(getActivity()).inflate(getLayoutId(), container, false);
        initViews();
        initData();
        loadContent();
        return rootView;
    }

    /**
     * Asks a live host to run refreshAllData.
     */
    public void saveActivity() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.refreshAllData();
        }
    }

    /**
     * Asks a live host to run refreshData with true. The title bar refresh button passes false.
     */
    public void reloadActivity() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.refreshData(true);
        }
    }

    protected String getAccountBookCurrencyCode() {
        return ((BaseActivity) getActivity()).getAccountBookCurrencyCode();
    }

    protected SQLiteDatabase getMainDatabase() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }
        return ((BaseActivity) getActivity()).getMainDatabase();
    }

    /**
     * Null-guarded like getMainDatabase, but returns the host's current archive database.
     */
    protected SQLiteDatabase getCurrentArchiveDatabase() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }
        return ((BaseActivity) getActivity()).getCurrentArchiveDatabase();
    }
}
