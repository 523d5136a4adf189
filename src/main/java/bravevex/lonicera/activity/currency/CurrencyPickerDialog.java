/*
 * A dialog that lists currencies with their rates: the selected currency first, then the account's
 * common currencies, then a trailing "add currency" row. The rate table is loaded once when the
 * dialog is built. The row list is only built by initView, so callers set the currency with
 * setCurrency and then call initView; until then only the placeholder-free empty list is shown.
 * Tapping an ordinary row hands it to the listener and dismisses the dialog. Tapping the
 * placeholder opens the currency chooser for a result, and with no listener set any tap just
 * dismisses.
 */
package bravevex.lonicera.activity.currency;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.TitleDialog;

public class CurrencyPickerDialog extends TitleDialog {
    private BaseAdapter adapter;
    private OnCurrencySelectedListener listener;
    private String currency;
    private ListView listView;
    private TextView emptyView;
    private ArrayList<Currency> rates = new ArrayList<>();
    private BaseActivity activity;
    private ExchangeRates exchangeRates;

    public CurrencyPickerDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        // The rate table must be loaded before the rows are built; if loading fails, exchangeRates
        // stays null and initView shows the rows without applying rates.
        loadRateTable();
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.app_list_dialog);
        setTitle(R.string.calculator_chanage_currency);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        listView = (ListView) findViewById(R.id.list_dialog_lv);
        emptyView = (TextView) findViewById(R.id.empty_tv);
        adapter = new CurrencyListAdapter();
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
    }

    private void loadRateTable() {
        try {
            exchangeRates = ExchangeRates.load(activity);
        } catch (IOException e) {
            // A failed load is only printed, so the dialog still opens.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds rates from scratch on every call. The selected code is removed from the common list
     * if present and then inserted at index 0, so it appears once, at the top. For example, common
     * [USD, EUR, JPY] with EUR selected gives [EUR, USD, JPY].
     */
    public void initView() {
        rates.clear();
        List<String> currencies = activity.getAccountManager()
                .getCommonCurrencyCodes(activity.getAccountBookCurrencyCode());
        if (currencies.contains(currency)) {
            currencies.remove(currency);
        }
        currencies.add(0, currency);
        ArrayList<Currency> items = Currencies.getCurrenciesByCodes(activity, currencies);
        for (int i = 0; i < items.size(); i++) {
            Currency currency = items.get(i);
            // Marks only the account book currency, matched case-insensitively, and clears the
            // flag on every other item.
            if (currency.code.equalsIgnoreCase(activity.getAccountBookCurrencyCode())) {
                currency.reversed = true;
            } else {
                currency.reversed = false;
            }
        }
        if (exchangeRates != null) {
            // Here `currency` is the field again, because the loop variable has gone out of scope,
            // so the selected code is passed to applyRates as the reference.
            ExchangeRates.applyRates(items, exchangeRates, currency);
        }
        if (items != null && !items.isEmpty()) {
            rates.addAll(items);
        }

        // Trailing placeholder entry that opens the currency chooser.
        Currency addCurrency = new Currency();
        // getView and the click handler tell the placeholder apart from real currencies by this
        // flag alone.
        addCurrency.starred = true;
        rates.add(addCurrency);

        adapter.notifyDataSetChanged();
    }

    private class CurrencyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rates.size();
        }

        @Override
        public Object getItem(int i) {
            return rates.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // A recycled convertView is reused as is, so every field below is set again for
                // each row.
                view = inflater.inflate(R.layout.calculator_currency_list_dialog_item, null);
            }
            final Currency item = rates.get(i);
            TextView currencyView = (TextView) view.findViewById(R.id.currency_tv);
            TextView rateView = (TextView) view.findViewById(R.id.rate_tv);
            currencyView.setText(item.starred ? activity.getResources().getString(R.string.calculator_add_currency) : item.getLocalName(getContext()));
            rateView.setText(item.starred ? "+" : FormatUtils.formatDecimalPadded(item.rate, 4, 10));
            // When the list holds only the placeholder, the rate column is hidden. Both branches
            // set visibility because rows are recycled.
            if (rates.size() <= 1) {
                rateView.setVisibility(View.INVISIBLE);
            } else {
                rateView.setVisibility(View.VISIBLE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        dismiss();
                        return;
                    }

                    if (item.starred) {
                        // Request code 100; the current rows, including the placeholder, are
                        // passed to the chooser.
                        ActivityNavigator.openCurrencyChooserForResult(activity, 100, true, 1, rates);
                    } else {
                        listener.onCurrencySelected(item);
                        CurrencyPickerDialog.this.dismiss();
                    }
                }
            });
            return view;
        }
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOnSelectedListener(OnCurrencySelectedListener listener) {
        this.listener = listener;
    }

    public interface OnCurrencySelectedListener {
        void onCurrencySelected(Currency currency);
    }
}
