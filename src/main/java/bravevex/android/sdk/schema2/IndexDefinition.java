/*
 * Holds one index's name, its owning table and the DDL that creates it, read by
 * CreateIndexStatement and DropIndexStatement. Two definitions are equal only when all three
 * strings match, with null matching null. A change in createSql alone therefore counts as a
 * different index.
 */
package bravevex.android.sdk.schema2;

/**
 * SQLite索引
 * 
 * 
 */
public class IndexDefinition {

    // 所属表名
    public String tableName;

    // 索引名称
    public String indexName;

    // 创建索引的DDL语句
    public String createSql;

    public IndexDefinition() {
    }

    /**
     * The index name comes first and the table name second, which is not the field order; both are
     * String, so swapping them still compiles.
     */
    public IndexDefinition(String indexName, String tableName, String createSql) {
        this.indexName = indexName;
        this.tableName = tableName;
        this.createSql = createSql;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IndexDefinition other = (IndexDefinition) obj;
        if (indexName == null) {
            if (other.indexName != null)
                return false;
        } else if (!indexName.equals(other.indexName))
            return false;
        if (createSql == null) {
            if (other.createSql != null)
                return false;
        } else if (!createSql.equals(other.createSql))
            return false;
        if (tableName == null) {
            if (other.tableName != null)
                return false;
        } else if (!tableName.equals(other.tableName))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals checks, so equal definitions always produce the
        // same hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((indexName == null) ? 0 : indexName.hashCode());
        result = prime * result + ((createSql == null) ? 0 : createSql.hashCode());
        result = prime * result + ((tableName == null) ? 0 : tableName.hashCode());
        return result;
    }

}
