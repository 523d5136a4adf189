/*
 * Checks FormatUtils' amount text in the US locale: thousands grouping, a fixed count of decimals,
 * the sign before the unit, a plus sign on request and a fallback unit when none is given. It also
 * checks that no unit appears when AppSettings turns the symbol off.
 */
package bravevex.lonicera.util2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.personalized.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    @Test
    public void amountsGetGroupingFixedDecimalsAndTheUnitAfterTheSign() {
        Locale.setDefault(Locale.US);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("-$1,234.50", FormatUtils.formatCurrency(context, -1234.5, 2, "$"));
        assertEquals("+$12.00", FormatUtils.formatSignedCurrency(context, 12, 2, "$", true, true));
        assertEquals("¥3", FormatUtils.formatCurrency(context, 3, 0, null));

        AppSettings.getInstance(context).setDisplayCurrencySymbol(false);
        assertEquals("-1,234.50", FormatUtils.formatCurrency(context, -1234.5, 2, "$"));
        // Switched back so that code which reads this setting later sees symbols shown again.
        AppSettings.getInstance(context).setDisplayCurrencySymbol(true);
    }
}
