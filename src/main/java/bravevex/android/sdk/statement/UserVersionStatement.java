package bravevex.android.sdk.statement;

/**
 * 设置用户版本号语句封装
 * 
 */
public class UserVersionStatement implements Statement {
    private final int version;

    public UserVersionStatement(int version) {
        this.version = version;
    }

    @Override
    public int getType() {
        return PRAGMA_USER_VERSION;
    }

    @Override
    public String getSql() {
        // Writes SQLite's user_version header field. The value is not range-checked here.
        return "PRAGMA user_version = " + version;
    }

}
