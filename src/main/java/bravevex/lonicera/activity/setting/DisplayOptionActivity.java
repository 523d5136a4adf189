/*
 * Settings screen of checkable display options for bookkeeping, each backed by one stored setting.
 * The adapter flips item.checked before calling a row's listener, so each listener writes
 * item.checked, the new value, straight into its setting. Most rows then post an event asking
 * subscribers to recreate the transaction-adding view. The secondary-category row instead reloads
 * the whole list, because one row exists only while that feature is on.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;

public class DisplayOptionActivity extends AbstractOptionActivity {
    /**
     * Holds no state: each call posts a new event with the same name, so several toggles post
     * several events.
     */
    private void initViews() {
        Event transAddViewRecreateEvent = new Event("transaction.add.view.recreate");
        EventBus.getInstance().post(transAddViewRecreateEvent);
    }

    @Override
    public String getOptionsTitle() {
        return getString(R.string.setting_accounting_option);
    }

    @Override
    public void loadOptions() {

        // The initial check state comes from the current setting, read afresh on every reload.
        options.add(new OptionItem(getString(R.string.setting_accounting_show_symbol), getString(R.string.setting_accounting_show_symbol_hint), true, getSettings().isDisplayCurrencySymbol(), new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                getSettings().setDisplayCurrencySymbol(item.checked);
                initViews();
            }
        }));

        options.add(new OptionItem(getString(R.string.setting_accounting_secondary_category_open), getString(R.string.setting_accounting_secondary_category_open_hint), true, getAccountManager().isUseSecondaryCategory(), new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                getAccountManager().setUseSecondaryCategory(item.checked);
                // Reloads instead of posting the event. Example: turning the feature off stores
                // false, loadOptions then skips the next row, and the list drops from ten rows to
                // nine.
                onDataRefreshed();
            }
        }));

        // Present only while secondary categories are enabled, and re-evaluated on each refresh.
        if (getAccountManager().isUseSecondaryCategory()) {
            options.add(new OptionItem(getString(R.string.setting_accounting_parent_category_selected), getString(R.string.setting_accounting_parent_category_selected_hint), true, getSettings().isParentCategorySelected(), new OptionClickListener() {
                @Override
                public void onClick2(View view, OptionItem item) {
                    // Only stores the value; no event is posted and the list is not rebuilt.
                    getSettings().setParentCategorySelected(item.checked);
                }
            }));
        }

        options.add(new OptionItem(getString(R.string.setting_accounting_show_parent_category), getString(R.string.setting_accounting_show_parent_category_hint), true, getSettings().isShowCategoryPath(), new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                getSettings().setDisplayParentCategory(item.checked);
                initViews();
            }
        }));

        // Each row from here on follows the same pattern: store the new checked value, then post
        // the recreate event.
        options.add(new OptionItem(getString(R.string.setting_accounting_show_account_balance), getString(R.string.setting_accounting_show_account_balance_hint), true, getSettings().isShowAccountBalance(), new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                getSettings().setShowAccountBalance(item.checked);
                initViews();
            }
        }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_picture), getString(R.string.setting_accounting_show_picture_hint), true, getSettings().isDisplayPicture(), new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                getSettings().setDisplayPicture(item.checked);
                initViews();
            }
        }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_transaction_time), getString(R.string.setting_accounting_show_transaction_time_hint), true, getSettings().isDisplayTransactionTime(), new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                getSettings().setDisplayTransactionTime(item.checked);
                initViews();
            }
        }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_project), getString(R.string.setting_accounting_show_project_hint), true, getSettings().isDisplayProject(), new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                getSettings().setDisplayProject(item.checked);
                initViews();
            }
        }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_merchant), getString(R.string.setting_accounting_show_merchant_hint), true, getSettings().isDisplayMerchant(), new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                getSettings().setDisplayMerchant(item.checked);
                initViews();
            }
        }));

        // Last row. Like the other display rows, it stores the new value and then posts the
        // recreate event.
        options.add(new OptionItem(getString(R.string.setting_accounting_show_tag), getString(R.string.setting_accounting_show_tag_hint), true, getSettings().isDisplayTag(), new OptionClickListener() {
            @Override
            public void onClick2(View view, OptionItem item) {
                getSettings().setDisplayTag(item.checked);
                initViews();
            }
        }));
    }
}
