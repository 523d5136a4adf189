/*
 * Produces DROP INDEX IF EXISTS with the definition's index name, so running it in SQLite when the
 * index is absent does not raise an error.
 */
package bravevex.android.sdk.statement;

import bravevex.android.sdk.schema2.IndexDefinition;

/**
 * 删除索引语句封装
 * 
 * 
 */
public class DropIndexStatement extends IndexStatement {

    public DropIndexStatement(IndexDefinition index) {
        super(index);
    }

    @Override
    public int getType() {
        return DROP_INDEX;
    }

    @Override
    public String getSql() {
        return "DROP INDEX IF EXISTS " + index.indexName;
    }

}
