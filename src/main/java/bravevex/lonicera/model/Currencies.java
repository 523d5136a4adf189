/*
 * Supplies currency lists built from the bundled currency.json asset, plus a copy of that list
 * kept under the same name in the app's files directory. getCurrency and getCurrenciesByCodes
 * share a static list and code map. Both are built lazily from the asset on first use, and each is
 * rebuilt whenever it is empty. getAllCurrencies and getSortedCurrencies read the asset again on
 * every call, and each adds the locale's currency to the codes it picks out first. saveCurrencies
 * and readCachedCurrencies write and read the files-directory copy in the same JSON layout.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.util2.FileUtils2;
import bravevex.lonicera.util2.LocaleUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 货币列表工具类
 */
public class Currencies {

    /**
     * Filled from the asset by ensureLoaded, never from the files-directory copy.
     */
    private static List<Currency> cachedCurrencies;

    private static Map<String, Currency> currencyByCode;

    public static final String[] popularCodes = {"USD", "EUR", "GBP", "CNY", "JPY", "AUD", "CAD", "SEK", "HKD", "SGD"};

    public static final String[] defaultCodes = {"USD", "EUR", "GBP", "CNY", "JPY", "HKD"};

    public static ArrayList<Currency> getCurrenciesByCodes(Context context, List<String> codes) {
        // A null or empty code list gives null, not an empty list; codes with no matching currency
        // are skipped, and the rest keep the input order.
        if (codes == null || codes.isEmpty()) {
            return null;
        }

        ensureIndex(context);

        ArrayList<Currency> result = new ArrayList<>(codes.size());
        for (int i = 0; i < codes.size(); i++) {
            String code = codes.get(i);
            Currency currency = currencyByCode.get(code);
            if (currency != null) {
                result.add(currency);
            }
        }
        return result;
    }

