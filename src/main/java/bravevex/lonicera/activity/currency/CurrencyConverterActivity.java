/*
 * A currency converter that keeps a user-ordered list of currencies and turns an amount entered
 * for one base currency into amounts in all the others. The list is persisted as converter.json in
 * the app's files directory. loadConverters reads that file, or a default list when it is absent,
 * applies rates against the account's exchange base, and sets up the base currency and derived
 * values. setupViews then binds a RecyclerView with long-press drag to reorder and swipe to
 * delete. Tapping a row makes it the base and opens a calculator (request 200), whose result
 * becomes the new base amount. The add button opens the currency chooser (request 100), whose
 * result decides which currencies are in the list. onDestroy writes the list back unless loading
 * failed.
 */
package bravevex.lonicera.activity.currency;

import android.content.Intent;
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

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FileUtils2;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 货币转换器页面
 */
public class CurrencyConverterActivity extends TitleActivity {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private ItemTouchHelper touchHelper;
    /**
     * Display order is also the saved order; the selected flag on an item marks the base currency.
     */
    private ArrayList<Currency> currencies = new ArrayList<>();
    /**
     * The currency whose value the user entered; every other value is derived from it. It is null
     * only while the list is empty, or briefly after the base is removed and before
     * initBaseCurrency runs.
     */
    private Currency baseCurrency;
    private ExchangeRates rates;
    private ConfirmDialog dialog;
    /**
     * Set when converter.json exists but cannot be fully parsed. While it is set, onDestroy skips
     * saving.
     */
    private boolean loadFailed;

    /**
     * Lower bound on the list size, enforced on delete and passed to the chooser as its minimum
     * selection count.
     */
    private final int minCurrencyCount = 2;

    /**
     * 加载汇率
     */
    private void loadConverters() {
        try {
            this.rates = ExchangeRates.load(getApplicationContext());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.currencies.clear();
        File file = getStoreFile();
        // Each stored JSON object becomes a Currency. Its icon is looked up by the name
        // "ic_currency_" plus the lowercased code. A missing Chinese or English name is filled
        // from the built-in currency data when that code is known. A stored selected flag restores
        // the base currency.
        if (file.exists()) {
            try {

                String text = FileUtils2.readText(file, "utf-8");
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    Currency currency = new Currency(array.getJSONObject(i));
                    String iconKey = "ic_currency_" + currency.code.toLowerCase();
                    currency.icon = getResources().getIdentifier(iconKey, "drawable", "bravevex.lonicera");
                    if (TextUtils.isEmpty(currency.chineseName) || TextUtils.isEmpty(currency.englishName)) {
                        Currency defaultCurrency = Currencies.getCurrency(getApplicationContext(), currency.code);
                        if (defaultCurrency != null) {
                            currency.chineseName = defaultCurrency.chineseName;
                            currency.englishName = defaultCurrency.englishName;
                        }
                    }

                    if (currency.selected) {
                        baseCurrency = currency;
                    }
                    this.currencies.add(currency);
                }
            } catch (Exception e) {
                loadFailed = true;
                e.printStackTrace();
            }
        } else {
            // With no stored file the list starts from the default codes, and initBaseCurrency
            // makes the first one the base.
            List<Currency> currencies = Currencies.getSortedCurrencies(getApplicationContext(), Currencies.defaultCodes);
            if (currencies != null && !currencies.isEmpty()) {
                this.currencies.addAll(currencies);
            }
        }
        applyRates(this.currencies, this.rates);

        initBaseCurrency();
    }

    /**
     * With no base, the first currency becomes the base with an amount of 100; otherwise the
     * stored base value is reapplied so all other values are recomputed with fresh rates. An empty
     * list is left alone.
     */
    private void initBaseCurrency() {
        if (currencies != null && !currencies.isEmpty()) {
            if (baseCurrency == null) {
                setBaseCurrency(currencies.get(0));
                setBaseAmount(baseCurrency, 100.0);
            } else {
                setBaseAmount(baseCurrency, this.baseCurrency.value);
            }
        }
    }

