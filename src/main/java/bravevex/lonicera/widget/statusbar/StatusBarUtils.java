/*
 * Chooses the status bar code by API level: Lollipop and later use StatusBarLollipop, KitKat uses
 * StatusBarKitKat, and older versions are left unchanged. Both methods skip windows that have
 * FLAG_FULLSCREEN set.
 */
package bravevex.lonicera.widget.statusbar;

import android.app.Activity;
import android.os.Build;

public class StatusBarUtils {

    public static void setTranslucent(final Activity activity) {
        if (StatusBarHelper.isTranslucent(activity)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarLollipop.setTranslucent(activity);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarKitKat.setTranslucent(activity);
        }
    }

    public static void setColor(final Activity activity, int color) {
        if (StatusBarHelper.isTranslucent(activity)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarLollipop.setColor(activity, color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarKitKat.setColor(activity, color);
        }
    }

}
