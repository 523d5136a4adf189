/*
 * Base for the index statements: it holds the IndexDefinition that subclasses read in getSql, and
 * the constructor rejects null.
 */
package bravevex.android.sdk.statement;

import bravevex.android.sdk.schema2.IndexDefinition;

/**
 * 索引操作的基类
 * 
 * 
 */
public abstract class IndexStatement implements Statement {

    protected final IndexDefinition index;

    public IndexStatement(IndexDefinition index) {
        if (index == null) {
            throw new IllegalArgumentException("index is null.");
        }
        this.index = index;
    }
}
