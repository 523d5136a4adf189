/*
 * An activity that adds a title bar and a popup menu to BaseActivity. Every setContentView
 * overload runs createBitmapCache after the super call. That method binds the titleView found in
 * the new layout and wires its back, more, add and refresh buttons, so each layout must contain
 * R.id.titleView. onCreate fills the popup with add-transaction, sync and search items, and the
 * add and search actions depend on whether the activity is a TransactionsActivity or an
 * AccountDetailActivity. The refresh start and finish overrides show and hide the title bar's
 * progress. Many setters dereference titleView without a check, so they may only be called after
 * setContentView.
 */
package bravevex.lonicera.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.event.EventBus;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.account.AccountDetailActivity;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.QrCodeShareTask;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.TitleView;

/**
 * 带有标题栏的Activity
 */
public class TitleActivity extends BaseActivity {
    /**
     * Null until a setContentView overload runs. Setters that lack a null check throw if they are
     * called earlier.
     */
    private TitleView titleView;
    /**
     * Created in onCreate with three default items and shown by the title bar's more button.
     */
    private PopupMenu titleMenu;

    /**
     * Set only while sharing is enabled, which lets setShareEnabled avoid adding the icon twice
     * and remove it later.
     */
    private ImageView shareAction;

    /**
     * Adds the title bar progress indicator on top of the base refresh start, through
     * registerCloseReceiver.
     */
    @Override
    public void onRefreshStart() {
        super.onRefreshStart();
        registerCloseReceiver();
    }

    /**
     * Hides the progress indicator again when the base refresh finishes.
     */
    @Override
    public void onRefreshFinish() {
        super.onRefreshFinish();
        hideTitleView();
    }

