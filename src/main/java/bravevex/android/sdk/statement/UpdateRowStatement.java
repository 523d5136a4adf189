/*
 * Builds an UPDATE that sets each column of the row except the key column and finds the target row
 * by the key column and key value. This fits the output of Row.diff, which keeps the key and only
 * the changed columns.
 */
package bravevex.android.sdk.statement;

import bravevex.android.sdk.schema2.Row;
import bravevex.lonicera.util2.StringUtils;

public class UpdateRowStatement extends RowStatement {

    public UpdateRowStatement(String tableName, Row row) {
        super(tableName, row);
    }

    @Override
    public int getType() {
        return UPDATE_ROW;
    }

    @Override
    public String getSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE " + tableName + " SET ");
        // first tells whether a comma is needed before the next assignment; because the key column
        // is skipped wherever it appears, its position in the row does not matter. Example: row
        // (id=5,a=2,b=null) in table t gives "UPDATE t SET a=2,b=null WHERE id=5;".
        boolean first = true;
        for (int i = 0; i < row.getColumnCount(); i++) {
            String columnName = row.getColumnName(i);
            Object columnValue = row.getColumnValue(i);
            if (row.getKeyColumn().equals(columnName)) { //不更新主键
                continue;
            }
            if (!first) {
                sql.append(",");
            }
            first = false;
            sql.append(columnName);
            sql.append("=");
            // Strings are escaped and quoted in the same way as the WHERE value below; other
            // values use their string form.
            if (columnValue != null && columnValue instanceof String) {
                sql.append("'");
                sql.append(StringUtils.escapeSql((String) columnValue));
                sql.append("'");
            } else {
                sql.append(columnValue);
            }
        }
        sql.append(" WHERE " + row.getKeyColumn() + "=");
        Object keyValue = row.getKeyValue();
        if (keyValue != null && keyValue instanceof String) {
            sql.append("'");
            sql.append(StringUtils.escapeSql((String) keyValue));
            sql.append("'");
        } else {
            sql.append(keyValue);
        }
        sql.append(";");
        return sql.toString();
    }

}
