/*
 * Applies the same placeholder-bar treatment on Lollipop and later. Each method clears status
 * translucency, lets the window draw system bar backgrounds, makes the system bar transparent and
 * lays the content out beneath it. It then inserts a placeholder colored with either the content's
 * solid background or the given color, adds the top margin and attaches the keyboard listener.
 */
package bravevex.lonicera.widget.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class StatusBarLollipop {

    public static void setTranslucent(final Activity activity) {
        Window window = activity.getWindow();
        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // FLAG_TRANSLUCENT_STATUS cleared. The bar is made transparent so the placeholder view
        // shows through it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // This replaces every system UI visibility flag on the decor view with LAYOUT_FULLSCREEN
        // alone.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        ViewGroup contentView = (ViewGroup) window.findViewById(android.R.id.content);

        View mContentView = contentView.getChildAt(0);
        if (mContentView == null) {
            return;
        }

        int statusBarHeight = StatusBarHelper.getStatusBarHeight(activity);
        int backgroundColor = 0;
        if (mContentView.getBackground() instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) mContentView.getBackground()).getColor();
        }

        StatusBarHelper.removeFakeStatusBarView(contentView);
        StatusBarHelper.addFakeStatusBarView(contentView, backgroundColor, statusBarHeight);
        StatusBarHelper.addStatusBarMargin(mContentView, statusBarHeight);
        StatusBarHelper.addKeyboardListener(window.getDecorView());
    }

    static void setColor(final Activity activity, int statusBarColor) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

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