    /**
     * Binds the title bar from the current content view and replaces its listeners on each
     * setContentView. Back finishes the activity, add opens an empty calculator, and refresh calls
     * refreshData(false).
     */
    protected void createBitmapCache() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setOnMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As an example, with a 1080 px wide screen and dpToPx returning 16, the menu is
                // shown at x offset 0.45*1080-16 = 470 and y offset 16 minus the bar height. Its
                // width is then resized to 0.55*1080 = 594 px with wrapped height.
                int dropPadding = DensityUtils.dpToPx(getApplicationContext(), 8.0F);
                double screenWidth = getResources().getDisplayMetrics().widthPixels;
                titleMenu.show(getTitleView(),
                        (int) (0.45f * screenWidth - dropPadding),
                        -getTitleView().getHeight() + dropPadding);
                titleMenu.getPopupWindow().update((int) (screenWidth * 0.55f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        titleView.setOnAddClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always opens the calculator with 0.0 and no account. The menu's add item in
                // onCreate can pass an account instead.
                ActivityNavigator.openCalculatorWithValue(TitleActivity.this, 0.0, true);
            }
        });
        titleView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData(false);
            }
        });
    }

    /**
     * Safe to call before binding, because it does nothing while titleView is null.
     */
    public void updateTitleView() {
        if (titleView != null) {
            titleView.updateVisibility();
        }
    }

    /**
     * Returns the title bar's current text, or null before the bar is bound. getPageName uses this
     * value.
     */
    public String applyNavigationBarColor() {
        if (titleView != null) {
            return titleView.getTitleString();
        }
        return null;
    }

    /**
     * Shows the title bar progress and needs titleView to be bound already.
     */
    public void registerCloseReceiver() {
        titleView.showProgress();
    }

    public void hideTitleView() {
        titleView.hideProgress();
    }

    public int getTitleBackgroundColor() {
        return titleView.getTitleBackgroundColor();
    }

    public TitleView getTitleView() {
        return titleView;
    }

    /**
     * Removes every item, including the three defaults from onCreate, and does not hide a popup
     * that is already showing.
     */
    public void dismissTitleMenu() {
        titleMenu.clearItems();
    }

    /**
     * adds the view to the action item layout
     */
    public ImageView addActionButton(int priority, int defaultRes, int pressedRes,
                                     View.OnClickListener clickListener, String description) {
        // The returned icon can be kept and later passed to removeExpandAction.
        return titleView.addActionIcon(priority, defaultRes, pressedRes, clickListener, description);
    }

    /**
     * adds the view to the action item layout
     */
    public ImageView addActionButton(int priority, int defaultRes,
                                     View.OnClickListener clickListener, String description) {
        return titleView.addActionIcon(priority, defaultRes, clickListener, description);
    }

    public void setTitleClickListener(View.OnClickListener listener) {
        if (titleView != null) {
            titleView.setTitleOnClickListener(listener);
        }
    }

    /**
     * add the specified view to the action item layout
     */
    public void addExpandView(View view, View.OnClickListener listener, String description) {
        titleView.addActionView(view, listener, description);
    }

    /**
     * Uses the title text as the page name and falls back to BaseActivity's name when the text is
     * null or empty.
     */
    @Override
    public String getPageName() {
        String titleText = applyNavigationBarColor();
        if (!TextUtils.isEmpty(titleText)) {
            return titleText;
        } else {
            return super.getPageName();
        }
    }

    public void setAddClickListener(View.OnClickListener listener) {
        titleView.setOnAddClickListener(listener);
    }

    /**
     * Appends the item after any existing ones, so a subclass adding items after super.onCreate
     * places them below the three defaults.
     */
    public void addMenuItem(String text, View.OnClickListener listener) {
        titleMenu.addItem(text, listener);
    }

    public void setBackClickListener(View.OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnBackClickListener(listener);
        }
    }

    public void setTitleBackgroundColor(int color) {
        titleView.setTitleBackgroundColor(color);
        // Posted after the color change so that listeners reading getTitleBackgroundColor see the
        // new value.
        EventBus.getInstance().postEvent("statusbar.change");
    }

    /**
     * Enabling twice adds one icon only. Disabling removes the icon and clears the field, so
     * enabling again creates a fresh one.
     */
    public void setShareEnabled(boolean isEnable) {
        if (isEnable) {
            if (shareAction == null) {
                shareAction = addActionButton(0, R.drawable.ic_share_black_24dp, 0, null, getString(R.string.setting_share));
                shareAction.setPadding(
                        DensityUtils.dpToPx(this, 12.0F), 0, DensityUtils.dpToPx(this, 12.0F), 0);
                shareAction.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
                shareAction.setOnClickListener(new ThrottledClickListener(500) {
                    @Override
                    public void onSingleClick(View view) {
                        // The share task starts 50 ms after the click through the inherited
                        // handler, not inside the click callback itself.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new QrCodeShareTask(TitleActivity.this).execute();
                            }
                        }, 50L);
                    }
                });
            }
        } else {
            if (shareAction != null) {
                removeExpandAction(shareAction);
                shareAction = null;
            }
        }
    }

    public void setActionBackground(int resId) {
        titleView.setActionBackgroundResource(resId);
    }

    public void setAddEnabled(boolean enabled) {
        titleView.setAddEnabled(enabled);
    }

    public void setTitleText(String title) {
        if (titleView != null) {
            titleView.setTitle(title);
        }
    }

    public void setMoreEnabled(boolean enabled) {
        titleView.setMoreEnabled(enabled);
    }

    public void addMenuLabel(String label) {
        // A null listener makes the item a label that runs no action.
        titleMenu.addItem(label, null);
    }


    public void setBackEnabled(boolean enable) {
        titleView.setBackEnabled(enable);
    }

    public void setSlideMenu(boolean enable) {
        if (titleView != null)
            titleView.setSlideMenu(enable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate, so a subclass that calls super first can append its own
        // items.
        titleMenu = new PopupMenu(this);
        titleMenu.addItem(getString(R.string.app_add_transaction), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a TransactionsActivity filter whose sequence is, say, 5, the calculator
                // opens for account 5. A sequence of 0 or a null filter falls through to the plain
                // calculator.
                if (TitleActivity.this instanceof TransactionsActivity) {
                    TransactionFilter filter = ((TransactionsActivity) TitleActivity.this).getTransactionView();
                    if (filter != null && filter.sequence > 0L) {
                        ActivityNavigator.openCalculatorForAccount(TitleActivity.this, 0.0, true, filter.sequence);
                        return;
                    }
                } else if (TitleActivity.this instanceof AccountDetailActivity) {
                    AccountDetailActivity aga = (AccountDetailActivity) TitleActivity.this;
                    ActivityNavigator.openCalculatorForAccount(TitleActivity.this, 0.0, true, aga.getAccountId());
                    return;
                }

                ActivityNavigator.openCalculatorWithValue(TitleActivity.this, 0.0, true);
            }
        });
        titleMenu.addItem(getString(R.string.app_sync), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sync item only calls requireLogin.
                requireLogin();
            }
        });
        titleMenu.addItem(getString(R.string.app_search), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search receives the current transaction filter only from a
                // TransactionsActivity and gets null everywhere else.
                TransactionFilter filter = null;
                if (TitleActivity.this instanceof TransactionsActivity) {
                    TransactionsActivity account = (TransactionsActivity) TitleActivity.this;
                    filter = account.getTransactionView();
                }
                ActivityNavigator.openBoHeSearch(TitleActivity.this, filter);
            }
        });
    }

    /**
     * deletes the specified view from the action item
     *
     * @param view view to be removed
     */
    public void removeExpandAction(View view) {
        titleView.removeActionView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Rebinds the title bar right after the new layout is set. The two other overloads below
        // do the same.
        createBitmapCache();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        createBitmapCache();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        createBitmapCache();
    }

    /**
     * Does not call super. It only updates the title bar and is ignored while the bar is unbound.
     */
    @Override
    public void setTitle(int titleId) {
        if (titleView != null) {
            titleView.setTitle(titleId);
        }
    }

}
