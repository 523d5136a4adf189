/*
 * Applies the status bar treatment on KitKat by setting FLAG_TRANSLUCENT_STATUS and putting a
 * fresh placeholder bar in place of any earlier one. Both methods then push the first content
 * child down by the bar height and attach the keyboard listener to the decor view. setTranslucent
 * colors the placeholder with the content's own solid background, and setColor uses the given
 * color.
 */
package bravevex.lonicera.widget.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.KITKAT)
class StatusBarKitKat {

    public static void setTranslucent(final Activity activity) {

        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ViewGroup contentView = (ViewGroup) window.findViewById(android.R.id.content);

        // This is read before the placeholder is inserted at index 0; after that, index 0 would
        // hold the placeholder itself.
        View mContentView = contentView.getChildAt(0);
        if (mContentView == null) {
            return;
        }

        int statusBarHeight = StatusBarHelper.getStatusBarHeight(activity);

        // A background that is not a plain color leaves 0, which gives a fully transparent bar.
        int backgroundColor = 0;
        if (mContentView.getBackground() instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) mContentView.getBackground()).getColor();
        }

        StatusBarHelper.removeFakeStatusBarView(contentView);
        StatusBarHelper.addFakeStatusBarView(contentView, backgroundColor, statusBarHeight);

        StatusBarHelper.addStatusBarMargin(mContentView, statusBarHeight);
        StatusBarHelper.addKeyboardListener(window.getDecorView());
    }

    public static void setColor(final Activity activity, int statusBarColor) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ViewGroup contentView = (ViewGroup) window.findViewById(android.R.id.content);

        View mContentView = contentView.getChildAt(0);
        if (mContentView == null) {
            return;
        }

        int statusBarHeight = StatusBarHelper.getStatusBarHeight(activity);

        StatusBarHelper.removeFakeStatusBarView(contentView);
        StatusBarHelper.addFakeStatusBarView(contentView, statusBarColor, statusBarHeight);

        StatusBarHelper.addStatusBarMargin(mContentView, statusBarHeight);
        StatusBarHelper.addKeyboardListener(window.getDecorView());
    }

}
