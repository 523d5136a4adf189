/*
 * Robolectric tests for the exchange-rate list, the currency converter and the currency chooser,
 * run under ServerTest so a server answers the rate refresh. Each test opens its screen through
 * BookFixture with USD as the base currency, drives it by taps, and reads list columns back
 * through column. Robolectric only records the activities a screen starts, so each result is
 * handed back with receiveResult. The chooser is built separately from the captured request
 * intent.
 */
package bravevex.lonicera.activity.currency;

import static bravevex.lonicera.activity.BookFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.Ui;
import bravevex.lonicera.activity.BookFixture;
import bravevex.lonicera.activity.setting.OptionActivity;
import bravevex.lonicera.api.ServerAddress;

/**
 * The very tall screen qualifier lets the RecyclerView lay out many rows at once, which column
 * relies on because it reads only attached child views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CurrencyJobsTest extends ServerTest {

    /**
     * Built fresh before each test, so account settings from one test do not leak into the next.
     */
    private BookFixture book;

    @Before
    public void setUp() throws Exception {
        book = new BookFixture();
        // With USD as base, the USD row comes first at 1.0000 and every other rate is per one
        // dollar, which the expected strings below depend on.
        book.app.getAccount().setExchangeBaseCurrency("USD");
        // A null list clears any saved common-currency choice before the test.
        book.app.getAccount().setCommonCurrencyCodes(null);
    }

    /** The texts of the rows' views with this id, top to bottom. */
    private static List<String> column(Activity activity, int listId, int id) {
        RecyclerView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // getChildCount counts only rows currently laid out, not the adapter's full size, so rows
        // off screen are missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    // Refresh loads the server's rates (EUR 0.93; the bundled table says 0.92), a tapped row becomes the
    // base on top; with the server gone the refresh says so and the rates stay.
    @Test
    public void ratesRefreshFromTheServerAndATappedCurrencyBecomesTheBase() throws Exception {
        ExchangeRateActivity rates = book.open(ExchangeRateActivity.class, new Intent());
        // Row 1 is EUR, just under the USD base row, still showing the bundled 0.92 because no
        // refresh has run yet.
        assertEquals("0.9200", column(rates, R.id.currency_lv, R.id.rate_tv).get(1));
        tap(rates, R.drawable.ic_cached_black_24dp);
        // The refresh runs in the background; waiting for its toast and then idling the main
        // looper lets the list rebind before it is read.
        Ui.waitForToast("Exchange rates updated");
        BookFixture.idle();
        assertEquals(Arrays.asList("1.0000", "0.9300", "0.8000"),
                column(rates, R.id.currency_lv, R.id.rate_tv).subList(0, 3));

        tap(rates, "Euro");
        assertEquals("Euro is now the base currency", ShadowToast.getTextOfLatestToast());
        assertEquals("EUR", book.app.getAccount().getExchangeBaseCurrency());
        // The tapped currency moves to the top and the former base drops to second place.
        assertEquals(Arrays.asList("EUR", "USD", "GBP"), column(rates, R.id.currency_lv, R.id.symbol_tv).subList(0, 3));
        // Rebased on EUR, USD is 1 / 0.93 = 1.07527…, shown at four places as 1.0753.
        assertEquals(Arrays.asList("1.0000", "1.0753"), column(rates, R.id.currency_lv, R.id.rate_tv).subList(0, 2));

        // The current address is saved so the finally block can put it back.
        String server = System.getProperty(ServerAddress.PROPERTY);
        // Nothing listens on port 1 of the loopback address, so the next refresh fails to connect.
        System.setProperty(ServerAddress.PROPERTY, "127.0.0.1:1");
        try {
            // Without this pause the second tap could fall inside the gap and be dropped, and the
            // failure toast would never come.
            Thread.sleep(300); // the refresh button takes one tap in 500 ms
            tap(rates, R.drawable.ic_cached_black_24dp);
            Ui.waitForToast("Connection failed, please check the network");
        } finally {
            // Restored even when the wait fails, so later tests in the same JVM still reach the
            // server.
            System.setProperty(ServerAddress.PROPERTY, server);
        }
        // The failed refresh leaves the EUR-based rate from the earlier rebase untouched.
        assertEquals("1.0753", column(rates, R.id.currency_lv, R.id.rate_tv).get(1));
    }

    // 100 of the first currency converts into the others; a tapped row opens the calculator and its
    // amount becomes the base; the chooser adds and drops rows but keeps at least two.
    @Test
    public void amountsConvertFromTheTappedCurrency() {
        CurrencyConverterActivity converter = book.open(CurrencyConverterActivity.class, new Intent());
        // 100 USD at the bundled rates gives 100 × 0.92 = 92.00 EUR and 100 × 0.79 = 79.00 GBP.
        assertEquals(Arrays.asList("$ 100.00", "€ 92.00", "£ 79.00"),
                column(converter, R.id.currency_lv, R.id.value_tv).subList(0, 3));

        tap(converter, "Euro");
        ShadowActivity.IntentForResult calculator = shadowOf(converter).getNextStartedActivityForResult();
        // The calculator is handed the tapped row's current value, 92 EUR.
        assertEquals(92.0, calculator.intent.getDoubleExtra("value", 0), 0.001);
        // The calculator answers −46, yet the rows below show positive values, so the sign does
        // not carry into the conversion.
        shadowOf(converter).receiveResult(calculator.intent, Activity.RESULT_OK, new Intent().putExtra("value", -46.0));
        BookFixture.idle();
        // 46 EUR / 0.92 = 50 USD, and 50 × 0.79 = 39.50 GBP.
        assertEquals(Arrays.asList("$ 50.00", "€ 46.00", "£ 39.50"),
                column(converter, R.id.currency_lv, R.id.value_tv).subList(0, 3));

        tap(converter, R.drawable.ic_add_black_24dp);
        ShadowActivity.IntentForResult request = shadowOf(converter).getNextStartedActivityForResult();
        // The chooser gets a copy of the converter's request intent, as it would if the activity
        // had really started.
        CurrencyChooserActivity chooser = book.open(CurrencyChooserActivity.class, new Intent(request.intent));
        // The first four taps deselect those currencies; the last, on Euro, would leave too few
        // selected and is refused.
        for (String name : new String[]{"British Pound", "Chinese Yuan", "Japanese Yen", "Hong Kong Dollar", "Euro"}) {
            tap(chooser, name);
        }
        // Euro stays selected after the refusal, as the final row list confirms.
        assertEquals("Currencies to select: at least 2", ShadowToast.getTextOfLatestToast());
        tap(chooser, "Canadian Dollar");
        tap(chooser, R.drawable.ic_done_white_24dp);
        // The chooser's result intent is forwarded by hand, so the converter rebuilds its rows
        // from it.
        shadowOf(converter).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        BookFixture.idle();
        // The whole name column is compared, not a prefix, so exactly three rows remain.
        assertEquals(Arrays.asList("US Dollar", "Euro", "Canadian Dollar"), column(converter, R.id.currency_lv, R.id.name_tv));
    }

    // Options > Common currencies opens the chooser with the book's currency fixed (it cannot be
    // dropped); the answer becomes the common currencies.
    @Test
    public void commonCurrenciesAreChosenWithTheBookCurrencyKept() {
        OptionActivity options = book.open(OptionActivity.class, new Intent());
        tap(options, "Common currencies");
        ShadowActivity.IntentForResult request = shadowOf(options).getNextStartedActivityForResult();
        // Built from the options screen's request intent, which carries the book currency that
        // must stay selected.
        CurrencyChooserActivity chooser = book.open(CurrencyChooserActivity.class, new Intent(request.intent));

        tap(chooser, "US Dollar");
        // USD, the book's currency, stays selected after this tap.
        assertEquals("US Dollar is required and cannot be deselected", ShadowToast.getTextOfLatestToast());
        // These taps deselect every other preselected currency, leaving USD alone before Canadian
        // Dollar is added.
        for (String name : new String[]{"Euro", "British Pound", "Chinese Yuan", "Japanese Yen", "Hong Kong Dollar"}) {
            tap(chooser, name);
        }
        tap(chooser, "Canadian Dollar");
        tap(chooser, R.drawable.ic_done_white_24dp);
        // Done finishes the chooser, which sets its result code and intent for the options screen.
        assertTrue(chooser.isFinishing());

        // Both the chooser's code and its intent are forwarded, so the options screen applies the
        // answer as from a real result.
        shadowOf(options).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The saved list keeps the book currency first, followed by the one added.
        assertEquals(Arrays.asList("USD", "CAD"), book.app.getAccount().getCommonCurrencyCodes("USD"));
    }
}
