/*
 * Wraps a CategoryAttrView as an always-visible TransactionItem row for choosing a category. The
 * category list, the selected category and the selection listener are passed straight to the view.
 * Taps on the row go to an ItemClickListener together with the transaction the item was built for.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.view.View;

import java.util.List;

import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

public class CategoryItem implements TransactionItem {
    private ItemClickListener listener;

    /**
     * No setters exist in this class, so both ids always read -1.
     */
    private int primaryId = -1;
    private int secondaryId = -1;

    private Transaction transactionData;
    private CategoryAttrView categoryAttrView;

    public CategoryItem(Context context, Transaction transaction) {
        this.transactionData = transaction;

        categoryAttrView = new CategoryAttrView(context);
        // Shown from the start because this row has no handle to expand from.
        categoryAttrView.setVisibility(View.VISIBLE);
    }

    public CategoryItem setDivider(boolean divider) {
        categoryAttrView.setDivider(divider);
        return this;
    }

    @Override
    public void onItemClick() {
        // Ignored when no listener has been set through setListener.
        if (listener != null) {
            listener.onItemClick(this, transactionData);
        }
    }

    public void setName(String name) {
        if (categoryAttrView != null) {
            categoryAttrView.setName(name);
        }
    }

    public void setCategories(List<Category2> categories, TransactionType type) {
        categoryAttrView.setData(categories, type);
    }

    public void setOnCategorySelectedListener(CategoryAttrView.OnCategorySelectedListener listener) {
        categoryAttrView.setOnCategorySelectedListener(listener);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setCategory(Category2 category) {
        categoryAttrView.selectCategory(category);
    }

    @Override
    public int getPrimaryId() {
        return primaryId;
    }

    @Override
    public TransactionItem setDividerVisible(boolean visible) {
        return setDivider(visible);
    }

    @Override
    public int getSecondaryId() {
        return secondaryId;
    }

    /**
     * No check view or handle view exists, so both getters return null and only getItemView
     * supplies a view.
     */
    @Override
    public View getCheckView() {
        return null;
    }

    @Override
    public View getHandleView() {
        return null;
    }

    @Override
    public View getItemView() {
        return categoryAttrView;
    }

    public interface ItemClickListener {
        void onItemClick(CategoryItem item, Transaction transaction);
    }
}
