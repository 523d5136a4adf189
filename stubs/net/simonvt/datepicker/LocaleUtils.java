// Replacement for the simonvt pickers' locale helper, written from the app's calls.
package net.simonvt.datepicker;

import android.content.Context;

import java.util.Locale;

public class LocaleUtils {

    /** The locale of the context's resources. */
    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }
}
