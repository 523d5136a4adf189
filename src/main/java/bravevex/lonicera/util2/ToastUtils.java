/*
 * Shows toasts: the string-resource form always uses a short, centered toast, while the other
 * forms pass yOffsetType straight to setGravity as the gravity, along with x and y offsets.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, int stringId) {
        Toast toast = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToast(Context context, String text,
                                 int yOffsetType, int xOffset, int yOffset) {
        // Defaults the duration to Toast.LENGTH_SHORT.
        showToast(context, text, Toast.LENGTH_SHORT, yOffsetType, xOffset, yOffset);
    }

    public static void showToast(Context context, String text, int toastLength,
                                 int yOffsetType, int xOffset, int yOffset) {
        Toast toast = Toast.makeText(context, text, toastLength);
        toast.setGravity(yOffsetType, xOffset, yOffset);
        toast.show();
    }

}
