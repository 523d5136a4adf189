package bravevex.lonicera.model;

/**
 * Represents a sync data
 */
public class SyncInfo {


    /**
     * Plain holder with no behaviour; fields start at zero or null.
     */
    public long accountId;// id of the TransactionTag row
    public long beginTime;// transactionId
    public long endTime;// tagId
    public String name;// nTagName

}
