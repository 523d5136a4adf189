/*
 * Produces DROP TABLE IF EXISTS for a non-empty table name, so it can run whether or not the table
 * exists; the name goes into the SQL unquoted.
 */
package bravevex.android.sdk.statement;

import android.text.TextUtils;

/**
 * 删除表语句封装
 * 
 * 
 */
public class DropTableStatement implements Statement{
    
    private final String tableName;
    
    public DropTableStatement(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("tableName is null.");
        }
        this.tableName = tableName;
    }

    @Override
    public int getType() {
        return DROP_TABLE;
    }

    @Override
    public String getSql() {
        return "DROP TABLE IF EXISTS " + tableName;
    }

}
