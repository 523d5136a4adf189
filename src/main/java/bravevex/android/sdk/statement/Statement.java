package bravevex.android.sdk.statement;

/**
 * 数据库操作语句
 * 
 * 
 */
public interface Statement {

    public static final int PRAGMA_USER_VERSION = 1;

    public static final int CREATE_TABLE = 10;

    public static final int DROP_TABLE = 11;

    public static final int CLEAR_TABLE = 12;

    public static final int CREATE_INDEX = 20;

    public static final int DROP_INDEX = 21;

    public static final int INSERT_ROW = 30;

    public static final int UPDATE_ROW = 31;

    public static final int DELETE_ROW = 32;

    int getType();

    String getSql();
}
