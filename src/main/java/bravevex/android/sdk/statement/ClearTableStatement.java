/*
 * Builds a DELETE with no WHERE clause, which empties the named table but keeps the table; the
 * name is appended exactly as given.
 */
package bravevex.android.sdk.statement;

import android.text.TextUtils;

/**
 * 清除表记录语句封装
 * 
 * 
 */
public class ClearTableStatement implements Statement {

    private final String tableName;

    public ClearTableStatement(String tableName) {
        // TextUtils.isEmpty rejects both null and a zero-length name.
        if (TextUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("tableName is null.");
        }
        this.tableName = tableName;
    }

    @Override
    public int getType() {
        return CLEAR_TABLE;
    }

    @Override
    public String getSql() {
        return "DELETE FROM " + tableName;
    }

}
