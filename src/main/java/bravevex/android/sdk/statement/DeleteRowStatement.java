/*
 * Builds a DELETE for one row matched by the row's key column and key value; every other column
 * value in the row is ignored.
 */
package bravevex.android.sdk.statement;

import bravevex.android.sdk.schema2.Row;
import bravevex.lonicera.util2.StringUtils;

public class DeleteRowStatement extends RowStatement {

    public DeleteRowStatement(String tableName, Row row) {
        super(tableName, row);
    }

    @Override
    public int getType() {
        return DELETE_ROW;
    }

    @Override
    public String getSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM " + tableName + " ");
        sql.append("WHERE " + row.getKeyColumn() + "=");
        Object keyValue = row.getKeyValue();
        // String keys are passed through StringUtils.escapeSql and single-quoted; other values use
        // their string form, so a null key gives "=null". Example: key id=7 on table t gives
        // "DELETE FROM t WHERE id=7;".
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
