/*
 * Starts the search screen with the filter passed in the "transactionView" extra, or a new one if
 * absent, and forces exact matching. The first helper reads the filter and the second passes it to
 * the SearchFragment declared in the layout, which needs setContentView to have run.
 */
package bravevex.lonicera.activity.search;

import android.os.Bundle;

import com.buxiang.jizhang.R;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.TransactionFilter;

public class BoHeSearchActivity extends BaseActivity {
    private TransactionFilter filter;

    private void applyStatusBarStyle() {
        filter = (TransactionFilter) getIntent().getSerializableExtra("transactionView");
        if (filter == null) {
            filter = new TransactionFilter();
        }
        filter.exactMatch = true;
    }

    private void applyNavigationBarColor() {
        SearchFragment fragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.SearchFragment);
        fragment.setFilter(filter);
    }

    public int getStatusBarColor() {
        return getResources().getColor(R.color.skin_title_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        applyStatusBarStyle();
        applyNavigationBarColor();
    }
}
