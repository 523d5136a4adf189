/*
 * A screen that lists every currency with its rate against a chosen base currency. The list comes
 * from the cached currency list if one exists, or else the full list. Rates come from a cached
 * JSON table in the files directory, or else the bundled asset. Tapping a row, or dragging a row
 * into the top slot, makes it the base: the code is stored in the account manager, all rates are
 * recomputed and that row moves to index 0. The refresh button fetches quotes, rebuilds the table,
 * writes it to the cache file and records the update time. On destroy, the list in its current
 * order is handed to Currencies.saveCurrencies.
 */
package bravevex.lonicera.activity.currency;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.RateQuote;
import bravevex.lonicera.request.exchange.ExchangeRateRequest;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.android.sdk.network.Transport;

public class ExchangeRateActivity extends TitleActivity {
    private ItemTouchHelper itemTouchHelper;
    List<Currency> rates = new ArrayList<>();
    private ExchangeRates exchangeRates;
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    RecyclerView recyclerView;

    /**
     * Fills rates before initViews creates the adapter. If the table load throws, exchangeRates
     * stays null and the list keeps whatever rates the Currency objects already carry.
     */
    private void loadRates() {
        rates.clear();
        List<Currency> currencies;
        if (Currencies.hasCache(getApplicationContext())) {
            currencies = Currencies.readCachedCurrencies(getApplicationContext());
        } else {
            currencies = Currencies.getAllCurrencies(getApplicationContext());
        }
        if (currencies != null && !currencies.isEmpty()) {
            rates.addAll(currencies);
        }
        try {
            exchangeRates = loadExchangeRateTable();
            sortByBaseCurrency(rates, exchangeRates);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing cache file returns null and falls back to the bundled asset. If the cache file
     * exists but reading it throws, the exception propagates and the asset is not tried.
     */
    private ExchangeRates loadExchangeRateTable() throws IOException {
        ExchangeRates exchangeRates = loadCachedTable();
        if (exchangeRates != null) {
            return exchangeRates;
        }
        return loadDefaultTable();
    }

    private ExchangeRates loadCachedTable() throws IOException {
        File cacheFile = getCacheFile();
        if (!cacheFile.exists()) {
            return null;
        }
        return ExchangeRates.loadFromFile(cacheFile.getAbsolutePath());
    }

    private ExchangeRates loadDefaultTable() throws IOException {
        return ExchangeRates.loadFromStream(getAssets().open("ExchangeRate.json"));
    }

    /**
     * refreshRates writes the fetched table here, and loadCachedTable reads it back on the next
     * launch.
     */
    final File getCacheFile() {
        return new File(getFilesDir(), "ExchangeRate.json");
    }

    private void initViews() {
        setMoreEnabled(false);
        ImageView ivConverter = addActionButton(R.drawable.ic_drag_handle_black_24dp, 0, null, getString(R.string.currency_converter));
        ivConverter.setPadding(DensityUtils.dpToPx(this, 12.0F), 0, DensityUtils.dpToPx(this, 12.0F), 0);
        ivConverter.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        ivConverter.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openCurrencyConverter(ExchangeRateActivity.this);
            }
        });

