/*
 * Returns the wrapped IndexDefinition's createSql unchanged as the SQL to run, tagged CREATE_INDEX
 * for the code that dispatches on getType.
 */
package bravevex.android.sdk.statement;

import bravevex.android.sdk.schema2.IndexDefinition;

/**
 * 创建索引语句封装
 * 
 * 
 */
public class CreateIndexStatement extends IndexStatement {

    public CreateIndexStatement(IndexDefinition index) {
        super(index);
    }

    @Override
    public int getType() {
        return CREATE_INDEX;
    }

    @Override
    public String getSql() {
        return index.createSql;
    }

}
