package bravevex.android.sdk.schema2;

/**
 * SQLite字段
 * 
 * 
 */
public class Column {

    // 是否主键
    public boolean primaryKey;

    // 字段名称
    public String name;

    // 字段类型
    public String type;

    // 是否不允许为空
    public boolean notNull;

    // 默认值
    public String defaultValue;

    // 字段索引
    public int cid;

    /**
     * Shared constant for SQLite's implicit rowid column: typed Integer, not null and primary key.
     * It is one static instance with public fields, so any write to it affects every holder.
     */
    public static final Column ROWID = new Column("rowid", "Integer", true, null, true);

    public Column() {
    }

    /**
     * cid is not set here and stays 0 until assigned.
     */
    public Column(String name, String type, boolean notNull, String defaultValue, boolean primaryKey) {
        this.name = name;
        this.type = type;
        this.notNull = notNull;
        this.defaultValue = defaultValue;
        this.primaryKey = primaryKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Column other = (Column) obj;
        // Compares defaultValue, name, notNull, primaryKey and type, with each string treated as
        // equal when both sides are null; cid never takes part.
        if (defaultValue == null) {
            if (other.defaultValue != null)
                return false;
        } else if (!defaultValue.equals(other.defaultValue))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (notNull != other.notNull)
            return false;
        if (primaryKey != other.primaryKey)
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal columns always hash alike; 1231 and 1237
        // are the values Boolean.hashCode gives for true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (notNull ? 1231 : 1237);
        result = prime * result + (primaryKey ? 1231 : 1237);
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SQLiteColumn{" +
                "cid=" + cid +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", notnull=" + notNull +
                ", dflt_value='" + defaultValue + '\'' +
                ", pk=" + primaryKey +
                '}';
    }

}
