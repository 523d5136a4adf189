/*
 * Holds rates relative to a base currency, parsed from JSON with a `base` code and a `quotes`
 * object. Each quote key is the base code followed by the target code. Loading prefers a cache
 * file in the app's files directory and otherwise falls back to a bundled asset. `fetchLatest`
 * requests fresh quotes in the background and rewrites that cache. `convert` derives cross rates
 * from two base rates, and `applyRates` writes them into Currency objects. Reading and writing the
 * cache both lock the class object.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.network.Callback;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.request.exchange.ExchangeRateRequest;
import bravevex.lonicera.util2.FileUtils2;
import bravevex.lonicera.util2.KeyboardUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 汇率
 */
public class ExchangeRates {
    public String base;
    public Map<String, Double> rates = new HashMap<>();

    /**
     * Parse errors are printed and swallowed, which can leave `base` null and the map partly
     * filled. A key such as "USDCNY" loses its first three characters and is stored as "CNY".
     */
    public ExchangeRates(String json) {
        try {
            JSONObject json2 = new JSONObject(json);
            this.base = json2.getString("base");

            JSONObject quotes = json2.getJSONObject("quotes");
            Iterator<String> it = quotes.keys();
            while (it.hasNext()) {
                String base2to = it.next();
                String currencyCode = base2to.substring(3);
                double rate = quotes.getDouble(base2to);
                rates.put(currencyCode, rate);
            }

            // The base gets a rate of 1 when it is missing, so conversions from and to the base
            // always find an entry.
            if (!rates.containsKey(base)) {
                rates.put(base, 1d);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A cache that is missing, unreadable or without a usable base yields null, and the asset is
     * read instead.
     */
    public static ExchangeRates load(Context context) throws IOException {
        ExchangeRates rates = loadCached(context);
        if (rates != null) {
            return rates;
        }

        return loadFromAssets(context);
    }

    public static ExchangeRates loadFromStream(InputStream stream) throws IOException {
        return new ExchangeRates(FileUtils2.readText(stream, "utf-8"));
    }

    public static void applyRates(List<bravevex.lonicera.model.Currency> currencies,
                                  ExchangeRates exchangeRates, String baseCurrencyCode) {
        if (currencies == null ||
                currencies.isEmpty() ||
                exchangeRates == null) {
            return;
        }

        // An empty base code, or one with no rate, falls back to "USD".
        if (TextUtils.isEmpty(baseCurrencyCode) ||
                !exchangeRates.rates.containsKey(baseCurrencyCode)) {
            baseCurrencyCode = "USD";
        }

        for (int i = 0; i < currencies.size(); i++) {
            bravevex.lonicera.model.Currency c = currencies.get(i);
            // A currency whose code has no rate gets -1, the value `convert` uses for failure.
            c.rate = exchangeRates.convert(baseCurrencyCode, c.code);
        }
    }

    public static ExchangeRates loadFromFile(String path) throws IOException {
        return new ExchangeRates(FileUtils2.readText(new File(path), "utf-8"));
    }

    public static File cacheFile(Context context) {
        return new File(context.getFilesDir(), "ExchangeRate.json");
    }

    public static ExchangeRates fromJson(String json) {
        return new ExchangeRates(json);
    }

    public static void fetchLatest(final Context context) {
        ExchangeRateRequest request = new ExchangeRateRequest(context);
        request.setCallback(new Callback<List<RateQuote>>() {
            @Override
            public void onResponse(int code, List<RateQuote> result, Exception error) {
                // Responses are dropped when the context is no longer valid, on error, on a
                // non-200 code or on an empty result; the cache is then left unchanged.
                if (!KeyboardUtils.isContextValid(context)) {
                    return;
                }
                if (error != null) {
                    return;
                }
                if (code != 200) {
                    return;
                }
                if (result == null || result.isEmpty()) {
                    return;
                }

                try {
                    JSONObject exchangeRateJson = new JSONObject();
                    JSONObject quotesJson = new JSONObject();
                    for (int i = 0; i < result.size(); i++) {
                        RateQuote rateQuote = result.get(i);
                        // Builds keys in the same base-plus-target form the constructor splits.
                        quotesJson.put(rateQuote.base + rateQuote.quote, rateQuote.rate);
                    }
                    exchangeRateJson.put("timestamp", System.currentTimeMillis() / 1000);
                    // The base is taken from the first quote.
                    exchangeRateJson.put("base", result.get(0).base);
                    exchangeRateJson.put("quotes", quotesJson);

                    ExchangeRates latestRates = ExchangeRates.fromJson(exchangeRateJson.toString());
                    // Locks the same class monitor as the static synchronized `loadCached`, so a
                    // cache write and a cache read never overlap.
                    synchronized (ExchangeRates.class) {
                        latestRates.saveToFile(ExchangeRates.cacheFile(context).getAbsolutePath());
                    }
                    ((LoniceraApplication) context.getApplicationContext()).getSettings().setLastExchangeRateUpdateTime(System.currentTimeMillis());
                } catch (Exception e) {
                    // Any failure is printed together with the result, and the last update time is
                    // not recorded.
                    new Exception("result:" + result, e).printStackTrace();
                }
            }
        });
        Transport.enqueue(request);
    }

    private static synchronized ExchangeRates loadCached(Context context) {
        File cacheFile = ExchangeRates.cacheFile(context);
        if (!cacheFile.exists()) {
            return null;
        }

        try {
            ExchangeRates cached = ExchangeRates.loadFromFile(cacheFile.getAbsolutePath());
            if (cached.base != null && cached.rates.containsKey(cached.base)) {
                return cached;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static ExchangeRates loadFromAssets(Context context) throws IOException {
        return loadFromStream(context.getAssets().open("ExchangeRate.json"));
    }

    /**
     * Divides the target rate by the source rate. For example, with A at 2 and B at 8 relative to
     * the base, converting A to B gives 4. It returns -1 when either code is missing or its rate
     * is not positive.
     */
    public double convert(String from, String to) {
        Double fromRate = rates.get(from);
        if (fromRate == null || fromRate <= 0) {
            return -1;
        }

        Double toRate = rates.get(to);
        if (toRate == null || toRate <= 0) {
            return -1;
        }
        return toRate / fromRate;
    }

    /**
     * Writes every entry back under base-plus-code keys, including the base's own entry, with a
     * fresh timestamp. JSON errors are printed and nothing is written.
     */
    public void saveToFile(String path) throws IOException {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject quotesJsonObject = new JSONObject();
            for (Map.Entry<String, Double> entry : rates.entrySet()) {
                String k = entry.getKey();
                double r = entry.getValue();
                quotesJsonObject.put(base + k, r);
            }

            jsonObject.put("timestamp", System.currentTimeMillis() / 1000);
            jsonObject.put("base", this.base);
            jsonObject.put("quotes", quotesJsonObject);

            FileUtils2.writeText(new File(path), jsonObject.toString(), "utf-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return base + ":" + rates.toString();
    }

}
