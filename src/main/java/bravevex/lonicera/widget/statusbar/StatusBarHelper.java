/*
 * Holds the shared steps for drawing content under the status bar. These are: reading the system
 * status bar height, inserting and removing a colored placeholder view of that height at the top
 * of a content frame, and pushing the real content down with a top margin. A listener also watches
 * the decor view's layouts and pads its bottom while the soft keyboard is open. Tags mark both the
 * placeholder and any view already given a margin, so each can be recognised again.
 */
package bravevex.lonicera.widget.statusbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class StatusBarHelper {

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. If no such resource exists,
        // the height is 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelOffset(resourceId);
        }
        return result;
    }

    public static View addFakeStatusBarView(ViewGroup contentView, int statusBarColor, int statusBarHeight) {
        View statusBarView = new View(contentView.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        lp.gravity = Gravity.TOP;
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(statusBarColor);
        statusBarView.setTag("fakeStatusBarView");
        // Index 0 places the bar beneath every other child in drawing order, and the tag lets
        // removeFakeStatusBarView find it later.
        contentView.addView(statusBarView, 0);
        return statusBarView;
    }

    public static void addKeyboardListener(View decorView) {
        ViewTreeObserver observer = decorView.getViewTreeObserver();
        KeyboardListener keyboardListener = new KeyboardListener(decorView);
        observer.addOnGlobalLayoutListener(keyboardListener);
    }

    private static class KeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final View view;
        private final int screenHeight;
        private final int keyboardThreshold;//键盘收起，展开的阈值
        private Rect visibleFrame = new Rect();
        private boolean keyboardShown = false;
        private int keyboardHeight = -1;

        private KeyboardListener(View decorView) {
            this.view = decorView;
            screenHeight = view.getContext().getResources().getDisplayMetrics().heightPixels;
            keyboardThreshold = screenHeight / 4;
        }

        /**
         * A Handler built without a Looper argument binds to the constructing thread's Looper, so
         * this listener must be created on a thread that has one.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    updatePadding();
                }
            }
        };

        private void updatePadding() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // isAttachedToWindow exists only from KitKat on, so older devices skip this check.
                if (!view.isAttachedToWindow()) {
                    return;
                }
            }

            visibleFrame.setEmpty();
            view.getWindowVisibleDisplayFrame(visibleFrame);
            if (visibleFrame.isEmpty()) {//可见区域为空时不处理
                return;
            }

            // Example: with screenHeight 1920 the threshold is 480. A visible frame ending at 1100
            // gives 820, which counts as open, and the bottom padding grows by 820 unless it is
            // already at least 820.
            int keyboardHeightTemp = screenHeight - visibleFrame.bottom;
            if (keyboardHeightTemp >= keyboardThreshold) {//键盘是展开的
                if (keyboardShown) {
                    return;
                } else {
                    if (view.getPaddingBottom() >= keyboardHeightTemp) {
                        return;
                    } else {
                        keyboardShown = true;
                        keyboardHeight = keyboardHeightTemp;
                        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() + keyboardHeight);
                    }
                }
            } else {//键盘是收起的
                if (!keyboardShown) {
                    return;
                } else {
                    // Closing removes exactly the amount added on opening. If the padding has
                    // since dropped below that amount, nothing changes and keyboardShown stays
                    // true.
                    if (view.getPaddingBottom() < keyboardHeight) {
                        return;
                    }
                    keyboardShown = false;
                    if (keyboardHeight != -1) {
                        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() - keyboardHeight);
                    }
                    keyboardHeight = -1;
                }
            }
        }

        @Override
        public void onGlobalLayout() {
            // Bursts of layout passes collapse into one update: any pending message is dropped
            // first. The check then runs at once while the keyboard is marked open, and after 200
            // ms otherwise.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, keyboardShown ? 0 : 200);
        }
    }

    public static void addStatusBarMargin(View contentView, int statusBarHeight) {
        if (contentView == null) {
            return;
        }

        // The tag limits the margin to one addition per view, and it also replaces any tag the
        // view held.
        if ("marginAdded".equals(contentView.getTag())) {
            return;
        }

        ViewGroup.MarginLayoutParams lp = null;
        // Only FrameLayout and DrawerLayout params are adjusted; for any other params type the
        // view is left unchanged and untagged.
        if (contentView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            lp.topMargin += statusBarHeight;
        } else if (contentView.getLayoutParams() instanceof DrawerLayout.LayoutParams) {
            lp = (DrawerLayout.LayoutParams) contentView.getLayoutParams();
            lp.topMargin += statusBarHeight;
        } else {
            return;
        }
        contentView.setLayoutParams(lp);
        contentView.setTag("marginAdded");
    }

    public static void removeFakeStatusBarView(ViewGroup contentView) {
        View statusBarView = contentView.findViewWithTag("fakeStatusBarView");
        if (statusBarView != null) {
            contentView.removeView(statusBarView);
        }
    }

    public static boolean isTranslucent(Activity activity) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Returns true only when the window's flags include FLAG_FULLSCREEN.
        return (attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

}