    /**
     * 初始化控件
     */
    private void setupViews() {
        setMoreEnabled(false);
        ImageView addFab = (ImageView) addActionButton(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        addFab.setPadding(DensityUtils.dpToPx(this, 16.0F),
                0,
                DensityUtils.dpToPx(this, 16.0F),
                0);
        addFab.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 is matched in onActivityResult. The chooser opens in
                // multi-select mode, with the current list to pre-mark and minCurrencyCount as its
                // minimum.
                ActivityNavigator.openCurrencyChooserForResult(CurrencyConverterActivity.this, 100, true, minCurrencyCount, currencies);
            }
        });
        setTitle(R.string.currency_converter);

        this.recyclerView = (RecyclerView) findViewById(R.id.currency_lv);
        this.adapter = new ConverterListAdapter();
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(adapter);

        DragSwipeCallback callback = new DragSwipeCallback();
        this.touchHelper = new ItemTouchHelper(callback);
        this.touchHelper.attachToRecyclerView(this.recyclerView);

        adapter.notifyDataSetChanged();
    }

    /**
     * Serialises each currency with toJson, in list order, and overwrites the store file with the
     * resulting JSON array as UTF-8.
     */
    private void saveConverters() throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            array.put(currency.toJson());
        }
        FileUtils2.writeText(getStoreFile(), array.toString(), "utf-8");
    }

    private File getStoreFile() {
        return new File(getFilesDir(), "converter.json");
    }

    /**
     * Same base-currency fallback to "USD" as the rate refresh in the chooser, but the list order
     * is left as the user arranged it.
     */
    private void applyRates(List<Currency> currencies, ExchangeRates rates) {
        if (currencies == null || currencies.isEmpty() || rates == null) {
            return;
        }

        String base = getAccountManager().getExchangeBaseCurrency();
        if (TextUtils.isEmpty(base) || !rates.rates.containsKey(base)) {
            base = "USD";
        }

        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            currency.rate = rates.convert(base, currency.code);
        }
    }

    /**
     * Exactly the currencies equal to the given one end up selected, and baseCurrency is set to
     * the matching list object.
     */
    private void setBaseCurrency(Currency currency) {
        for (int i = 0; i < currencies.size(); i++) {
            Currency c = currencies.get(i);
            c.selected = c.equals(currency);
            if (c.selected) {
                baseCurrency = c;
            }
        }
    }

    /**
     * Rates are all relative to the same base, so each other value is c.rate * amount / base.rate.
     * For example, a base with rate 7.0 and an amount of 100 gives a currency with rate 1.0 a
     * value of 100 / 7 ≈ 14.29. A base rate of zero or less sets every other value to -1, which
     * the rows show as "--".
     */
    private void setBaseAmount(Currency base, double amount) {
        base.value = amount;
        for (int j = 0; j < currencies.size(); j++) {
            Currency c = currencies.get(j);
            if (!c.equals(base)) {
                c.value = base.rate > 0 ? c.rate * (amount / base.rate) : -1;
            }
        }
    }

    /**
     * 移除货币以前，让用户确认是否删除
     *
     * @param currency 货币
     */
    private void confirmDelete(final Currency currency, final int position) {
        // Dismisses any earlier dialog so only one delete prompt is open at a time.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.currency_delete);
        dialog.setMessage(getResources().getString(R.string.currency_delete_alert, currency.getLocalName(getApplicationContext())));
        dialog.setDoneButton(R.string.com_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Deletion is refused at the minimum size. The full rebind that follows in every
                // case redraws a row that was swiped aside but not removed.
                if (currencies.size() <= minCurrencyCount) {
                    showToast(getResources().getString(R.string.currency_min_select_count, minCurrencyCount));
                } else {
                    currencies.remove(currency);
                    adapter.notifyItemRemoved(position);
                    // Removing the base makes the first remaining currency the base again, with an
                    // amount of 100.
                    if (currency.equals(baseCurrency)) {
                        baseCurrency = null;
                        initBaseCurrency();
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        dialog.setCancelButton(R.string.com_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Merges the chooser's result by equals: first it appends targets that are not in the
        // list, then it removes list items that are not in targets, so the existing order is kept.
        // The j-- stops the removal loop from skipping the item that shifts into the freed index.
        // For example, [A,B,C] with targets [A,C,D] becomes [A,B,C,D] and then [A,C,D].
        if (requestCode == 100 && resultCode == RESULT_OK) { //添加的列表的回调

            if (data == null) {
                return;
            }

            ArrayList<Currency> targets = (ArrayList<Currency>) data.getSerializableExtra("currencies");
            // The user's new list replaces a stored list that failed to load.
            loadFailed = false;
            if (targets != null && !targets.isEmpty()) {
                for (int i = 0; i < targets.size(); i++) {
                    Currency target = targets.get(i);
                    if (!currencies.contains(target)) {
                        currencies.add(target);
                    }
                }

                for (int j = 0; j < currencies.size(); j++) {
                    Currency currency = currencies.get(j);
                    if (!targets.contains(currency)) {
                        if (currency.equals(baseCurrency)) {
                            baseCurrency = null;
                        }
                        currencies.remove(currency);
                        j--;
                    }
                }
            } else {
                // An empty result clears the list and the base, and initBaseCurrency then does
                // nothing.
                currencies.clear();
                baseCurrency = null;
            }

            initBaseCurrency();
            adapter.notifyDataSetChanged();
        } else if (requestCode == 200 && resultCode == RESULT_OK) { //计算器的回调
            if (data == null) {
                return;
            }

            // A missing extra counts as 0, and a negative amount is stored as its magnitude.
            double amount = data.getDoubleExtra("value", 0.0);
            amount = Math.abs(amount);
            if (currencies != null && !currencies.isEmpty()) {
                // The tapped row was made the base before the calculator opened, so the amount
                // applies to that currency.
                setBaseAmount(baseCurrency, amount);
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.currency_converter);

        loadConverters();

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }

        // Saved on every exit so list order and membership survive a restart; write errors are
        // only logged. A stored list that failed to load is left untouched.
        if (!loadFailed) {
            try {
                saveConverters();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ConverterViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView value;
        public View item;
        public View root;

        public ConverterViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.icon_iv);
            this.name = (TextView) itemView.findViewById(R.id.name_tv);
            this.value = (TextView) itemView.findViewById(R.id.value_tv);
            this.item = itemView.findViewById(R.id.item_ll);
            this.root = itemView.findViewById(R.id.root_ll);
        }
    }

    private class ConverterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return currencies.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(CurrencyConverterActivity.this).inflate(
                    R.layout.currency_converter_list_item, parent, false);
            return new ConverterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ConverterViewHolder viewHolder = (ConverterViewHolder) holder;
            final Currency currency = currencies.get(position);

            viewHolder.icon.setImageResource(currency.icon);
            viewHolder.name.setText(currency.getLocalName(getApplicationContext()));
            // A negative value means the base rate was unusable and is shown as "--".
            viewHolder.value.setText(currency.value < 0 ?
                    "--" :
                    currency.symbol + " " + FormatUtils.formatDecimalPadded(currency.value, 2, 10));
            viewHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped currency becomes the base before the calculator opens. The row's
                    // highlight is redrawn, and the current value is passed with grouping commas
                    // stripped so Double.valueOf can parse it.
                    setBaseCurrency(currency);

                    adapter.notifyDataSetChanged();
                    ActivityNavigator.openCalculatorForCurrency(CurrencyConverterActivity.this, 200,
                            Double.valueOf(FormatUtils.formatNumberTrimmed(false, currency.value, 2, 10).replaceAll(",", ""))
                            , currency, false);
                }
            });

            // The selected row, which is the base, gets the selected background and a sky-blue
            // value.
            if (currency.selected) {
                viewHolder.item.setBackgroundColor(getResources().getColor(R.color.skin_content_background_selected));
                viewHolder.value.setTextColor(getResources().getColor(R.color.sky_blue));
            } else {
                viewHolder.item.setBackgroundResource(R.drawable.skin_content_background_transparent_selector);
                viewHolder.value.setTextColor(getResources().getColor(R.color.skin_content_foreground));
            }
        }
    }

    private class DragSwipeCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Only one view type is used, so this check never blocks a move. The swap changes the
            // backing list itself, so the new order is what onDestroy saves.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            Collections.swap(currencies, fromPosition, toPosition);
            adapter.notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // A swipe in either direction only asks for confirmation; the dialog decides whether
            // the currency is removed.
            confirmDelete(currencies.get(viewHolder.getAdapterPosition()), viewHolder.getAdapterPosition());
        }
    }
}
