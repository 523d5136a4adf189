/*
 * Returns the Table's description string as its SQL, so the Table must carry its full CREATE TABLE
 * text there; if no description was set, getSql returns null.
 */
package bravevex.android.sdk.statement;

import bravevex.android.sdk.schema2.Table;

/**
 * 创建表语句封装
 * 
 * 
 */
public class CreateTableStatement implements Statement{

    private final Table table;
    
    public CreateTableStatement(Table table) {
        if (table == null) {
            throw new IllegalArgumentException("table is null.");
        }
        this.table = table;
    }

    @Override
    public int getType() {
        return CREATE_TABLE;
    }

    @Override
    public String getSql() {
        return table.getDescription();
    }
}
