/*
 * Represents one transaction attribute row that switches between a full attribute view and a
 * compact handle. The public constructor builds an AttrView and, unless the attribute is fixed, a
 * HandleView. The static create builds only a CheckableHandleView and leaves the other two null.
 * Hiding the attribute view brings the handle back and, once setClearer has been called, clears
 * the attribute on the transaction and the shown value. Hiding the handle shows the attribute view
 * and fires its click listener. The value setters reveal the attribute view when a clearable item
 * receives a non-empty value.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import bravevex.lonicera.model.Transaction;

/**
 * 交易明细属性数据项，包含属性名称、值，是否可编辑，是否为固定的（固定的不可清空），是否可清理属性值（为非固定属性时有效），以及是否展示属性视图
 *
 */
public class AttrItem implements TransactionItem {
    /**
     * Only set by create(), so it stays null for items built with the public constructor, and
     * every use of it is null-checked.
     */
    private CheckableHandleView checkableHandle;
    /**
     * Null for fixed attributes and for items from create(), so the view returned by getHandleView
     * may be null.
     */
    private HandleView handleView;

    private int primaryId = -1;
    private int secondaryId = -1;
    private boolean fixed;
    /**
     * Turns true only inside setClearer and is never reset, so an item stays clearable once it has
     * been given a clearer.
     */
    private boolean clearable;
    private Transaction transactionData;
    private OnAttrItemClickListener itemClickListener;
    private AttrView attrView;
    private OnAttrClearListener clearer;

    private AttrItem() {
    }

