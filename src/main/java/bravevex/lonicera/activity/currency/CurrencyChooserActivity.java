/*
 * Lists every known currency with its rate against the account's exchange base currency, and
 * returns the currencies the user picks. loadCurrencies fills the list, applies rates (which moves
 * the base currency to the top) and pre-marks the currencies passed in under "currencies".
 * setupList then binds the list to a ListView. In single-select mode a tap selects that one
 * currency and closes the page. In multi-select mode taps toggle currencies and the done button
 * closes the page. Every close goes through finish, which stores the selection as the "currencies"
 * result with RESULT_OK.
 */
package bravevex.lonicera.activity.currency;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.util2.DensityUtils;

/**
 * 货币选择页面
 */
public class CurrencyChooserActivity extends TitleActivity {

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Shared working list. The adapter displays it, row clicks flip the selected flag on its
     * items, and saveResult reads those flags when the page closes.
     */
    private List<Currency> currencies = new ArrayList<>();

    //是否支持多选
    private boolean multiselect = false;
    //最少能够选择的个数
    private int minSelectCount = 0;

    /**
     * Loaded once per page; an IOException while loading is rethrown unchecked, so creation of the
     * page fails.
     */
    private ExchangeRates rates;

    private void loadCurrencies() {
        try {
            this.rates = ExchangeRates.load(getApplicationContext());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.multiselect = getIntent().getBooleanExtra("isMultiselect", false);
        this.minSelectCount = getIntent().getIntExtra("minSelectCount", 0);

        this.currencies.clear();
        List<Currency> allCurrencies = Currencies.getAllCurrencies(getApplicationContext());
        if (allCurrencies != null && !allCurrencies.isEmpty()) {
            this.currencies.addAll(allCurrencies);
        }
        applyRates(this.currencies, this.rates);

        // The incoming selection is matched by currency code against the freshly loaded objects,
        // not by identity. Codes missing from the full list are ignored.
        ArrayList<Currency> targets =
                (ArrayList<Currency>) getIntent().getSerializableExtra("currencies");
        if (targets != null && !targets.isEmpty()) {
            // The map holds the same objects that were added to this.currencies, so marking an
            // entry here marks the row that is displayed.
            Map<String, Currency> codeMap = new HashMap<>(allCurrencies.size());
            for (int i = 0; i < allCurrencies.size(); i++) {
                Currency curr = allCurrencies.get(i);
                codeMap.put(curr.code, curr);
            }

            for (int j = 0; j < targets.size(); j++) {
                Currency target = targets.get(j);
                Currency curr = codeMap.get(target.code);
                if (curr != null) {
                    curr.selected = true;
                    // The reversed flag is carried over so required currencies stay checked and
                    // cannot be untapped in multi-select mode.
                    curr.reversed = target.reversed;
                }
            }
        }
    }

    private void setupList() {
        setMoreEnabled(false);
        setTitle(R.string.currency);

        if (multiselect) {
            ImageView doneFab =
                    (ImageView) addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_done));
            doneFab.setPadding(DensityUtils.dpToPx(this, 16.0F),
                    0,
                    DensityUtils.dpToPx(this, 16.0F),
                    0);
            doneFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            doneFab.setVisibility(View.VISIBLE);
        }

        this.listView = (ListView) findViewById(R.id.currency_lv);
        this.adapter = new CurrencyListAdapter();
        this.listView.setAdapter(adapter);
    }

    /**
     * Walks the list in display order, so the base currency comes first if it is chosen. Each
     * chosen currency has its selected flag cleared before it goes into the result, so the
     * returned objects carry selected=false while keeping reversed.
     */
    private void saveResult() {
        ArrayList<Currency> targets = new ArrayList<>();
        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            if (currency.selected) {
                targets.add(currency);
                currency.selected = false;
            }
        }

        Intent result = new Intent();
        result.putExtra("currencies", targets);
        setResult(RESULT_OK, result);
    }

    /**
     * Counts against minSelectCount when the user tries to deselect a currency.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < currencies.size(); i++) {
            if (currencies.get(i).selected) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Sets each currency's rate to rates.convert(base, code). The base falls back to "USD" when
     * the account setting is empty or missing from the rate table. The currency whose code matches
     * the base, ignoring case, is moved to index 0 so it is listed first.
     */
    private void applyRates(List<Currency> currencies, ExchangeRates rates) {
        if (currencies == null || currencies.isEmpty() || rates == null) {
            return;
        }

        //基准货币，无效时使用美元
        String base = getAccountManager().getExchangeBaseCurrency();
        if (TextUtils.isEmpty(base) || !rates.rates.containsKey(base)) {
            base = "USD";
        }

        Currency target = null;
        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            currency.rate = rates.convert(base, currency.code);
            if (currency.code.equalsIgnoreCase(base)) {
                target = currency;
            }
        }

        if (target != null) {
            currencies.remove(target);
            currencies.add(0, target);
        }
    }

    /**
     * Single-select helper: after the loop only currencies equal to target are flagged.
     */
    private void selectOnly(Currency target) {
        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            currency.selected = currency.equals(target);
        }
    }

    /**
     * Overridden so every way of closing records the current selection as the result first.
     */
    @Override
    public void finish() {
        saveResult();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.currency_chooser);
        loadCurrencies();
        setupList();
    }

    /**
     * Reads the activity's currencies list directly; row position equals list index.
     */
    private class CurrencyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return currencies.size();
        }

        @Override
        public Object getItem(int i) {
            return currencies.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(CurrencyChooserActivity.this).inflate(
                        R.layout.currency_chooser_list_item, null);
            }

            final Currency currency = currencies.get(i);

            ImageView icon = (ImageView) view.findViewById(R.id.icon_iv);
            TextView name = (TextView) view.findViewById(R.id.name_tv);
            TextView symbol = (TextView) view.findViewById(R.id.symbol_tv);
            ImageView check = (ImageView) view.findViewById(R.id.check_iv);
            View item = view.findViewById(R.id.item_ll);

            Resources res = getResources();
            check.setColorFilter(res.getColor(R.color.skin_content_foreground));
            icon.setImageResource(currency.icon);
            name.setText(currency.getLocalName(getApplicationContext()));
            symbol.setText(currency.code);
            // The check mark shows for selected currencies and also for reversed ones, which count
            // as required.
            check.setVisibility(currency.selected || currency.reversed ? View.VISIBLE : View.GONE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reversed currencies refuse any toggle and show a toast. Deselecting is
                    // refused once the selected count is at or below minSelectCount. For example,
                    // with a minimum of 2 and exactly 2 selected, tapping a selected row shows the
                    // toast and keeps it selected.
                    if (multiselect) {
                        if (currency.reversed) {
                            showToast(getResources().getString(R.string.currency_required, currency.getLocalName(getApplicationContext())));
                            return;
                        }

                        if (!currency.selected) {
                            currency.selected = true;
                        } else {
                            if (countSelected() <= minSelectCount) {
                                showToast(getResources().getString(R.string.currency_min_select_count, minSelectCount));
                                return;
                            }
                            currency.selected = false;
                        }
                    } else {
                        // Single-select mode marks only the tapped currency; the finish call below
                        // then returns it as a one-item list.
                        selectOnly(currency);
                    }
                    // Rows are redrawn before any finish, so the check mark updates even when the
                    // page stays open.
                    adapter.notifyDataSetChanged();

                    if (!multiselect) {
                        finish();
                    }
                }
            });
            return view;
        }
    }

}
