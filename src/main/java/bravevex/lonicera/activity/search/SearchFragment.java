/*
 * Swaps two child fragments in one container: a suggestion list while the user types and
 * transaction results after a search. Each switch is a single transaction that adds or shows the
 * target and hides the other. Both children are looked up by class-name tag before being created,
 * so instances already held by the child manager are reused. The filter may be supplied through
 * setFilter; every search writes the keyword and exactMatch into that same object before
 * reloading.
 */
package bravevex.lonicera.activity.search;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.transactions.TransactionsFragment;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.widget.SearchView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class SearchFragment extends BaseFragment {
    private SearchView searchView;
    private SuggestFragment suggestFragment;
    private TransactionsFragment transactionsFragment;
    private TransactionFilter filter;

    private void showSuggestions(String keyword) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // On first use the fragment comes from the tag cache or is created. It is added only if
        // the manager does not already hold it, and the keyword and listener are set on it before
        // that.
        if (suggestFragment == null) {
            Fragment suggestFragmentCache = getChildFragmentManager().findFragmentByTag(SuggestFragment.class.getSimpleName());
            suggestFragment = suggestFragmentCache != null ? ((SuggestFragment) suggestFragmentCache) : new SuggestFragment();
            suggestFragment.setKeyword(keyword);
            suggestFragment.setOnSuggestClickListener(new SuggestFragment.OnSuggestClickListener() {
                @Override
                public void onSuggestClick(String suggest) {
                    search(suggest);
                }
            });

            if (!suggestFragment.isAdded()) {
                transaction.add(R.id.fragment_container, suggestFragment, SuggestFragment.class.getSimpleName());
            }
        } else {
            suggestFragment.setKeyword(keyword);
            transaction.show(suggestFragment);
            // An existing fragment is not recreated, so its list is rebuilt here for the new
            // keyword.
            suggestFragment.onVisible();
        }
        if (transactionsFragment != null) {
            transaction.hide(transactionsFragment);
        }
        // Commits even after state has been saved; the swap may then be lost if the state is
        // restored.
        transaction.commitAllowingStateLoss();
    }

    private void showTransactions(String keyword) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (transactionsFragment == null) {
            Fragment cache = getChildFragmentManager().findFragmentByTag(TransactionsFragment.class.getSimpleName());
            transactionsFragment = cache != null ? ((TransactionsFragment) cache) : new TransactionsFragment();
            // The same filter object is reused and mutated, so any fields the activity set stay in
            // place and only keyword and exactMatch change.
            if (filter == null) {
                filter = new TransactionFilter();
            }
            filter.exactMatch = true;
            filter.keyword = keyword;
            transactionsFragment.setFilter(filter, getMainDatabase());

            if (!transactionsFragment.isAdded()) {
                transaction.add(R.id.fragment_container, transactionsFragment, TransactionsFragment.class.getSimpleName());
            } else {
                transaction.show(transactionsFragment);
                transactionsFragment.reloadTransactions();
            }
        } else {
            transaction.show(transactionsFragment);
            if (filter == null) {
                filter = new TransactionFilter();
            }
            filter.exactMatch = true;
            filter.keyword = keyword;
            transactionsFragment.setFilter(filter, getMainDatabase());
            transactionsFragment.reloadTransactions();
        }
        if (suggestFragment != null) {
            transaction.hide(suggestFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Takes effect on the next search, because showTransactions reads this field each time.
     */
    public void setFilter(TransactionFilter filter) {
        this.filter = filter;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void initData() {
        searchView = (SearchView) findRootView(R.id.searchView);
        searchView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        searchView.setOnKeywordChangedListener(new SearchView.OnKeywordChangedListener() {
            @Override
            public void onKeywordChanged(String newKeyword) {
                // Keyword events that arrive after the fragment is detached or the activity is
                // finishing are dropped, so no transaction is started then.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                showSuggestions(newKeyword);
            }
        });
        searchView.setOnSearchListener(new SearchView.OnSearchListener() {
            @Override
            public void onSearch(String keyword) {
                search(keyword);
            }
        });
        searchView.setFilterClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openFilter((Activity) getActivity(), (TransactionFilter) null);
            }
        });

        // The null keyword makes the suggestion list show the whole search history.
        showSuggestions(null);
    }

    /**
     * An empty keyword still runs a search but is not stored in the history.
     */
    public void search(String keyword) {
        searchView.hideKeyboard();
        if (!TextUtils.isEmpty(keyword)) {
            getConfigManager().addSearchHistory(keyword);
        }
        showTransactions(keyword);
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.search_fragment;
    }

}
