package bravevex.lonicera.activity.transactions.add;

import bravevex.lonicera.model.Transaction;

/**
 * 交易明细属性项条目的点击处理监听器
 *
 */
public interface OnAttrItemClickListener {
    /**
     * 条目被点击回调事件
     *
     * @param attrItem    当前属性条目
     * @param transaction 当前交易明细信息
     */
    public void onItemClick(AttrItem attrItem, Transaction transaction);
}
