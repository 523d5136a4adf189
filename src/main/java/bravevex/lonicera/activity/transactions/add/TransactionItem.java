/*
 * Contract for add-transaction rows: check, handle and item views, two ids, a divider toggle and
 * tap dispatch.
 */
package bravevex.lonicera.activity.transactions.add;

import android.view.View;

public interface TransactionItem {
    View getCheckView();

    View getHandleView();

    View getItemView();

    int getSecondaryId();

    int getPrimaryId();

    TransactionItem setDividerVisible(boolean visible);

    void onItemClick();
}
