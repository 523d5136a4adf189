package bravevex.android.sdk.statement;

/**
 * A statement read back from its encoded form: the type and SQL text it was sent with.
 */
public class SqlChange implements Statement {

    private final int type;

    private final String sql;

    public SqlChange(int type, String sql) {
        this.type = type;
        this.sql = sql;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getSql() {
        return sql;
    }
}
