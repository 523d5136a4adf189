package bravevex.lonicera.model;

/**
 * Represents a sync data
 */
public class SyncInfo {


    /**
     * Plain holder with no behaviour; fields start at zero or null.
     */
    public long id;
    public long transactionId;
    public long remoteTransactionId;
    public String accountNumber;

}
