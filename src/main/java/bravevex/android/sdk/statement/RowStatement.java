/*
 * Base for the insert, update and delete row statements. The constructor checks that the table
 * name is non-empty and the row is non-null before keeping both for subclasses to build SQL from.
 */
package bravevex.android.sdk.statement;

import android.text.TextUtils;

import bravevex.android.sdk.schema2.Row;

/**
 * 表记录操作的基类
 * 
 * 
 */
public abstract class RowStatement implements Statement {

    protected final String tableName;

    protected final Row row;

    public RowStatement(String tableName, Row row) {
        if (TextUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("tableName is null.");
        }

        if (row == null) {
            throw new IllegalArgumentException("row is null.");
        }

        this.tableName = tableName;
        this.row = row;
    }

}
