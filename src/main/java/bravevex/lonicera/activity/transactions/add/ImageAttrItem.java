/*
 * Wraps an ImageAttrView as an always-visible TransactionItem row that shows a value text and the
 * transaction's images. Image taps go to the view's ImageActionListener through
 * setImageActionListener. setImageTouchHelper stores the ImageItemClickListener that onItemClick
 * calls with this item and its transaction.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.view.View;

import java.util.List;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Transaction;

public class ImageAttrItem implements TransactionItem {
    private ImageItemClickListener listener;

    /**
     * No setters exist in this class, so both ids always read -1.
     */
    private int primaryId = -1;
    private int secondaryId = -1;

    private Transaction transactionData;
    private ImageAttrView imageAttrView;

    public ImageAttrItem(Context context, Transaction transaction) {
        this.transactionData = transaction;

        imageAttrView = new ImageAttrView(context);
        imageAttrView.setVisibility(View.VISIBLE);
    }

    public ImageAttrItem setDivider(boolean divider) {
        imageAttrView.setDivider(divider);
        return this;
    }

    @Override
    public void onItemClick() {
        if (listener != null) {
            listener.onItemClick(this, transactionData);
        }
    }

    public void setValueColor(int color) {
        imageAttrView.setValueColor(color);
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        imageAttrView.setOnClickListener(clickListener);
    }

    public void setValue(String value) {
        imageAttrView.setValue(value);
    }

    /**
     * The activity and the list are passed to the view, which keeps at most its configured number
     * of images.
     */
    public void setImages(BaseActivity activity, List<String> images) {
        imageAttrView.setImages(activity, images);
    }

    public void setImageActionListener(ImageAttrView.ImageActionListener touchHelper) {
        imageAttrView.setImageTouchHelper(touchHelper);
    }

    /**
     * Stores the item-level tap listener, not the image action listener.
     */
    public void setImageTouchHelper(ImageItemClickListener listener) {
        this.listener = listener;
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
     * This row has neither a check view nor a handle view; only getItemView returns a view.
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
        return imageAttrView;
    }

    public interface ImageItemClickListener {
        void onItemClick(ImageAttrItem item, Transaction transaction);
    }
}
