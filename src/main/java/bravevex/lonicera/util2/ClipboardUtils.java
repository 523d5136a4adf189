/*
 * Copies text to the system clipboard. On Honeycomb and later it goes through the content
 * clipboard manager, and on older devices through the text one. Both managers are fetched lazily
 * and cached in static fields, so every call after the first reuses the instance obtained from the
 * first context passed in.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

/**
 * 剪贴板工具类
 */
public class ClipboardUtils {
    private static android.content.ClipboardManager clipboard;
    private static ClipboardManager legacyClipboard;

    /**
     * Looks up only the manager that matches the running SDK, and only while its cached field is
     * still null.
     */
    private static void ensureClipboard(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (clipboard == null) {
                clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            }
        } else {
            if (legacyClipboard == null) {
                legacyClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            }
        }
    }

    /**
     * ensureClipboard must run first, because the matching static field is null until it has been
     * filled once.
     */
    public static void copyText(Context context, CharSequence text) {
        ensureClipboard(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            clipboard.setText(text);
        } else {
            legacyClipboard.setText(text);
        }
    }

}
