package bravevex.lonicera.activity.transactions.add;

import bravevex.lonicera.model.Transaction;

/**
 * 交易明细属性值清空器
 *
 */
public interface OnAttrClearListener {
    /**
     * 清空指定属性值
     *
     * @param transaction 交易明细信息
     */
    void onClear(Transaction transaction);
}
