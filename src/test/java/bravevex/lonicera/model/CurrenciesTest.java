/*
 * Checks the currency table read from the app's bundled asset: one currency's symbol, names and
 * icon, the symbols that tell dollars apart, lookup by a list of codes, and the order of the full
 * list under a Canadian English locale. A small helper turns currency lists into their codes, so
 * whole orders can be compared in one assertion.
 */
package bravevex.lonicera.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CurrenciesTest {

    /**
     * Collects each currency's code in list order, so assertions compare sequences of strings
     * rather than objects.
     */
    private static List<String> codes(List<Currency> currencies) {
        List<String> codes = new ArrayList<>();
        for (Currency currency : currencies) {
            codes.add(currency.code);
        }
        return codes;
    }

    @Test
    public void currenciesLoadFromTheAssetWithSymbolNamesAndIcon() {
        Context context = RuntimeEnvironment.getApplication();
        Currency yuan = Currencies.getCurrency(context, "CNY");
        assertEquals("¥", yuan.symbol);
        assertEquals("人民币", yuan.chineseName);
        assertEquals("Chinese Yuan", yuan.englishName);
        assertNotEquals(0, yuan.icon);
        // Dollars other than the US dollar are told apart by the code's first letter.
        assertEquals("$", Currencies.getCurrency(context, "USD").symbol);
        assertEquals("A$", Currencies.getCurrency(context, "AUD").symbol);
        // The unknown code "XYZ" yields no entry and no failure, and the requested order EUR then
        // JPY is kept.
        assertEquals(Arrays.asList("EUR", "JPY"),
                codes(Currencies.getCurrenciesByCodes(context, Arrays.asList("EUR", "XYZ", "JPY"))));
    }

    @Test
    @Config(qualifiers = "en-rCA")
    public void localCurrencyLeadsThePopularOnesAndTheRestFollowByCode() {
        // With the en-rCA qualifier the local currency CAD leads the nine fixed popular ones.
        List<String> all = codes(Currencies.getAllCurrencies(RuntimeEnvironment.getApplication()));
        assertEquals(Arrays.asList("CAD", "USD", "EUR", "GBP", "CNY", "JPY", "AUD", "SEK", "HKD", "SGD"), all.subList(0, 10));
        // Everything from index 10 on must already be in code order: copying and sorting it must
        // give the same list.
        List<String> rest = all.subList(10, all.size());
        List<String> sorted = new ArrayList<>(rest);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, rest);
        // The reordered list must hold as many entries as the asset does.
        assertEquals(Currencies.loadFromAssets(RuntimeEnvironment.getApplication()).size(), all.size());
    }
}