    public static List<Currency> readCachedCurrencies(Context context) {
        List<Currency> result = null;
        // Returns null when the file is absent or cannot be read; a file that reads but fails to
        // parse gives an empty or partly filled list.
        File cacheFile = getCacheFile(context);
        if (cacheFile.exists()) {
            String content = null;
            try {
                content = FileUtils2.readText(cacheFile, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            }

            result = parseCurrencies(context, content);
        }

        return result;
    }

    /**
     * 获取 codes 及本地货币对应的货币，按资源文件中的顺序排列。
     */
    public static List<Currency> getSortedCurrencies(Context context, String[] codes) {
        List<Currency> currencies = loadFromAssets(context);
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
        // throw on the remove and add below.
        List<String> popularCodeList = new ArrayList<>(Arrays.asList(codes));

        // 如果有本地货币，则将本地货币移到常用货币列表的第一位
        String localCurrencyCode = LocaleUtils2.getLocaleCurrencyCode(context);
        boolean hasLocalCurrency = !TextUtils.isEmpty(localCurrencyCode);
        if (hasLocalCurrency) {
            popularCodeList.remove(localCurrencyCode);
            popularCodeList.add(0, localCurrencyCode);
        }

        List<Currency> topCurrencies = new ArrayList<Currency>(popularCodeList.size());
        if (currencies != null && !currencies.isEmpty()) {
            // 按照 currencies 的顺序把出现在 popularCodeList 中的货币加入到 topCurrencies 中
            int foundCurrencyNum = 0;
            // The result follows the asset order, not the popularCodeList order. Codes
            // {"USD","EUR"} with locale currency JPY yield those three in whatever order the asset
            // lists them, and the loop stops once all three are found.
            for (int i = 0; i < currencies.size() && foundCurrencyNum < popularCodeList.size(); i++) {
                Currency currency = currencies.get(i);
                if (popularCodeList.contains(currency.code)) {
                    foundCurrencyNum++;
                    topCurrencies.add(currency);
                }
            }
        }
        return topCurrencies;
    }

    /**
     * 获取指定货币码的货币实体
     *
     * @param code 货币码
     */
    public static Currency getCurrency(Context context, String code) {
        ensureIndex(context);
        return currencyByCode.get(code);
    }

    /**
     * get complete currency list from assets
     */
    public static List<Currency> loadFromAssets(Context context) {
        String currencyText = null;
        try {
            // If the asset cannot be read, currencyText stays null and parseCurrencies catches the
            // resulting failure, yielding an empty list.
            currencyText = FileUtils2.readText(context.getAssets().open("currency.json"), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        List<Currency> currencies = parseCurrencies(context, currencyText);
        return currencies;
    }

    private static List<Currency> parseCurrencies(Context context, String currencyText) {
        List<Currency> currencies = new ArrayList<Currency>();
        try {
            JSONArray list = null;
            JSONObject jsonBody = new JSONObject(currencyText);
            list = jsonBody.getJSONArray("data");

            for (int i = 0; i < list.length(); i++) {
                JSONObject object = list.getJSONObject(i);
                Currency currency = new Currency();
                currency.code = object.getString("c");
                currency.symbol = object.getString("s");
                // Any non-USD currency whose symbol is "$" gets the first letter of its code in
                // front: AUD becomes "A$" and HKD becomes "H$".
                if (!"USD".equalsIgnoreCase(currency.code) && "$".equalsIgnoreCase(currency.symbol)) {
                    currency.symbol = currency.code.substring(0, 1) + "$";
                }
                currency.chineseName = object.getString("cn");
                currency.englishName = object.getString("n");
                String iconResName = "ic_currency_"
                        + currency.code.toLowerCase();
                // Icons are looked up by name, such as ic_currency_eur for EUR; getIdentifier
                // returns 0 when no such drawable exists.
                int resid = context.getResources().getIdentifier(iconResName, "drawable", "bravevex.lonicera");
                currency.icon = resid;
                currencies.add(currency);
            }
        } catch (Exception e) {
            // An error stops parsing at that entry, but the currencies already added are still
            // returned.
            e.printStackTrace();
        }
        return currencies;
    }


    public static void saveCurrencies(Context context, List<Currency> updatedCurrencies) {
        try {
            if (updatedCurrencies != null && !updatedCurrencies.isEmpty()) {
                JSONObject all = new JSONObject();

                JSONArray data = new JSONArray();

                all.put("data", data);

                for (int i = 0; i < updatedCurrencies.size(); i++) {
                    JSONObject currency = new JSONObject();
                    Currency curr = updatedCurrencies.get(i);
                    // Writes the same c, s, n and cn keys that parseCurrencies reads; icon is left
                    // out because parsing derives it again. Symbols are saved as already
                    // rewritten, such as "A$".
                    currency.put("c", curr.code);
                    currency.put("s", curr.symbol);
                    currency.put("n", curr.englishName);
                    currency.put("cn", curr.chineseName);
                    data.put(currency);
                }

                FileUtils2.writeText(getCacheFile(context), all.toString(), "utf-8");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the asset's file name but lives in the app's private files directory.
     */
    public static File getCacheFile(Context context) {
        return new File(context.getFilesDir(), "currency.json");
    }

    public static boolean hasCache(Context context) {
        File file = getCacheFile(context);
        return file != null && file.exists();
    }

    public static void deleteCache(Context context) {
        File cacheFile = getCacheFile(context);
        cacheFile.delete();
    }

    public static List<Currency> getAllCurrencies(Context context) {
        List<Currency> result = new ArrayList<Currency>();

        // get popular currencies
        List<String> popularCodeList = new ArrayList<>(Arrays.asList(popularCodes));
        // 如果有本地货币，则将本地货币移到常用货币列表的第一位
        String localCurrencyCode = LocaleUtils2.getLocaleCurrencyCode(context);
        boolean hasLocalCurrency = !TextUtils.isEmpty(localCurrencyCode);
        if (hasLocalCurrency) {
            popularCodeList.remove(localCurrencyCode);
            popularCodeList.add(0, localCurrencyCode);
        }

        List<Currency> topCurrencies = new ArrayList<Currency>(popularCodeList.size());

        // get rest currencies
        List<Currency> currencies = loadFromAssets(context);
        // When the asset list is empty or fails to load, this block is skipped and an empty list
        // is returned.
        if (currencies != null && !currencies.isEmpty()) {
            // 第一阶段：遍历所有currencies，将存在于popularCodeList的货币移到topCurrencies中
            int foundCurrencyNum = 0;
            // Matched currencies are removed from currencies, and i-- revisits the same index,
            // which now holds the next element.
            for (int i = 0; i < currencies.size() && foundCurrencyNum < popularCodeList.size(); i++) {
                Currency currency = currencies.get(i);
                if (popularCodeList.contains(currency.code)) {
                    foundCurrencyNum++;
                    topCurrencies.add(currency);
                    currencies.remove(i);
                    i--;
                }
            }

            // 第二阶段：按照popularCodeList的顺序对topCurrencies排序
            for (int i = 0; i < topCurrencies.size(); i++) {
                Currency currency = topCurrencies.get(i);
                if (popularCodeList.contains(currency.code)) {
                    int index = popularCodeList.indexOf(currency.code);
                    // Swaps each currency to its position in popularCodeList, then checks the
                    // currency swapped into slot i again. Indexes past the found count are
                    // skipped, because those codes are missing from the asset list.
                    if (index < topCurrencies.size() && index != i) {
                        Collections.<Currency>swap(topCurrencies, i, index);
                        i--;
                    }
                }
            }

            // 第三阶段：其余货币按currency.code的升序排列
            Collections.sort(currencies, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByCode((Currency) lhs, (Currency) rhs);
                }

                public int compareByCode(Currency src, Currency dst) {
                    // Uses String.compareTo, so currencies are ordered by character value, with
                    // "AUD" before "CAD".
                    return src.code.compareTo(dst.code);
                }

            });

            result.addAll(topCurrencies);
            result.addAll(currencies);
        }


        return result;
    }


    private static void ensureLoaded(Context context) {
        // An empty list counts as unloaded, so a failed asset read is tried again on the next
        // call.
        if (cachedCurrencies == null || cachedCurrencies.isEmpty()) {
            cachedCurrencies = loadFromAssets(context);
        }
    }

    private static void ensureIndex(Context context) {
        ensureLoaded(context);

        if (currencyByCode == null || currencyByCode.isEmpty()) {
            currencyByCode = new HashMap<String, Currency>(cachedCurrencies.size());
            for (int i = 0; i < cachedCurrencies.size(); i++) {
                Currency currency = cachedCurrencies.get(i);
                // Keyed by code; if the asset lists a code twice, the later entry wins.
                currencyByCode.put(currency.code, currency);
            }
        }
    }
}
