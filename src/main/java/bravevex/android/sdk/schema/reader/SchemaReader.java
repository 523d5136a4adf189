package bravevex.android.sdk.schema.reader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.schema2.Column;
import bravevex.android.sdk.schema2.IndexDefinition;
import bravevex.android.sdk.schema2.Row;
import bravevex.android.sdk.schema2.RowList;
import bravevex.android.sdk.schema2.Table;
import bravevex.android.sdk.schema.SchemaFilter;

/**
 * 用于读取数据库schema相关信息
 */
public class SchemaReader {


    /**
     * 获取指定sqlite db中所有的表名集合(排除android_metadata、sqlite_sequence)
     */
    public static List<String> listTableNames(SQLiteDatabase database) {
        // sqlite_master lists each schema object once; filtering on type 'table' leaves out views,
        // indexes and triggers.
        Cursor cursor = database.rawQuery("select name from sqlite_master where type=?", new String[]{"table"});
        if (cursor == null) {
            return null;
        }
        List<String> tableNames = new ArrayList<>();

        while (cursor.moveToNext()) {
            String tableName = cursor.getString(cursor.getColumnIndex("name"));
            // Both bookkeeping tables are skipped by case-insensitive name match, so a user table
            // whose name differs from them only in case is skipped too.
            if (!"android_metadata".equalsIgnoreCase(tableName) && !"sqlite_sequence".equalsIgnoreCase(tableName)) {
                tableNames.add(tableName);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return tableNames;
    }


    /**
     * 读取指定sqlite db中指定表的所有数据内容
     *
     * @param tableName 数据表名称
     * @param filter    用于过滤数据表中的列
     */
    public static RowList readTable(SQLiteDatabase database, String tableName, SchemaFilter filter) {
        // The Table drives the column list and supplies the primary key name given to every Row.
        Table table = getTableInfo(database, tableName);
        if (table == null) {
            return null;
        }
        StringBuilder selectColumns = new StringBuilder();
        if (table.isEmpty()) {
            selectColumns.append("*");
        } else {
            // Columns the filter matches are excluded; a kept column gets a trailing comma unless
            // it is the last column. Example with columns a,b,c and c filtered: "a," then "a,b,"
            // is built, and the check below strips the final comma to give "a,b".
            for (int i = 0; i < table.getColumnCount(); ++i) {
                Column column = table.getColumn(i);
                if (filter == null || !filter.matches(tableName, column)) {
                    selectColumns.append(column.name);
                    if (i < table.getColumnCount() - 1) {
                        selectColumns.append(",");
                    }
                }
            }
            if (selectColumns.length() > 0 && selectColumns.charAt(selectColumns.length() - 1) == ',') {
                selectColumns.deleteCharAt(selectColumns.length() - 1);
            }
        }
        Cursor cursor = database.rawQuery("select " + selectColumns.toString() + " from " + tableName, null);
        if (cursor == null) {
            return null;
        }

        // An empty table yields null rather than an empty list, because the else branch below
        // returns before this list is handed back.
        RowList rowList = new RowList(cursor.getCount());
        int valueColumnCount = cursor.getColumnCount();
        String[] valueColumnNames = new String[valueColumnCount];

        // Names come from the first row and are reused for every row; each value is read with the
        // getter for its own storage type in that row.
        if (cursor.moveToNext()) {
            for (int i = 0; i < valueColumnCount; i++) {
                valueColumnNames[i] = cursor.getColumnName(i);
            }

            do {
                // Every row is keyed by the table's primary key name, which getTableInfo supplies
                // by adding rowid when no key is declared.
                Row row = new Row(table.getPrimaryKey().name, valueColumnCount);
                for (int i = 0; i < valueColumnCount; i++) {
                    int type = cursor.getType(i);
                    Object value;
                    if (type == Cursor.FIELD_TYPE_INTEGER) {//long型整数
                        value = cursor.getLong(i);
                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {//float型小数
                        // Stored REAL values are narrowed to float, so callers receive Float
                        // rather than Double for these cells.
                        value = (float) cursor.getDouble(i);
                    } else if (type == Cursor.FIELD_TYPE_STRING) {//字符串型
                        value = cursor.getString(i);
                    } else if (type == Cursor.FIELD_TYPE_BLOB) {//二进制型
                        value = cursor.getBlob(i);
                    } else {
                        // Reached for FIELD_TYPE_NULL, so SQL NULL cells become Java null.
                        value = null;
                    }
                    row.addColumn(valueColumnNames[i], value);
                }
                rowList.addRow(row);
            } while (cursor.moveToNext());
        } else {
            cursor.close();
            return null;
        }

        if (cursor != null) {
            cursor.close();
        }

        return rowList;
    }


    /**
     * 读取指定数据库中指定表的信息
     */
    public static Table getTableInfo(SQLiteDatabase database, String tableName) {
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (cursor == null) {
            return null;
        }

        Table table = new Table(tableName, cursor.getCount());
        table.setDescription(getCreateSql(database, tableName));
        while (cursor.moveToNext()) {
            Column column = new Column();
            column.cid = cursor.getInt(cursor.getColumnIndex("cid"));
            column.name = cursor.getString(cursor.getColumnIndex("name"));
            column.type = cursor.getString(cursor.getColumnIndex("type"));
            column.notNull = cursor.getInt(cursor.getColumnIndex("notnull")) == 1;
            column.defaultValue = cursor.getString(cursor.getColumnIndex("dflt_value"));
            column.primaryKey = cursor.getInt(cursor.getColumnIndex("pk")) == 1;
            table.addColumn(column);
        }

        if (cursor != null) {
            cursor.close();
        }

        //没有主键的话，就给其加上一个rowid列
        if (table.getPrimaryKey() == null) {
            // Inserting at index 0 makes rowid the first column selected by readTable.
            table.addColumnAt(0, Column.ROWID);
        }

        return table;
    }


    /**
     * 获取指定table的原始定义语句
     */
    public static String getCreateSql(SQLiteDatabase database, String tableName) {
        // Matching both name and type keeps an index or view that shares the table's name from
        // being returned.
        Cursor cursor = database.rawQuery("select sql from sqlite_master where name=? and type=?", new String[]{tableName, "table"});
        if (cursor == null) {
            return null;
        }

        String sql = null;
        // Only the first row is read; the result stays null when no table by that name exists.
        if (cursor.moveToNext()) {
            sql = cursor.getString(cursor.getColumnIndex("sql"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return sql;
    }


    /**
     * 获取指定sqlite db中包含的所有索引
     */
    public static List<IndexDefinition> listIndexes(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("select name,tbl_name,sql from sqlite_master where type=?", new String[]{"index"});
        if (cursor == null) {
            return null;
        }

        List<IndexDefinition> indexes = new ArrayList<>();
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String tableName = cursor.getString(cursor.getColumnIndex("tbl_name"));
            String sql = cursor.getString(cursor.getColumnIndex("sql"));
            // SQLite stores NULL sql for indexes it creates itself for UNIQUE and PRIMARY KEY
            // constraints, so only explicitly created indexes are listed.
            if (TextUtils.isEmpty(sql)) {
                continue;
            }
            indexes.add(new IndexDefinition(name, tableName, sql));
        }

        if (cursor != null) {
            cursor.close();
        }
        return indexes;
    }
}