    /**
     * 创建属性条目
     *
     * @param context     界面上下文
     * @param fixed       是否为固定属性
     * @param outstanding 是否突出显示属性
     * @param attrVisible 初始是否显示属性视图（否则显示手柄）
     */
    public AttrItem(Context context, Transaction transaction, boolean fixed,
                    boolean outstanding, boolean attrVisible) {
        this.transactionData = transaction;
        this.fixed = fixed;
        attrView = new AttrView(context);
        attrView.setFixed(fixed);
        attrView.setOutstanding(outstanding);
        if (fixed) {
            // A fixed attribute has no handle to collapse into.
            handleView = null;
        } else {
            handleView = new HandleView(context);
        }

        //属性栏隐藏时，显示手柄
        attrView.setOnAttrHideListener(new AttrView.OnAttrHideListener() {
            @Override
            public void onHide(AttrView view) {
                if (handleView != null) {
                    handleView.setVisibility(View.VISIBLE);
                }

                //如果是可置空的，清空属性值
                if (!fixed) {
                    // Clearing needs a non-fixed item and a registered clearer. The clearer resets
                    // the field on the transaction first, and then the shown value is set to null.
                    if (AttrItem.this.clearable && clearer != null) {
                        clearer.onClear(AttrItem.this.transactionData);
                        AttrItem.this.setValue((String) null);
                    }
                }
            }
        });
        //手柄隐藏后显示属性内容
        if (handleView != null) {
            handleView.setOnHandleHideListener(new HandleView.OnHandleHideListener() {
                @Override
                public void onHide(HandleView view) {
                    // The attribute view is made visible before its click listener runs, so
                    // expanding the handle acts the same as tapping the attribute.
                    attrView.setVisibility(View.VISIBLE);

                    if (attrView.getAttrClickListener() != null) {
                        attrView.getAttrClickListener().onClick(attrView);
                    }
                }
            });
        }

        // Exactly one of the two views starts out visible. A fixed item has no handle, so only the
        // attribute view's visibility is set for it.
        if (attrVisible) {
            attrView.setVisibility(View.VISIBLE);
            if (handleView != null) {
                handleView.setVisibility(View.GONE);
            }
        } else {
            attrView.setVisibility(View.GONE);
            if (handleView != null) {
                handleView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds an item that has only a checkable handle, for the given transaction. Its ids stay -1
     * and it has no attribute view.
     */
    public static AttrItem create(Context context, Transaction transaction) {
        AttrItem item = new AttrItem();
        item.checkableHandle = new CheckableHandleView(context);
        item.transactionData = transaction;
        return item;
    }

    /**
     * 如果属性值不为空，则直接显示属性值，隐藏手柄
     */
    private void showAttrIfFilled() {
        // Returns early unless the item is non-fixed, clearable and holds a non-empty value. For
        // example, a clearable item given a text value switches from the handle to the attribute
        // view, while an empty value leaves the visibility unchanged. This method never hides the
        // attribute view.
        if (fixed) {
            return;
        }
        if (!clearable) {
            return;
        }
        String text = attrView.getValue();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        attrView.setVisibility(View.VISIBLE);
        handleView.setVisibility(View.GONE);
    }

    /**
     * Forwards the tap together with this item and its transaction, and does nothing when no
     * listener is set.
     */
    @Override
    public void onItemClick() {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(this, transactionData);
        }
    }

    public void setValue(int resId) {
        attrView.setValue(resId);
        showAttrIfFilled();
    }

    public void setOnAttrClickListener(View.OnClickListener listener) {
        attrView.setOnAttrClickListener(listener);
    }

    public void setValue(String value) {
        attrView.setValue(value);
        showAttrIfFilled();
    }

    /**
     * 设置属性值变更监听器
     *
     * @param listener 属性值变更监听器
     */
    public void setOnValueChangedListener(AttrView.OnValueChangedListener listener) {
        attrView.setOnValueChangedListener(listener);
    }

    public void setOnCheckedChangeListener(CheckableHandleView.OnCheckedChangeListener listener) {
        if (checkableHandle != null) {
            checkableHandle.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * 设置属性值清除器
     *
     * @param clearer 属性值清除器，不允许为null
     */
    public void setClearer(OnAttrClearListener clearer) {
        // A null clearer is rejected, so clearable is only true when there is a clearer to call on
        // hide.
        if (clearer == null) {
            throw new IllegalArgumentException("clearer is null.");
        }
        clearable = true;
        this.clearer = clearer;
    }

    public void setItemClickListener(OnAttrItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setEditable(boolean editable) {
        attrView.setEditable(editable);
    }

    public void setFilters(InputFilter[] filters) {
        attrView.setFilters(filters);
    }

    public AttrView getAttrView() {
        return attrView;
    }

    public void setHint(int hintResId) {
        attrView.setHint(hintResId);
    }

    /**
     * 设置属性值，不触发事件
     *
     * @param value 属性值
     */
    public void setValueSilently(String value) {
        attrView.setValueSilent(value);
        showAttrIfFilled();
    }

    public void setSingleLine(boolean singleLine) {
        attrView.setSingleLine(singleLine);
    }

    public HandleView getHandleWidget() {
        return handleView;
    }

    /**
     * Returns this so that a configured item can be passed on in one expression. The null check
     * covers items from create().
     */
    public AttrItem setDivider(boolean divider) {
        if (attrView != null) {
            attrView.setDivider(divider);
        }
        return this;
    }

    /**
     * Pushes the same label to every view the item owns, because which of the three views exist
     * depends on how the item was built.
     */
    public void setName(int resId) {
        if (attrView != null) {
            attrView.setName(resId);
        }
        if (handleView != null) {
            handleView.setHandleText(resId);
        }
        if (checkableHandle != null) {
            checkableHandle.setHandleText(resId);
        }
    }

    public void setHint(String hint) {
        attrView.setHint(hint);
    }

    public CheckableHandleView getCheckableHandleView() {
        return checkableHandle;
    }

    public void setPrimaryId(int id) {
        this.primaryId = id;
    }

    public void setName(String name) {
        if (attrView != null) {
            attrView.setName(name);
        }
        if (handleView != null) {
            handleView.setHandleText(name);
        }
        if (checkableHandle != null) {
            checkableHandle.setHandleText(name);
        }
    }

    public void setChecked(boolean checked) {
        if (checkableHandle != null) {
            checkableHandle.setChecked(checked);
        }
    }

    @Override
    public int getPrimaryId() {
        return primaryId;
    }

    @Override
    public TransactionItem setDividerVisible(boolean visible) {
        return setDivider(visible);
    }


    public void setSecondaryId(int id) {
        this.secondaryId = id;
    }

    /**
     * Unlike setName, this leaves the attribute view's name unchanged and only relabels the
     * handles.
     */
    public void setHandleText(String handleText) {
        if (handleView != null) {
            handleView.setHandleText(handleText);
        }
        if (checkableHandle != null) {
            checkableHandle.setHandleText(handleText);
        }
    }

    @Override
    public int getSecondaryId() {
        return secondaryId;
    }

    /**
     * The three TransactionItem views map to the checkable handle, the handle and the attribute
     * view, and any of them may be null.
     */
    @Override
    public View getCheckView() {
        return getCheckableHandleView();
    }

    @Override
    public View getHandleView() {
        return getHandleWidget();
    }

    @Override
    public View getItemView() {
        return getAttrView();
    }
}
