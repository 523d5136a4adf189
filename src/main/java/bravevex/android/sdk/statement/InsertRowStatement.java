/*
 * Turns a Row into one INSERT that lists every column of the row in order, key column included,
 * followed by the values in the same order.
 */
package bravevex.android.sdk.statement;

import bravevex.android.sdk.schema2.Row;
import bravevex.lonicera.util2.StringUtils;

public class InsertRowStatement extends RowStatement {

    public InsertRowStatement(String tableName, Row row) {
        super(tableName, row);
    }

    @Override
    public int getType() {
        return INSERT_ROW;
    }

    @Override
    public String getSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO " + tableName + " ");
        sql.append("(");
        for (int i = 0; i < row.getColumnCount(); i++) {
            sql.append(row.getColumnName(i));
            // Commas go only between names, never after the last one; the value loop below uses
            // the same rule.
            if (i < row.getColumnCount() - 1) {
                sql.append(",");
            }
        }
        sql.append(")");
        sql.append("VALUES ");
        sql.append("(");
        for (int i = 0; i < row.getColumnCount(); i++) {
            Object value = row.getColumnValue(i);
            // String values are passed through StringUtils.escapeSql and single-quoted; other
            // objects use their string form, and null is written as the bare word null. Example:
            // row (id=1, flag=null) in table t gives "INSERT INTO t (id,flag)VALUES (1,null);".
            if (value != null && value instanceof String) {
                sql.append("'");
                sql.append(StringUtils.escapeSql((String) value));
                sql.append("'");
            } else {
                sql.append(value);
            }
            if (i < row.getColumnCount() - 1) {
                sql.append(",");
            }
        }
        sql.append(");");
        return sql.toString();
    }

}
