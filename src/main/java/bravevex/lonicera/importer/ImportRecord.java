/*
 * Holds one transaction read from an import file; category, account, project and merchant stay as
 * names here so the importer can match them to ids later.
 */
package bravevex.lonicera.importer;

import bravevex.lonicera.model.TransactionType;

/**
 * 从导入文件中读出的一条交易记录，名称类字段在导入时再换成对应的id
 */
public class ImportRecord {

    public TransactionType type;

    public double amount;

    /**
     * 记账时间，秒
     */
    public int datePosted;

    public String categoryName;

    public String parentCategoryName;

    public String accountName;

    public String projectName;

    public String merchantName;

    public String note;
}