        ImageView ivRefresh = addActionButton(R.drawable.ic_cached_black_24dp, 0, null, getString(R.string.app_refresh));
        ivRefresh.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        ivRefresh.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        ivRefresh.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                // Passes false, so the request hides the title view when done, shows toasts and
                // registers the close receiver.
                refreshRates(false);
            }
        });

        setTitle(R.string.currency_exchange_rate);
        recyclerView = (RecyclerView) findViewById(R.id.currency_lv);
        adapter = new RateAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        RateMoveCallback callback = new RateMoveCallback();
        // Attaches drag reordering. RateMoveCallback turns a change of the top row into a change
        // of base currency.
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.notifyDataSetChanged();
    }

    private void setBaseCurrency(String name, String code) {
        // The code is stored before sorting because sortByBaseCurrency reads the base from the
        // account manager. The name is used only in the toast.
        getAccountManager().setExchangeBaseCurrency(code);
        sortByBaseCurrency(rates, exchangeRates);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        showToast(getResources().getString(R.string.currency_as_base, name));
    }

    // Computes each rate against the base currency and moves the base currency to the top.
    private void sortByBaseCurrency(List<Currency> currencies, ExchangeRates exchangeRates) {
        // Does nothing for an empty list or a missing table.
        if (currencies == null || currencies.isEmpty() || exchangeRates == null) {
            return;
        }
        String baseCurrency = getAccountManager().getExchangeBaseCurrency();
        if (TextUtils.isEmpty(baseCurrency) || !exchangeRates.rates.containsKey(baseCurrency)) {
            // An empty stored base, or one the table has no key for, falls back to USD. The key
            // lookup is case-sensitive, unlike the row match below.
            baseCurrency = "USD";
        }
        Currency foundCurrency = null;
        // Each rate becomes convert(base, code). The base row is then moved to index 0 while the
        // others keep their order. For example, [JPY, USD, EUR] with base EUR becomes [EUR, JPY,
        // USD].
        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            currency.rate = exchangeRates.convert(baseCurrency, currency.code);
            if (currency.code.equalsIgnoreCase(baseCurrency)) {
                foundCurrency = currency;
            }
        }
        if (foundCurrency != null) {
            currencies.remove(foundCurrency);
            currencies.add(0, foundCurrency);
        }
    }

    private class RateViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView symbolView;
        public TextView rateView;
        public View contentLayout;
        public View rootLayout;

        public RateViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.icon_iv);
            this.nameView = (TextView) itemView.findViewById(R.id.name_tv);
            this.symbolView = (TextView) itemView.findViewById(R.id.symbol_tv);
            this.rateView = (TextView) itemView.findViewById(R.id.rate_tv);
            this.contentLayout = itemView.findViewById(R.id.item_ll);
            this.rootLayout = itemView.findViewById(R.id.root_ll);
        }
    }

    private class RateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return rates.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RateViewHolder rateHolder = (RateViewHolder) holder;
            final Currency currency = rates.get(position);
            rateHolder.iconView.setImageResource(currency.icon);
            rateHolder.nameView.setText(currency.getLocalName(getApplicationContext()));
            rateHolder.symbolView.setText(currency.code);
            // A negative rate is shown as "--" instead of a number.
            rateHolder.rateView.setText(currency.rate < 0 ? "--" : FormatUtils.formatDecimalPadded(currency.rate, 4, 10));
            rateHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBaseCurrency(currency.getLocalName(getApplicationContext()), currency.code);
                }
            });
            // Adds 8dp above the first row and below the last. Middle rows are reset because
            // holders are recycled. A single-row list gets only the top padding, since the first
            // branch wins.
            if (position == 0) {
                rateHolder.rootLayout.setPadding(0, DensityUtils.dpToPx(getApplicationContext(), 8.0F), 0, 0);
            } else if (position == rates.size() - 1) {
                rateHolder.rootLayout.setPadding(0, 0, 0, DensityUtils.dpToPx(getApplicationContext(), 8.0F));
            } else {
                rateHolder.rootLayout.setPadding(0, 0, 0, 0);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ExchangeRateActivity.this)
                    .inflate(R.layout.currency_exchange_rate_list_item, parent, false);
            return new RateViewHolder(view);
        }
    }

    private class RateMoveCallback extends ItemTouchHelper.Callback {
        private boolean topChanged;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only vertical drags are allowed. The swipe flags are zero, so no swipe direction is
            // permitted and onSwiped has nothing to do.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            int srcPos = source.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            // Adapter positions can be -1 while a layout is pending; out-of-range positions skip
            // the swap but still return true.
            if (srcPos >= 0 && srcPos < rates.size() && toPos >= 0 && toPos < rates.size()) {
                // onMove is called for each step of a drag, so each call moves the dragged row by
                // one place. Dragging row 2 to the top swaps 2↔1 and then 1↔0, and only the second
                // swap sets topChanged. Dragging the top row down also sets it, and the row that
                // moves up becomes the base.
                Collections.swap(rates, srcPos, toPos);
                adapter.notifyItemMoved(srcPos, toPos);
                // Whenever the top slot changes hands, the row at index 0 becomes the base once the
                // drag ends. This re-sorts, refreshes the whole list, scrolls to the top and shows a toast.
                if ((srcPos == 0 || toPos == 0) && srcPos != toPos) {
                    topChanged = true;
                }
            }
            return true;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Runs when the drag is released. The flag is cleared before setBaseCurrency so a
            // later drag that does not touch the top slot does not change the base.
            if (topChanged && !rates.isEmpty()) {
                topChanged = false;
                Currency baseCurrency = rates.get(0);
                setBaseCurrency(baseCurrency.getLocalName(getApplicationContext()), baseCurrency.code);
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currency_exchange_rate);
        loadRates();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the list order, including any drag reordering, together with the current rates.
        Currencies.saveCurrencies(getApplicationContext(), rates);
    }

    /**
     * With silent true, no toasts are shown, the title view is not hidden and no close receiver is
     * registered. The only call here passes false.
     */
    private void refreshRates(final boolean silent) {
        ExchangeRateRequest request = new ExchangeRateRequest(this);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                if (!silent) {
                    hideTitleView();
                }
            }

            @Override
            protected void onSuccess(int statusCode, List<RateQuote> rateQuotes) {
                // A non-200 status or an empty quote list counts as a connection failure.
                if (statusCode == 200 && rateQuotes != null && !rateQuotes.isEmpty()) {
                    try {
                        // Rebuild the rate table as JSON and store it as the local cache.
                        JSONObject rateJson = new JSONObject();
                        JSONObject quoteJson = new JSONObject();
                        for (int i = 0; i < rateQuotes.size(); i++) {
                            RateQuote quote = rateQuotes.get(i);
                            // Each key joins base and quote codes, e.g. "USD" + "EUR" gives
                            // "USDEUR". The timestamp is in seconds, and the table's base is taken
                            // from the first quote.
                            quoteJson.put(quote.base + quote.quote, quote.rate);
                        }
                        rateJson.put("timestamp", System.currentTimeMillis() / 1000L);
                        rateJson.put("base", rateQuotes.get(0).base);
                        rateJson.put("quotes", quoteJson);
                        // The in-memory table is replaced and the list re-sorted before the cache
                        // is written. If saveToFile throws, the screen already shows the new
                        // rates, but the update time is not recorded and no success toast appears.
                        exchangeRates = ExchangeRates.fromJson(rateJson.toString());
                        sortByBaseCurrency(rates, exchangeRates);
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                        exchangeRates.saveToFile(getCacheFile().getAbsolutePath());
                        getSettings().setLastExchangeRateUpdateTime(System.currentTimeMillis());
                        if (!silent) {
                            showToast(R.string.currency_exchange_rate_updated);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!silent) {
                        showToast(R.string.app_connection_failed);
                    }
                }
            }
        });
        // The request is queued first, and the close receiver is registered only for a non-silent
        // refresh.
        Transport.enqueue(request);
        if (!silent) {
            registerCloseReceiver();
        }
    }
}
